/*
 * Header for the settings screen: it inflates its layout, routes clicks to itself, then shows
 * either the logged-in or logged-out panel plus download and favourite counts read from the local
 * database. initView sets mContext and the view fields, dbUtils is fetched next, and only then
 * does initData run, since it calls onResume, which needs both. onResume is public, so the host
 * can call it again to refresh the login state and counts.
 */
package com.nornezo.common.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.nornezo.R;
import com.nornezo.activitys.CollectActivity;
import com.nornezo.activitys.DownloadActivity;
import com.nornezo.activitys.RegisterActivity;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.Tools;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.item.DownloadStoreDO;

public class SettingHeaderView extends LinearLayout implements View.OnClickListener{

	Button btnUserLogin,btnUserRegist,btnUserHeader;
	ImageView imageAd;
	ImageView img_user_vip;
	RedTipTextView txt_fav_name;
	TextView txt_time_title,txt_username,txt_down_count,txt_fav_count,txt_down_name,txt_down_tip,tv_jifen;
	LinearLayout layout_down,layout_fav;
	RelativeLayout layout_logout,layout_login;
	private DbUtils dbUtils = null;
	Context mContext;
	private static final String TAG = "SettingHeaderView";

	public SettingHeaderView(Context context) {
		super(context);
		initView(context);
		dbUtils = DataBaseHelper.getInstance(mContext);
		initData();
	}

	public SettingHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		dbUtils = DataBaseHelper.getInstance(mContext);
		initData();
	}


	/**
	 * One handler serves every registered view, compared by identity; only register, favourites
	 * and downloads start an activity, and any other registered view falls through.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		if(view==btnUserLogin){
			// 登录按钮点击时不做处理
		} else if(view==btnUserRegist){
			intent.setClass(getContext(), RegisterActivity.class);
			getContext().startActivity(intent);
		}else if(view==layout_fav){
			intent.setClass(getContext(), CollectActivity.class);
			getContext().startActivity(intent);
		} else if(view==layout_down){
			intent.setClass(getContext(), DownloadActivity.class);
			getContext().startActivity(intent);
		}
	}

	public void initData(){
		btnUserLogin.setOnClickListener(this);
		btnUserRegist.setOnClickListener(this);
		layout_fav.setOnClickListener(this);
		layout_down.setOnClickListener(this);
		imageAd.setOnClickListener(this);
		btnUserHeader.setOnClickListener(this);
		onResume();
	}

	public void onResume(){
		SharedPreferencesUtils.getInstance(getContext()).get("USERID");
		// Login state comes from Tools.isLogin; the username shown is read from shared preferences
		// under "USERNAME".
		if(Tools.isLogin(getContext())){
			String userName = SharedPreferencesUtils.getInstance(getContext()).get("USERNAME");
			txt_username.setText(userName);
			layout_logout.setVisibility(View.GONE);
			layout_login.setVisibility(View.VISIBLE);
		}else{
				// The points text is hidden only in this branch; the logged-in branch does not
				// change its visibility.
				tv_jifen.setVisibility(GONE);
				layout_logout.setVisibility(View.VISIBLE);
				layout_login.setVisibility(View.GONE);
		}

        try{
            // downCount fills the count text, while newDownCount only toggles the tip: zero hides
            // it and any other value shows it.
            long downCount = dbUtils.count(Selector.from(DownloadStoreDO.class));
            Selector selector = Selector.from(DownloadStoreDO.class).where(WhereBuilder.b());
            long newDownCount = dbUtils.count(selector);
            // Concatenation turns the long into text; TextView's setText(int) would treat a number
            // as a resource id.
            txt_down_count.setText(""+downCount);
            if(newDownCount == 0){
                txt_down_tip.setVisibility(GONE);
            }else{
                txt_down_tip.setVisibility(VISIBLE);
            }
        } catch (DbException e) {
			e.printStackTrace();
        }
		try{
			// Counts every CollectDO row, with no filter.
			long favCount = dbUtils.count(CollectDO.class);
			txt_fav_count.setText(""+favCount);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void initView(Context context) {
		mContext = context;
		// attachToRoot is true, so the layout's views become children of this LinearLayout; each
		// id below must exist in that layout with the cast type.
		View root = LayoutInflater.from(mContext).inflate(R.layout.view_setting_header_item, this, true);
		btnUserHeader = (Button)root.findViewById(R.id.btnUserHeader);
		layout_logout = (RelativeLayout)root.findViewById(R.id.layout_logout);
		btnUserLogin = (Button)root.findViewById(R.id.btnUserLogin);
		btnUserRegist = (Button)root.findViewById(R.id.btnUserRegist);
		imageAd = (ImageView)root.findViewById(R.id.imageAd);

		layout_login = (RelativeLayout)root.findViewById(R.id.layout_login);
		txt_username = (TextView)root.findViewById(R.id.txt_username);
		txt_time_title = (TextView)root.findViewById(R.id.txt_time_title);
		img_user_vip = (ImageView)root.findViewById(R.id.img_user_vip);

		layout_down = (LinearLayout)root.findViewById(R.id.layout_down);
		txt_down_count = (TextView)root.findViewById(R.id.txt_down_count);
		txt_down_name = (TextView)root.findViewById(R.id.txt_down_name);
		txt_down_tip = (TextView)root.findViewById(R.id.txt_down_tip);

		layout_fav = (LinearLayout)root.findViewById(R.id.layout_fav);
		txt_fav_count = (TextView)root.findViewById(R.id.txt_fav_count);
		txt_fav_name = (RedTipTextView)root.findViewById(R.id.txt_fav_name);

		tv_jifen = (TextView)root.findViewById(R.id.tv_jifen);
	}

}
