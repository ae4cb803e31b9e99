/*
 * Shows locally stored play history newest first, opens a row in the detail screen, and in edit
 * mode lets the user select and delete rows. Each onResume calls initData, which reloads rows from
 * the database, builds a new adapter, and sends the cids of rows that have one in a sync request.
 * The reply arrives through handleMessage on the same Handler and writes returned episodes onto
 * those same row objects. The edit, select-all and delete buttons keep isEdit, isselectall and
 * deleteCount in step with the adapter's selection, with setDeleteCount updating the button
 * labels.
 */
package com.nornezo.hdnews;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.request.BaseBuild;
import com.nornezo.common.request.HttpRequestConstant;
import com.nornezo.common.request.Request;
import com.nornezo.common.request.builder.SynchronizeBuild;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.hdnews.adapter.PlayHistoryAdapter;
import com.nornezo.hdnews.utils.StatisticsTools;
import com.nornezo.models.item.PlayHistoryDO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地播放历史
 *
 */



@ContentView(R.layout.activity_play_history)
public class PlayHistoryActivity extends AppCompatActivity implements Handler.Callback {

    @ViewInject(R.id.btn_back)
    private Button btn_back;

    @ViewInject(R.id.edit)
    private TextView edit;

    @ViewInject(R.id.history_listview)
    private ListView listView;

    @ViewInject(R.id.btn_select_all)
    private Button btn_select_all;


    @ViewInject(R.id.btn_select_delete)
    private Button btn_select_delete;


    @ViewInject(R.id.all_none)
    private LinearLayout allNone;

    @ViewInject(R.id.local_more_bottom)
    private LinearLayout bottom;

    private LayoutInflater inflater = null;


    /**
     * True while the select-all button shows its cancel label; setDeleteCount recomputes it by
     * comparing the delete count with the list size.
     */
    private boolean isselectall = false;

    private PlayHistoryAdapter adapter = null;


    /**
     * True while the bottom delete bar is shown; row clicks open the detail screen only when this
     * is false.
     */
    private boolean isEdit = false;

    private DbUtils dbUtils = null;

    /**
     * Newest-first rows after initData; the delete handler replaces it with a new list, and the
     * adapter is given the same list.
     */
    List<PlayHistoryDO> histories = null;


    /**
     * Number shown on the delete button; the delete handler does nothing unless it is above zero.
     */
    private int deleteCount = 0;

    /**
     * The entries with a cid, in newest-first order. Returned episodes are written back to these
     * rows, which stay the same rows when others are deleted before the reply.
     */
    private Set<PlayHistoryDO> syncItems = null;

    /**
     * Created in onCreate with this activity as callback, so adapter messages and sync replies are
     * handled by handleMessage on the main thread's looper.
     */
    private Handler handler = null;
    /**
     * Last selection set received in handleMessage; it is passed into each adapter that initData
     * builds.
     */
    private Set<Integer> mSelectMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ViewUtils.inject(this);
        dbUtils = DataBaseHelper.getInstance(this);
        inflater = LayoutInflater.from(this);
        handler = new Handler(this);
        StatisticsTools.sendPgy(this);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In edit mode a tap only affects selection, so navigation is skipped.
                if (!isEdit) {
                    PlayHistoryDO history = histories.get(position);
                    Intent intent = new Intent(PlayHistoryActivity.this, WasuDetailActivity.class);
                    if (!TextUtils.isEmpty(history.episode)) {
                        intent.putExtra("mSelectId", history.episode);
                    }
                    // Without a cid no detail address can be built, so the tap does nothing even
                    // if an episode is stored.
                    if (!TextUtils.isEmpty(history.cid)) {
                        String url = "http://clientapi.tvnews.example/Phone/vodinfo/id/"+history.cid;
                        intent.putExtra("DETAIL_URL", url);
                        startActivity(intent);
                        overridePendingTransition(PlayHistoryActivity.this, R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            }
        });


        // 返回
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

