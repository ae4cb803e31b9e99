/*
 * Shows shortcuts that open CollectActivity, PlayHistoryActivity and DownloadActivity, each logged
 * as a statistics event and opened with a slide-in transition, plus an eye-protection interval.
 * The interval is picked from seven options in a popup PickerView and saved under "protected_eye"
 * in shared preferences, with "0" standing for no interval. On resume the saved value is shown,
 * and the option list is rotated so that value sits at index 3, the middle of the seven.
 * Cancelling the popup or touching its background restores the default order. Page start and end
 * are reported to the analytics agent in onResume and onPause.
 */
package com.nornezo.hdnews.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.nornezo.common.utils.SharedPreferencesUtils;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.hdnews.CollectActivity;
import com.nornezo.hdnews.DownloadActivity;
import com.nornezo.hdnews.MyApplication;
import com.nornezo.hdnews.PlayHistoryActivity;
import com.nornezo.hdnews.R;
import com.nornezo.hdnews.components.PickerView;
import com.nornezo.hdnews.utils.StatisticsTools;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 我的
 */
public class MineFragment  extends Fragment {

    private static final String TAG = "MineFragment";
    @ViewInject(R.id.iv_collect)
    ImageView iv_collect;
    @ViewInject(R.id.iv_history)
    ImageView iv_history;
    @ViewInject(R.id.iv_down)
    ImageView iv_dowm;
    @ViewInject(R.id.layout_eye)
    RelativeLayout layout_eye;
    @ViewInject(R.id.tv_time)
    TextView tv_time;

    /**
     * Replaced each time the popup opens; the background-touch handler sets it to null after
     * dismissing.
     */
    private PopupWindow popupWindow;
    private PickerView picker;
    /**
     * Choice made in the open popup, or null until the picker reports one.
     */
    private String time;
    /**
     * Seven picker options; each setData variant rebuilds it as a rotation of the same cyclic
     * order.
     */
    private ArrayList<String> list;

