/*
 * Lists the saved favourites from the local database and lets the user open, select and delete
 * entries. onResume reloads every row, reverses their order, builds a fresh CollectAdapter and
 * sends the rows' cids in a sync request. The sync reply and the adapter's selection updates both
 * come back through handleMessage on the same Handler. Edit mode, toggled by the edit label or by
 * any key pressed while editing, shows the bottom bar with select-all and delete. setDeleteCount
 * keeps deleteCount and the select-all flag in step.
 */
package com.nornezo.activitys;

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
import com.nornezo.R;
import com.nornezo.adapters.CollectAdapter;
import com.nornezo.common.request.BaseBuild;
import com.nornezo.common.request.HttpRequestConstant;
import com.nornezo.common.request.Request;
import com.nornezo.common.request.builder.SynchronizeBuild;
import com.nornezo.common.utils.Constants;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CollectDO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectActivity extends AppCompatActivity implements Handler.Callback {
	private LayoutInflater inflater = null;
	private ListView listView = null;
	private Button btn_back = null;
	private TextView edit = null;
	private Button btn_select_all = null;
	private Button btn_select_delete = null;
	private LinearLayout allNone = null;
	private LinearLayout bottom = null;
	
	private boolean isselectall = false;
	private CollectAdapter adapter = null;
	private boolean isEdit = false;
	private DbUtils dbUtils = null;
	/**
	 * Rows in display order; click positions and selected indices are read as indices into this
	 * list.
	 */
	List<CollectDO> colls = null;
	private int deleteCount = 0;
	/**
	 * Rows that had a cid at the last reload, in the same order as the ids sent in the sync
	 * request.
	 */
	private Set<CollectDO> syncItems = null;
	private Handler handler = null;
	/**
	 * The last selection set reported by the adapter, handed back to each new adapter in onResume.
	 */
	private Set<Integer> mSelectMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_collect);
		initView();
		// 获取数据库
		dbUtils = DataBaseHelper.getInstance(this);
		inflater = LayoutInflater.from(this);
		handler = new Handler(this);
		// The views and the handler exist before initEvent attaches listeners and before onResume
		// builds the adapter.
		initEvent();
	}
	
	private void initEvent() {
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					// Clicks open the detail screen only outside edit mode.
					if (!isEdit) {
						CollectDO co = colls.get(index);
                        Bundle bd = new Bundle();
						AssetItem detailData = new AssetItem();
						// Type 37 opens a column page by cid. Any other type opens a vod page,
						// using episode when cid is empty and cid otherwise, so cid 5 of another
						// type gives a url ending in /vodinfo/id/5.
						if (co.type.equals("37")) {
							detailData.info = "http://clientapi.wasu.cn/Phone/columninfo/id/" + co.cid;
							detailData.column_url = "http://clientapi.wasu.cn/Phone/columninfo/id/" + co.cid;
							detailData.pic = co.pic;
						}else if (co.cid.equals("")) {
							bd.putString("url", "http://clientapi.wasu.cn/Phone/vodinfo/id/" + co.episode);
							detailData.info = "http://clientapi.wasu.cn/Phone/vodinfo/id/" + co.episode;
						}else {
							bd.putString("url", "http://clientapi.wasu.cn/Phone/vodinfo/id/" + co.cid);
							detailData.info = "http://clientapi.wasu.cn/Phone/vodinfo/id/" + co.cid;
						}
						// The category comes from Constants.getCategory, given only the row's
						// type.
						bd.putSerializable("DATA", Constants.getCategory(null, co.type, null));
                        bd.putSerializable("DETAIL", detailData);
                        Intent intent = new Intent(CollectActivity.this, WasuDetailActivity.class);
                        intent.putExtras(bd);
                        startActivity(intent);
					}
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
					// Selecting all sets the count to the adapter's row count, and setDeleteCount
					// then also updates the select-all label.
					setDeleteCount(adapter.getCount());
					adapter.selectAll();
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		btn_select_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens unless at least one row is counted for deletion.
				if (colls != null && deleteCount > 0) {
					Set<Integer> map = adapter.getSelected();
					int len = colls.size();
					List<CollectDO> temp = new ArrayList<CollectDO>();
					// Rows whose index is in the selected set are deleted from the database, and
					// the rest are kept in order. With 3 rows and the selection {0, 2}, only row 1
					// remains. A failed delete is logged, and that row still leaves the list.
					for (int i = 0; i < len; i++) {
						CollectDO col = colls.get(i);
						if (!map.contains(i)) {
							temp.add(col);
						} else {
							try {
								dbUtils.delete(col);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
					// This is called before colls is replaced, so with the old non-empty list it
					// clears the count and resets select-all to 全选.
					setDeleteCount(0);
					colls = temp;
					// An emptied list hides the list, the edit label and the bottom bar, and shows
					// the empty view instead.
					if (colls != null && colls.size() > 0)  {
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
		try {
			// Rows are reloaded on every resume, so changes made elsewhere appear on return; if
			// the query fails, colls keeps whatever it held before.
			colls = dbUtils.findAll(CollectDO.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (colls != null && colls.size() > 0)  {
			allNone.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			Collections.reverse(colls);
			
			// syncItems collects the rows with a cid, in order. Their cids are joined with
			// leading commas: cids 11 and 12 give ",11,12", and "11,12" is sent.
			syncItems = new LinkedHashSet<CollectDO>();
			int leng = colls.size();
			StringBuffer cids = new StringBuffer();
			for (int i = 0; i < leng; i++) {
				if (!TextUtils.isEmpty(colls.get(i).cid)) {
					syncItems.add(colls.get(i));
					cids.append(",").append(colls.get(i).cid);
				}
			}
			
			// The sync request is sent when at least one cid was joined.
			if (cids.toString().length() > 1) {
				// The handler given to the builder receives the reply in handleMessage.
				SynchronizeBuild sbuild = new SynchronizeBuild(handler);
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("ids", cids.toString().substring(1));
				Request.getInstance(this).reuqstData(param, 0, null, sbuild);
			}
		} else {
			allNone.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
		}
		// The adapter is rebuilt on each resume with the current rows, the last selection and the
		// edit flag, so these carry over a trip to the detail screen.
		adapter = new CollectAdapter(inflater, colls, mSelectMap, handler, this);
		adapter.setEdit(isEdit);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Sets the delete label, for example 删除 (2 ), and picks the del or the all color selector
	 * depending on whether c is positive. Select-all is marked active when c equals the row count,
	 * so an empty list with c 0 also counts as all selected.
	 */
	public void setDeleteCount(int c) {
		btn_select_delete.setText("删除 (" + c + " )");
		deleteCount = c;
		if (c > 0) {
			ColorStateList csl = getResources().getColorStateList(R.color.btn_select_del_txt_selector);
			btn_select_delete.setTextColor(csl);
		} else {
			ColorStateList csl = getResources().getColorStateList(R.color.btn_select_all_txt_selector);
			btn_select_delete.setTextColor(csl);
		}
		if (colls != null && colls.size() == c) {
			isselectall = true;
			btn_select_all.setText("取消全选");
		} else {
			isselectall = false;
			btn_select_all.setText("全选");
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// While editing, any key, not only BACK, leaves edit mode and is consumed instead of
		// reaching the activity.
		if (isEdit) {
			isEdit = false;
			edit.setText("编辑");
			bottom.setVisibility(View.GONE);
			adapter.setEdit(false);
			adapter.notifyDataSetChanged();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case CollectAdapter.SELECT_MAP:
			// A failed request also sends what 1, with a String.
			if (msg.obj instanceof Set) {
				mSelectMap = (Set<Integer>) msg.obj;
			}
			break;
		case HttpRequestConstant.CODE_SYN_SUCCESS:
		case HttpRequestConstant.CODE_SYN_FAILED:
			// 同步请求返回的剧集信息
			if (msg.arg1 == BaseBuild.Request_Success && msg.obj != null) {
				List<String> list = (List<String>) msg.obj;
				if (colls != null && colls.size() > 0 && list != null && list.size() > 0) {
					int count = 0;
					// The i-th returned string becomes the episode of the i-th synced row,
					// matching the order in which the ids were sent.
					for (CollectDO cdo : syncItems) {
						cdo.episode = list.get(count++);
					}
					adapter.setData(colls);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Returning false lets the Handler also run its own handleMessage.
		return false;
	}
}
