/*
 * Holds app-wide static values: fixed strings, mutable runtime settings that start empty or zero
 * until assigned, and two lists filled once by the static block when the class loads.
 * categoryMainList lists the five main content categories, with their ids, short type names and
 * display modes. items lists the six entries for the personal page. getCategory looks a category
 * up in categoryMainList.
 */
package com.nornezo.common.utils;

import com.nornezo.R;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.item.MyItemDO;

import java.util.ArrayList;
import java.util.List;

public class Constants {

    public static final String DEFAULT_PACKAGE_NAME="com.nornezo.common";

    public static final String USER_AGENT_KEY="User-Agent";

    public static final String USER_AGENT_NAME="videoplayer1.1";

    public static final String CLIENT_SRC_NAME="client.example";

    /**
     * Public and mutable; it starts at 10000 until something assigns another value.
     */
    public static int channel=10000;

    /**
     * These runtime values hold their empty or zero defaults until assigned after startup.
     */
    public static String versionName="";

    public static int versionCode=0;

    public static int screen_width=0;

    public static int screen_height=0;

    public static String appkey="";

    public static String secretkey="";

    public static String SecureLIVEID="<SECURE_LIVE_ID>";

    public static String SecureID="<SECURE_ID>";

    /**
     * Insertion order in the static block sets the list order, and getCategory scans it in that
     * order.
     */
    public static List<CategoryDO> categoryMainList = new ArrayList<CategoryDO>();

    /**
     * Returns the first category matching any non-null argument. For example, (null, "37", null)
     * finds 综艺, while ("电影", "600", null) returns 电影, because that entry is checked first. With
     * all three arguments null it returns null.
     */
    public static CategoryDO getCategory(String name,String cid,String type_name){
        for(CategoryDO categoryDO:categoryMainList){
            if((name!=null&&name.equals(categoryDO.name))||(cid!=null&&cid.equals(categoryDO.cid))||(type_name!=null&&type_name.equals(categoryDO.type_name))){
                return categoryDO;
            }
        }
        return null;
    }

    /**
     * Declared before the static block, so both lists already exist when the block fills them;
     * static initializers run in source order.
     */
    public static List<MyItemDO> items=new ArrayList<MyItemDO>();
    static {

        // The only category given an index value.
        CategoryDO cd1=new CategoryDO();
        cd1.name="电影";
        cd1.cid="1";
        cd1.type_name="dy";
        cd1.statisticName="dianying";
        cd1.show_type=2;
        cd1.show_list_type=2;
        cd1.index=1;
        categoryMainList.add(cd1);

        CategoryDO cd2=new CategoryDO();
        cd2.name="少儿";
        cd2.cid="600";
        cd2.type_name="ser";
        cd2.show_type=1;
        cd2.show_list_type=1;
        cd2.statisticName="ser";
        categoryMainList.add(cd2);

        CategoryDO cd3=new CategoryDO();
        cd3.name="动漫电影";
        cd3.cid="20";
        cd3.type_name="dmdy";
        cd3.show_type=2;
        cd3.show_list_type=2;
        cd3.statisticName="dongmandianying";
        categoryMainList.add(cd3);

        CategoryDO cd4=new CategoryDO();
        cd4.name="动漫电视剧";
        cd4.cid="21";
        cd4.type_name="dmdsj";
        cd4.show_type=1;
        cd4.show_list_type=1;
        cd4.statisticName="dongmandianshiju";
        categoryMainList.add(cd4);

        CategoryDO cd5=new CategoryDO();
        cd5.name="综艺";
        cd5.cid="37";
        cd5.show_type=1;
        cd5.show_list_type=1;
        cd5.type_name="zy";
        cd5.statisticName="zongyi";
        categoryMainList.add(cd5);

        // Ids 1 to 6 follow insertion order, and this description is fixed at class load to a
        // count of zero.
        MyItemDO item1 = new MyItemDO();
        item1.id = 1;
        item1.name = "最近在看";
        item1.icon= R.mipmap.setting_play_item_icon;
        item1.desc = "共" + 0 + "个播放记录";
        item1.isTop = true;
        item1.isBottom = true;
        items.add(item1);

        MyItemDO item2 = new MyItemDO();
        item2.name = "好友分享";
        item2.id = 2;
        item2.desc = "";
        item2.icon=R.mipmap.setting_play_item_icon;
        item2.isTop = true;
        item2.isBottom = true;

        items.add(item2);
        MyItemDO item3 = new MyItemDO();
        item3.name = "意见反馈";
        item3.id = 3;
        item3.isTop = true;
        item3.isBottom = true;
        item3.desc = "";
        item3.icon=R.mipmap.setting_feedback_item_icon;
        items.add(item3);
        MyItemDO item4 = new MyItemDO();
        item4.name = "清除缓存";
        item4.id = 4;
        item4.desc = "";
        item4.icon= R.mipmap.setting_play_item_icon;
        item4.isTop = true;
        item4.isBottom = true;
        items.add(item4);
        MyItemDO item5 = new MyItemDO();
        item5.name = "版本更新";
        item5.id = 5;
        item5.desc = "";
        item5.icon= R.mipmap.setting_play_item_icon;
        item5.isTop = true;
        item5.isBottom = true;
        items.add(item5);

        // Uses its own icon, unlike the shared play-item icon.
        MyItemDO item6 = new MyItemDO();
        item6.name = "关于我们";
        item6.id = 6;
        item6.icon= R.mipmap.setting_con_item_icon;
        item6.desc = "";
        item6.isTop = true;
        item6.isBottom = true;
        items.add(item6);

    }
}