    private LayoutInflater inflate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, null);

        inflate = inflater;
        // Fills the @ViewInject fields and binds onClick; it must run before initView uses
        // tv_time.
        ViewUtils.inject(this,view);
        initView(view,inflater);
        setData();
        return view;
    }

    /**
     * Default order, with "未设置" at index 3; used when nothing or "0" is saved, and whenever the
     * popup is cancelled or its background is touched.
     */
    private void setData(){
        list.clear();
        list.add("40分钟");
        list.add("50分钟");
        list.add("60分钟");
        list.add("未设置");
        list.add("10分钟");
        list.add("20分钟");
        list.add("30分钟");
    }

    private void initView(View view, LayoutInflater inflater){
        // The list must exist before any setData call, since each one starts by clearing it.
        list = new ArrayList<>();
        tv_time.setText(R.string.text_none_mine);
        setData();
    }

    @OnClick({R.id.iv_collect,R.id.iv_history,R.id.iv_down,R.id.layout_eye})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_collect:
                StatisticsTools.onEvent(MyApplication.mContext,"shoucang");
                gotoActivity(CollectActivity.class);
                break;
            case R.id.iv_history:
                StatisticsTools.onEvent(MyApplication.mContext,"bofang_mine");
                gotoActivity(PlayHistoryActivity.class);
                break;
            case R.id.iv_down:
                StatisticsTools.onEvent(MyApplication.mContext,"down");
                gotoActivity(DownloadActivity.class);
                break;
            case R.id.layout_eye:
                ShowPopWindow();
                break;
            default:
                break;
        }
    }

    private void ShowPopWindow(){
        View pop = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog, null);
        // Focusable and full screen, shown centered in tv_time's window.
        popupWindow = new PopupWindow(pop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(tv_time, Gravity.CENTER, 0, 0);

        pop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch that reaches the popup's root view closes it and restores the default
                // list; returning false leaves the event unconsumed.
                if (popupWindow != null && popupWindow.isShowing()) {
                    setData();
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });

        picker = (PickerView) pop.findViewById(R.id.picker);
        // The picker gets the list in whatever order onResume or setData last left it.
        picker.setData(list);
        // Each opening starts with no pick, so a choice made before a cancel is not confirmed here.
        time = null;
        picker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                // Keeps the text picked in this popup in a field until confirm.
                time = text;
            }
        });

        pop.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel saves nothing and resets the list to the default order.
                setData();
                popupWindow.dismiss();
            }
        });

        pop.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing was picked in this popup, nothing is saved. "未设置" is stored as "0"; other
                // choices are stored as their display text, e.g. "30分钟".
                if (!StringUtils.isEmpty(time)){
                    if (time.equals("未设置")){
                        SharedPreferencesUtils.getInstance(MyApplication.mContext).put("protected_eye","0");
                    }else {
                        StatisticsTools.onEvent(MyApplication.mContext,"protect_eye");
                        SharedPreferencesUtils.getInstance(MyApplication.mContext).put("protected_eye",time);
                    }
                    tv_time.setText(time);
                }

                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);  //统计页面
        // The saved text is shown first. The switch then rotates the list so that value lands at
        // index 3; for example, "30分钟" picks setData3, whose order 未设置, 10, 20, 30 puts it there.
        String eyeTime = SharedPreferencesUtils.getInstance(MyApplication.mContext).get("protected_eye");
        if (!StringUtils.isEmpty(eyeTime)){
            tv_time.setText(eyeTime);
            switch (eyeTime){
                // "0" is how 未设置 was saved, so the label falls back to the none string.
                case "0":
                    tv_time.setText(R.string.text_none_mine);
                    setData();
                    break;
                case "10分钟":
                    setData1();
                    break;
                case "20分钟":
                    setData2();
                    break;
                case "30分钟":
                    setData3();
                    break;
                case "40分钟":
                    setData4();
                    break;
                case "50分钟":
                    setData5();
                    break;
                case "60分钟":
                    setData6();
                    break;
                // An unrecognised saved value stays on screen, and the list keeps its last order.
                default:
                    break;
            }
        }else {
            tv_time.setText(R.string.text_none_mine);
            setData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    private void gotoActivity(Class targetActivity) {
        Intent intent = new Intent(getActivity(), targetActivity);
        startActivity(intent);
        // Applied right after startActivity so the slide animation covers this switch.
        overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);

    }

    /**
     * Calls the host activity's public overridePendingTransition through reflection; any exception
     * is printed, and navigation goes ahead without the custom animation.
     */
    private void overridePendingTransition(Activity activity, int enterAnim,
                                           int exitAnim) {
        try {
            Class activityClass = activity.getClass();
            Method method = activityClass.getMethod("overridePendingTransition",
                    Integer.TYPE, Integer.TYPE);
            method.invoke(activity, enterAnim, exitAnim);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * setData1 to setData6 serve a saved 10 to 60 minutes in turn; each rotates the default order
     * so the saved value sits at index 3. For example, setData6 for "60分钟" starts at 30分钟, putting
     * 60分钟 fourth.
     */
    private void setData1(){
        list.clear();
        list.add("50分钟");
        list.add("60分钟");
        list.add("未设置");
        list.add("10分钟");
        list.add("20分钟");
        list.add("30分钟");
        list.add("40分钟");
    }

    private void setData2(){
        list.clear();
        list.add("60分钟");
        list.add("未设置");
        list.add("10分钟");
        list.add("20分钟");
        list.add("30分钟");
        list.add("40分钟");
        list.add("50分钟");

    }

    private void setData3(){
        list.clear();
        list.add("未设置");
        list.add("10分钟");
        list.add("20分钟");
        list.add("30分钟");
        list.add("40分钟");
        list.add("50分钟");
        list.add("60分钟");

    }

    private void setData4(){
        list.clear();
        list.add("10分钟");
        list.add("20分钟");
        list.add("30分钟");
        list.add("40分钟");
        list.add("50分钟");
        list.add("60分钟");
        list.add("未设置");

    }

    private void setData5(){
        list.clear();
        list.add("20分钟");
        list.add("30分钟");
        list.add("40分钟");
        list.add("50分钟");
        list.add("60分钟");
        list.add("未设置");
        list.add("10分钟");

    }

    private void setData6(){
        list.clear();
        list.add("30分钟");
        list.add("40分钟");
        list.add("50分钟");
        list.add("60分钟");
        list.add("未设置");
        list.add("10分钟");
        list.add("20分钟");

    }
}
