/*
 * Lists the favourites stored in the local database, in reverse of the order the database returns
 * them. The user can open one, or switch to edit mode to select rows and delete them from both the
 * list and the database. onResume reloads the rows each time the screen is shown, builds a fresh
 * CollectAdapter, and sends the ids of rows that have a cid to a sync request. Sync replies and
 * the adapter's selection reports both arrive on one Handler whose callback is handleMessage.
 * colls, the adapter's data and the selection indices share one index space, which the item-click
 * and delete code rely on.
 */
package com.nornezo.hdnews;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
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
import com.lidroid.xutils.exception.DbException;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.request.BaseBuild;
import com.nornezo.common.request.HttpRequestConstant;
import com.nornezo.common.request.Request;
import com.nornezo.common.request.builder.SynchronizeBuild;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.hdnews.adapter.CollectAdapter;
import com.nornezo.hdnews.utils.StatisticsTools;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CollectDO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 收藏界面
 */
public class CollectActivity extends AppCompatActivity implements Handler.Callback {

	private LayoutInflater inflater = null;
	private ListView listView = null;
	private Button btn_back = null;
	private TextView edit = null;
	private Button btn_select_all = null;
	private Button btn_select_delete = null;
	private LinearLayout allNone = null;
	private LinearLayout bottom = null;
	/**
	 * Mirrors whether every row is selected. setDeleteCount recomputes it, so the select-all
	 * button's label and action stay in step.
	 */
	private boolean isselectall = false;
	private CollectAdapter adapter = null;
	/**
	 * True while rows are shown in edit mode. Item taps open nothing then, and any key press
	 * leaves the mode.
	 */
	private boolean isEdit = false;
	private DbUtils dbUtils = null;
	/**
	 * Rows shown by the adapter, in reversed database order. It is null when no read has succeeded
	 * yet.
	 */
	List<CollectDO> colls = null;
	/**
	 * Number of selected rows; the delete button acts only when it is above zero.
	 */
	private int deleteCount = 0;
	/**
	 * Holds the items of colls, after reversal, that have a cid, in list order. handleMessage
	 * pairs these rows with the synced episode list, also when others were deleted meanwhile.
	 */
	private Set<CollectDO> syncItems = null;
	private Handler handler = null;
	/**
	 * Starts null and is filled only through handleMessage, then passed to each adapter built in
	 * onResume.
	 */
	private Set<Integer> mSelectMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_collect);
		StatisticsTools.sendPgy(this);
		initView();
		// The database is opened before onResume, which reads from it.
		dbUtils = DataBaseHelper.getInstance(this);
		inflater = LayoutInflater.from(this);
		// A Handler bound to this activity's callback. It is given to the adapter and the sync
		// request so that their messages reach handleMessage.
		handler = new Handler(this);
		initEvent();
	}

	private void initEvent() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows open only outside edit mode. The position indexes colls directly because
				// this list has no header.
				if (!isEdit) {
					CollectDO collect = colls.get(position);
					Bundle bd = new Bundle();
					AssetItem detailData = new AssetItem();
					bd.putString("url", "http://api.example/Phone/vodinfo/id/" + collect.cid);
					bd.putString("sid", collect.episode);
					// mSelectId is the episode with every "zhj" removed, so "zhj12" becomes "12".
					bd.putString("mSelectId", collect.episode.replace("zhj", ""));
					detailData.info = "http://api.example/Phone/vodinfo/id/" + collect.cid;
					bd.putSerializable("DATA", Constants.getCategory(null, collect.type, null));
					bd.putSerializable("DETAIL", detailData);
					Intent intent;
					// isFrom "0" opens the detail screen; any other value, null included, opens
					// the player screen.
					if(collect.isFrom != null &&collect.isFrom.equals("0")){
						 intent = new Intent(CollectActivity.this, WasuDetailActivity.class);
					}else{
						 intent = new Intent(CollectActivity.this, WasuDetailPlayerActivity.class);
					}
					intent.putExtras(bd);
					startActivity(intent);
				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling edit mode shows or hides the bottom bar and has the adapter redraw its
				// rows in the new mode.
				if (isEdit) {
					isEdit = false;
					edit.setText("编辑");
					bottom.setVisibility(View.GONE);
					adapter.setEdit(false);
					adapter.notifyDataSetChanged();

				} else {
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
			public void onClick(View v) {
				// The flag set here is then recomputed by setDeleteCount from the count it is
				// given.
				if (isselectall) {
					isselectall = false;
					btn_select_all.setText("全选");
					setDeleteCount(0);
					adapter.donotselectAll();
					adapter.notifyDataSetChanged();
				} else {
					isselectall = true;
					btn_select_all.setText("取消全选");
					setDeleteCount(adapter.getCount());
					adapter.selectAll();
					adapter.notifyDataSetChanged();
				}
			}
		});
		btn_select_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selected rows are deleted from the database one at a time, and the rest are kept
				// in their order. A row whose delete throws is still dropped from the list.
				if (colls != null && deleteCount > 0) {
					Set<Integer> selected = adapter.getSelected();
					int len = colls.size();
					List<CollectDO> temp = new ArrayList<>();
					for (int i = 0; i < len; i++) {
						CollectDO col = colls.get(i);
						// selected holds list indices of the selected rows, the same indices used for
						// colls.
						if (!selected.contains(i)) {
							temp.add(col);
						} else {
							try {
								dbUtils.delete(col);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
					// Reset before colls is replaced, so the delete button shows 0 and returns to
					// its inactive colour.
					setDeleteCount(0);
					colls = temp;
					if (colls != null && colls.size() > 0) {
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
					// The adapter gets the same list as colls, keeping positions aligned. Its
					// selection is cleared so that old indices do not point at shifted rows.
					adapter.setData(temp);
					adapter.donotselectAll();
					adapter.notifyDataSetChanged();
				}

			}
		});
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.history_listview);
		btn_back = (Button) findViewById(R.id.btn_back_collect);
		edit = (TextView) findViewById(R.id.edit);
		btn_select_all = (Button) findViewById(R.id.btn_select_all);
		btn_select_delete = (Button) findViewById(R.id.btn_select_delete);
		allNone = (LinearLayout) findViewById(R.id.all_none);
		bottom = (LinearLayout) findViewById(R.id.local_more_bottom);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		try {
			// Reloaded on every resume, so the list reflects the database each time. On a
			// DbException, colls keeps its previous value.
			colls = dbUtils.findAll(CollectDO.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (colls != null && colls.size() > 0) {
			allNone.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			Collections.reverse(colls);
			// Rebuilt on every resume so that it matches the newly reversed colls.
			syncItems = new LinkedHashSet<>();
			int leng = colls.size();
			StringBuffer strs = new StringBuffer();
			for (int i = 0; i < leng; i++) {

				if (!TextUtils.isEmpty(colls.get(i).cid)) {
					syncItems.add(colls.get(i));
					strs.append(",").append(colls.get(i).cid);
				}
			}
			// strs starts with a comma, which substring(1) drops. For example, ",12,34" sends
			// "12,34". A single one-character id (",5") sends "5"; no id sends no request.
			if (strs.toString().length() > 1) {
				SynchronizeBuild sbuild = new SynchronizeBuild(handler);
				Map<String, Object> param = new HashMap<>();
				param.put("ids", strs.toString().substring(1));
				Request.getInstance(this).reuqstData(param, 0, null, sbuild);
			}

		} else {
			allNone.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
		}

		// A new adapter is built on every resume, even when colls is null or empty. It starts from
		// the saved selection and the current edit mode.
		adapter = new CollectAdapter(inflater, colls, mSelectMap, handler, this);
		adapter.setEdit(isEdit);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Sets the delete button's label and colour, and derives the select-all state from the count.
	 * With 3 rows, count 3 shows 取消全选 and sets isselectall, while count 2 shows 全选. With no rows,
	 * count 0 also counts as all selected.
	 */
	public void setDeleteCount(int count) {
		btn_select_delete.setText("删除 (" + count + " )");
		deleteCount = count;
		if (count > 0) {
			ColorStateList csl = getResources().getColorStateList(R.color.btn_select_del_txt_selector);
			btn_select_delete.setTextColor(csl);
		} else {
			ColorStateList csl = getResources().getColorStateList(R.color.btn_select_all_txt_selector);
			btn_select_delete.setTextColor(csl);
		}

		if (colls != null && colls.size() == count) {
			isselectall = true;
			btn_select_all.setText("取消全选");
		} else {
			isselectall = false;
			btn_select_all.setText("全选");
		}

	}

	/**
	 * While editing, any key, back included, only leaves edit mode and is consumed. Otherwise the
	 * default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (isEdit) {
			isEdit = false;
			edit.setText("编辑");
			bottom.setVisibility(View.GONE);
			adapter.setEdit(false);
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

	/**
	 * Returning false lets the Handler's own handleMessage run after this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// The adapter sends its selection set with what 1 (a failed request sends what 1 with a
		// String). It is kept so the next rebuilt adapter starts from it.
		case CollectAdapter.SELECT_MAP:
			if (msg.obj instanceof Set) {
				mSelectMap = (Set<Integer>) msg.obj;
			}

			break;
		case HttpRequestConstant.CODE_SYN_SUCCESS:
		case HttpRequestConstant.CODE_SYN_FAILED:
			// Episode strings are assigned to the items in syncItems in the set's iteration order, one
			// per item. The list needs at least syncItems.size() entries.
			if (msg.arg1 == BaseBuild.Request_Success) {
				// Only a reply whose arg1 is Request_Success gets here, whichever of the two codes
				// it came with. Otherwise the rows keep their stored episodes.
				if (msg.obj != null) {
					List<String> list = (List<String>) msg.obj;
					if (colls != null && colls.size() > 0 && list != null && list.size() > 0) {
						int count = 0;
						for (CollectDO cdo : syncItems) {
							cdo.episode = list.get(count++);
						}
						adapter.setData(colls);
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		}
		return false;
	}
}