                // Runs after finish so the closing animation replaces the default exit transition.
                overridePendingTransition(PlayHistoryActivity.this , R.anim.push_right_in, R.anim.push_right_out3);


            }
        });


        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving edit mode clears the selection and resets the delete count so the next
                // edit session starts empty.
                if (isEdit) {
                    isEdit = false;

                    edit.setText("编辑");

                    adapter.donotselectAll();

                    setDeleteCount(0);

                    bottom.setVisibility(View.GONE);
                    adapter.setEdit(isEdit);
                    adapter.notifyDataSetChanged();
                } else {
                    // Entering edit mode keeps any previous selection state and only shows the
                    // bottom bar.
                    isEdit = true;
                    edit.setText("取消");

                    bottom.setVisibility(View.VISIBLE);
                    adapter.setEdit(isEdit);
                    adapter.notifyDataSetChanged();
                }
            }
        });


        btn_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isselectall) {
                    isselectall = false;

                    btn_select_all.setText("全选");

                    setDeleteCount(0);

                    adapter.donotselectAll();

                    adapter.notifyDataSetChanged();

                } else {
                    isselectall = true;

                    btn_select_all.setText("取消全选");
                    // The adapter count matches the list size, so setDeleteCount also leaves
                    // isselectall true and the cancel label shown.
                    setDeleteCount(adapter.getCount());
                    adapter.selectAll();

                    adapter.notifyDataSetChanged();

                }
            }
        });


        btn_select_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (histories != null && deleteCount > 0) {
                    // The set holds positions in the current histories list, so it must be read
                    // before histories is replaced below.
                    Set<Integer> selected = adapter.getSelected();

                    int len = histories.size();

                    PlayHistoryDO history = null;

                    List<PlayHistoryDO> temp = new ArrayList<>();

                    // Rows not selected are kept in order. Example: rows [A, B, C] with selection
                    // {1} give temp [A, C], and B is removed from the database.
                    for (int i = 0; i < len; i++) {
                        history = histories.get(i);

                        if (!selected.contains(i)) {
                            temp.add(history);
                        } else {
                            // A row whose delete throws is still left out of temp; the next reload
                            // in onResume shows it again.
                            try {
                                dbUtils.delete(history);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    // Called while histories is still the old list, whose size is larger than 0,
                    // so select-all resets to its plain label.
                    setDeleteCount(0);


                    histories = temp;


                    // The bottom bar stays visible while rows remain because edit mode is still
                    // on.
                    if (histories != null && histories.size() > 0) {
                        allNone.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        edit.setVisibility(View.VISIBLE);
                        bottom.setVisibility(View.VISIBLE);
                    } else {
                        allNone.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        edit.setVisibility(View.GONE);
                        bottom.setVisibility(View.GONE);
                    }

                    adapter.setData(temp);
                    adapter.donotselectAll();
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }


    /**
     * Looks up the public two-int overridePendingTransition on the activity's runtime class and
     * invokes it; this three-argument overload is distinct, so it does not call itself. Any
     * exception is printed and the animation is skipped.
     */
    private void overridePendingTransition(Activity activity ,int enterAnim, int exitAnim){
        try {
            Class activityClass = activity.getClass();
            Method method = activityClass.getMethod("overridePendingTransition",int.class ,int.class);
            method.invoke(activity,enterAnim ,exitAnim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Reloading here means returning from the detail screen rebuilds the list and resends the
        // sync request.
        MobclickAgent.onResume(this);
        initData();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initData() {
        try {
            // Rows come sorted by date_time ascending and are reversed below; if the query throws,
            // histories keeps its previous value.
            histories = dbUtils.findAll(Selector.from(PlayHistoryDO.class)
                    .orderBy("date_time"));
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (histories != null && histories.size() > 0) {
            allNone.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // Reversing the ascending order makes index 0 the newest entry, which is the order the
            // adapter shows.
            Collections.reverse(histories);


            // Rebuilt on every load, so a sync reply is matched against the rows of the latest
            // load only.
            syncItems = new LinkedHashSet<>();

            int leng = histories.size();

            StringBuffer strs = new StringBuffer();

            // Only rows with a cid are synced. Example: cids "12", "", "34" give strs ",12,34" and
            // a syncItems set of the first and third rows.
            for (int i = 0; i < leng; i++) {
                if (!TextUtils.isEmpty(histories.get(i).cid)) {
                    syncItems.add(histories.get(i));
                    strs.append(",").append(histories.get(i).cid);
                }
            }

            // A length above 1 means at least one cid was appended; substring(1) drops the leading
            // comma, turning ",12,34" into "12,34".
            if (strs.toString().length() > 1) {
                SynchronizeBuild sbuild = new SynchronizeBuild(handler);
                Map<String, Object> param = new HashMap<>();
                param.put("ids", strs.toString().substring(1));
                // The reply is posted to handler and handled in handleMessage.
                Request.getInstance(this).reuqstData(param, 0, null, sbuild);
            }

        } else {
            // Records in preferences that there is no history, for readers of the isHasHistory
            // key.
            SharedPreferencesUtils.getInstance(MyApplication.mContext).put("isHasHistory", false);
            allNone.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            bottom.setVisibility(View.GONE);
        }

        // A new adapter is built on each load, given the current edit state so an open edit
        // session stays visible after resume.
        adapter = new PlayHistoryAdapter(inflater, histories,mSelectMap, handler,this);

        adapter.setEdit(isEdit);

        listView.setAdapter(adapter);

    }


    /**
     * Updates the delete button label and colour and keeps the select-all button in step with the
     * count.
     */
    public void setDeleteCount(int deleteNum) {
        btn_select_delete.setText("删除 (" + deleteNum + ")");
        deleteCount = deleteNum;
        ColorStateList csl;
        // The delete selector colour is used only when something is selected; zero falls back to
        // the select-all selector.
        if (deleteNum > 0) {
            csl = getResources().getColorStateList(R.color.btn_select_del_txt_selector);
            btn_select_delete.setTextColor(csl);
        } else {
            csl = getResources().getColorStateList(R.color.btn_select_all_txt_selector);
            btn_select_delete.setTextColor(csl);
        }

        // Example: with 3 rows, a count of 3 switches to the cancel label, while a count of 2
        // switches back to the plain select-all label.
        if (histories != null && histories.size() == deleteNum) {
            isselectall = true;
            btn_select_all.setText("取消全选");
        } else {
            isselectall = false;
            btn_select_all.setText("全选");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode any key, including back, only leaves edit mode and is consumed. The
        // selection and delete count are left as they are.
        if (isEdit) {
            isEdit = false;

            edit.setText("编辑");

            bottom.setVisibility(View.GONE);
            adapter.setEdit(isEdit);
            adapter.notifyDataSetChanged();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Selection updates and sync replies both arrive here through the handler created in
        // onCreate.
        switch (msg.what) {
            case PlayHistoryAdapter.SELECT_MAP:
                // 选中项变化
                // A failed request also sends what 1, with a String.
                if (msg.obj instanceof Set) {
                    mSelectMap = (Set<Integer>) msg.obj;
                }
                break;
            case HttpRequestConstant.CODE_SYN_SUCCESS:
            case HttpRequestConstant.CODE_SYN_FAILED:
                // 同步请求返回的剧集信息
                if (msg.arg1 == BaseBuild.Request_Success) {
                    if (msg.obj != null) {
                        List<String> list = (List<String>) msg.obj;
                        if (histories != null && histories.size() > 0 && list != null && list.size() > 0) {

                            int count = 0;
                            // The nth returned episode goes to the nth row taken from syncItems, so
                            // the list needs at least syncItems.size() entries.
                            for (PlayHistoryDO phdo : syncItems) {
                                // The rows in syncItems are the same objects as in histories, so
                                // this updates the shown rows in memory only. Example: rows A and
                                // C with reply ["5", "7"] get episodes "5" and "7".
                                phdo.episode = list.get(count++);
                            }

                            adapter.setData(histories);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run too, which does nothing for a
        // plain Handler.
        return false;
    }
}
