/*
 * Static helpers that read and write local xUtils DbUtils tables for favourites, downloads and
 * play history, plus small formatting and JSON parsing helpers. Video ids come from
 * Tools.getVideoIdFromUrl on a related or column URL. Favourites are keyed by the "episode"
 * column: a whole-series favourite is stored as "zhj" plus the id, and a single item as the bare
 * id. Downloads are keyed by "cid". A DbException is printed and swallowed, so on a database
 * failure callers get the method's default result.
 */
package com.nornezo.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nornezo.models.datas.AssetItem;
import com.nornezo.models.datas.CategoryDO;
import com.nornezo.models.datas.CollectDO;
import com.nornezo.models.datas.VodDetailInfo;
import com.nornezo.models.item.AdExtendsItem;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.models.item.DownloadStoreSubDO;
import com.nornezo.models.item.PlayHistoryDO;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssertUtils {
    /**
     * True only when fee is exactly "0"; null or any other text gives false.
     */
    public static boolean isVipAssert(String fee){
        boolean isVip=false;
        if("0".equals(fee)){
            isVip=true;
        }
        return isVip;
    }
    /**
     * Builds an episode label; for example, total "20" with count 20 gives "20集全", and count 12
     * gives "更新至12集". An unparsable total leaves tcount at 0, so a count of 0 still reads as
     * complete.
     */
    public static String getDramadataString(String total_count,int count){
        int tcount=0;
        try{
            tcount=Integer.parseInt(total_count);
        }catch (NumberFormatException ex){

        }
        String content="更新至"+count+"集";
        if(tcount==count){
            content=count+"集全";
        }
        return content;
    }
    /**
     * Always returns an item whose ad_extends is non-null. Each field is copied only when its key
     * is present and not JSON null, and a JSONException returns the partly filled item.
     */
    public static AssetItem getAssetItem(JSONObject jsonObject){
        AssetItem assetItem = null;
        try {
            assetItem = new AssetItem();
            if (jsonObject.has("title")&&!jsonObject.isNull("title")) {
                assetItem.title = jsonObject.getString("title");
            }
            if(jsonObject.has("desc")&&!jsonObject.isNull("desc")){
                assetItem.desc=jsonObject.getString("desc");
            }
            if(jsonObject.has("contentimg")&&!jsonObject.isNull("contentimg")){
                assetItem.pic=jsonObject.getString("contentimg");
            }
            assetItem.ad_extends=new AdExtendsItem();
            if (jsonObject.has("logo")&&!jsonObject.isNull("logo")) {
                assetItem.ad_extends.ad_logo = jsonObject.getString("logo");
            }
            if(jsonObject.has("btntext")&&!jsonObject.isNull("btntext")){
                assetItem.ad_extends.ad_text=jsonObject.getString("btntext");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return assetItem;
    }
    /**
     * Series check: true only when a "zhj"-prefixed row exists and its isFrom is "0".
     */
    public static boolean isFavor(DbUtils dbUtils,VodDetailInfo detailSubset){
        boolean isFavored=false;
        String videoId=null;
        if(detailSubset!=null){
            videoId = Tools.getVideoIdFromUrl(detailSubset.related);
        }
        try {
            if (!StringUtils.isEmpty(videoId)) {
                CollectDO cdo_zhj = dbUtils.findFirst(Selector.from(CollectDO.class).where("episode", "=", "zhj" + videoId));
                if (cdo_zhj != null && cdo_zhj.isFrom.equals("0")) {
                    isFavored = true;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isFavored;
    }

    /**
     * Single-item check: any row whose episode equals the bare id counts, whatever its isFrom.
     */
    public static boolean isFavor(DbUtils dbUtils,VodDetailInfo detailSeries,VodDetailInfo detailSubset){
        boolean isFavored=false;
        String videoId=null;
        if(detailSubset!=null){
             videoId = Tools.getVideoIdFromUrl(detailSubset.related);
        }
        try {
            if (!StringUtils.isEmpty(videoId)) {
                CollectDO cdo= dbUtils.findFirst(Selector.from(CollectDO.class).where("episode", "=", videoId));
                if (cdo != null) {
                    isFavored = true;
                }else {
                    isFavored = false;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isFavored;
    }
    /**
     * Toggles a favourite and returns the new state: true after adding, false after removing. When
     * adding, it returns false at once if detailSubset is null. isFrom "0" stores a series
     * favourite named after the series; any other value stores the single item.
     */
    public static boolean addFav(DbUtils dbUtils,boolean isFavored,CategoryDO categoryType,String isFrom,VodDetailInfo detailSeries,VodDetailInfo detailSubset,Context context){
        boolean isFavored_r=true;
        if(!isFavored){
            isFavored_r=true;
            if(detailSubset==null){
                return false;
            }
            if(detailSeries==null){
                // Without series details, the subset stands in for the series, so the name and cid
                // come from the subset.
                detailSeries=detailSubset;
            }
            CollectDO coll = new CollectDO();
            // Only a charged category sets charge; otherwise the field keeps its default.
            if(categoryType.isCharge==1){
                coll.charge=1;
            }
            String videoId = Tools.getVideoIdFromUrl(detailSubset.related);
            String cid = Tools.getVideoIdFromUrl(detailSeries.related);
            String pic = detailSubset.intropic;
            if (StringUtils.isEmpty(pic)) {
                pic = detailSubset.pic;
            }
            String name;
            if (isFrom.equals("0")) {
                name = detailSeries.name;
                coll.episode = "zhj" + videoId;

            } else {
                name = detailSubset.name;
                coll.episode = videoId;
            }
            coll.name = name;
            coll.type = categoryType.cid;
            coll.pic = pic;
            coll.cid = cid;
            coll.isFrom = isFrom;
            try {
                if (!StringUtils.isEmpty(videoId)) {

                    CollectDO c = dbUtils.findFirst(Selector.from(CollectDO.class).where("episode", "=", videoId));
                    CollectDO c1 = dbUtils.findFirst(Selector.from(CollectDO.class).where("episode", "=", "zhj" + videoId));
                    // An existing row with the same key is deleted so the new save does not
                    // duplicate it. Only when nothing was replaced is the 50-row cap checked, and
                    // then the first row the table returns is removed.
                    if (isFrom.equals("0")) {
                        if (c1 != null) {
                            dbUtils.deleteById(CollectDO.class, c1.id);
                        }else {
                            if(dbUtils.count(CollectDO.class)>=50){
                                dbUtils.delete(dbUtils.findFirst(CollectDO.class));
                            }
                        }
                    } else {
                        if (c != null) {
                            dbUtils.deleteById(CollectDO.class, c.id);
                        }else {
                            if(dbUtils.count(CollectDO.class)>=50){
                                dbUtils.delete(dbUtils.findFirst(CollectDO.class));
                            }
                        }
                    }
                }

                // Saves even when videoId is empty, in which case the duplicate and cap checks
                // above were skipped.
                dbUtils.save(coll);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // The success toast shows even if the save threw.
            ShowMessage.TostMsg(context, "收藏成功");
        }else{
            // Removal path; it deletes the row under the same key the add path would use, chosen
            // by isFrom.
            isFavored_r=false;
            try{
                String videoId = Tools.getVideoIdFromUrl(detailSubset.related);
                if(isFrom.equals("0")){
                    if (!StringUtils.isEmpty(videoId)) {
                        CollectDO c = dbUtils.findFirst(Selector.from(CollectDO.class).where("episode", "=", "zhj"+videoId));
                        if(c!=null){
                            dbUtils.deleteById(CollectDO.class,c.id);
                        }
                    }
                }else{
                    if (!StringUtils.isEmpty(videoId)) {
                        CollectDO c = dbUtils.findFirst(Selector.from(CollectDO.class).where("episode", "=", videoId));
                        if(c!=null){
                            dbUtils.deleteById(CollectDO.class,c.id);
                        }
                    }
                }
            }catch (DbException e) {
                e.printStackTrace();
            }
            ShowMessage.TostMsg(context, "取消收藏");
        }
        return isFavored_r;
    }
    /**
     * True when a download row's cid matches the id chosen by getVideoId; an empty id or a
     * database error gives false.
     */
    public static boolean isDownloaded(DbUtils dbUtils,AssetItem assetData,VodDetailInfo detailSeries,VodDetailInfo detailSubset){
        boolean isDownloaded=false;
        String videoId=getVideoId(assetData,detailSeries,detailSubset);
        if (!StringUtils.isEmpty(videoId)) {
            try {
                DownloadStoreDO c = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", videoId));

                if (c != null) {
                    isDownloaded=true;
                }else{
                    isDownloaded=false;
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return isDownloaded;
    }
    /**
     * Replaces any row with the same cid by a fresh one in the waiting state, and returns true
     * only if the save completed.
     */
    public static boolean addDownload(Context context,DbUtils dbUtils,String cid,String name,String pic,String url,String pid,String pName){
        boolean isDownloaded=false;
        DownloadStoreDO dds=new DownloadStoreDO();
        dds.cid=cid;
        dds.url=url;
        dds.path="";
        dds.pid=pid;
        dds.pName=pName;
        dds.process="等待下载";
        dds.name=name;
        dds.pic=pic;
        dds.episode="";
        try{
            DownloadStoreDO c = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", cid));
            if (c != null) {
                dbUtils.deleteById(DownloadStoreDO.class,c.id);
            }
            dbUtils.save(dds);
            isDownloaded=true;
        }catch (DbException e){
            e.printStackTrace();
        }
        return isDownloaded;
    }
    /**
     * Deletes every row with this pid before saving, so a successful call leaves exactly one
     * sub-row per pid.
     */
    public static void addDownloadSub(DbUtils dbUtils,String pName,String pid){
        DownloadStoreSubDO subDO=new DownloadStoreSubDO();
        subDO.pid=pid;
        subDO.pName=pName;
        try {
            List<DownloadStoreSubDO> c = dbUtils.findAll(Selector.from(DownloadStoreSubDO.class).where("pid", "=", pid));
            if (c != null) {
                dbUtils.deleteAll(c);
            }
            dbUtils.save(subDO);
        }catch (DbException e){
            e.printStackTrace();
        }
    }
    /**
     * Every download not yet finished is marked paused, while finished ones are left alone.
     */
    public static void setPauseAll(DbUtils dbUtils){
        try{
            List<DownloadStoreDO> storeDOs=dbUtils.findAll(Selector.from(DownloadStoreDO.class).where("process","<>", "下载已完成"));
            if(storeDOs!=null){
                for (DownloadStoreDO storeDO:storeDOs){
                    storeDO.process= "暂停中";
                    dbUtils.saveOrUpdate(storeDO);
                }
            }
        }catch (DbException e){
            e.printStackTrace();
        }
    }
    public static DownloadStoreDO getStoreDO(DbUtils dbUtils, String cid){
        DownloadStoreDO storeDO=null;
        try {
            storeDO = dbUtils.findFirst(Selector.from(DownloadStoreDO.class).where("cid", "=", cid));
        }catch (DbException e){
            e.printStackTrace();
        }
        return storeDO;
    }

    /**
     * Unfinished downloads among the given ids; null for a null or empty list or on a database
     * error.
     */
    public static List<DownloadStoreDO> getDownloadedings(DbUtils dbUtils, List<String> videoIds){
        if(videoIds!=null){
            if(videoIds.size()>0) {
                try {
                    Selector sql=Selector.from(DownloadStoreDO.class).where("cid", "in", videoIds)
                            .and("process", "!=", "下载已完成");
                    return dbUtils.findAll(sql);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * The finished counterpart of getDownloadedings, with the same null cases.
     */
    public static List<DownloadStoreDO> getDownloadeds(DbUtils dbUtils, List<String> videoIds){
        if(videoIds!=null){
            if(videoIds.size()>0) {
                try {
                    Selector sql=Selector.from(DownloadStoreDO.class).where("cid", "in", videoIds)
                            .and("process", "=", "下载已完成");
                    return dbUtils.findAll(sql);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Since videoId starts empty, each isEmpty test passes, so the first non-null source wins in
     * this order: subset, series, asset. Only the asset falls back further, from column_url to
     * info. If all three are null the result is "".
     */
    public static String getVideoId(AssetItem assetData,VodDetailInfo detailSeries,VodDetailInfo detailSubset){
        String videoId="";
        if(detailSubset!=null&&TextUtils.isEmpty(videoId))
            videoId = Tools.getVideoIdFromUrl(detailSubset.related);
        else if(detailSeries!=null&&TextUtils.isEmpty(videoId))
            videoId = Tools.getVideoIdFromUrl(detailSeries.related);
        else if(assetData!=null) {
            videoId = Tools.getVideoIdFromUrl(assetData.column_url);
            if(TextUtils.isEmpty(videoId))
                videoId = Tools.getVideoIdFromUrl(assetData.info);
        }
        return videoId;
    }
    /**
     * Returns the position to resume from. A new episode is inserted with the given duration and
     * position, and returns 0. An existing unfinished entry returns its stored position and is not
     * updated here.
     */
    public static long addHistory(DbUtils dbUtils,String name,String pic,String cid,String episode,long duration,long currenttime){
        long firstSeekTime=0;
        try {
            PlayHistoryDO c = dbUtils.findFirst(Selector.from(PlayHistoryDO.class).where("episode", "=", episode));
            if (c == null) {
                PlayHistoryDO history = new PlayHistoryDO();
                history.name = name;
                history.cid = cid;
                history.episode = episode;
                history.pic = pic;
                history.date_time = new Date();
                history.duration=duration;
                history.current_time=currenttime;

                dbUtils.saveOrUpdate(history);
            } else {
                boolean isPlayFinish = Tools.isPlayFinish(c.duration, c.current_time);
                if (!isPlayFinish) {
                    firstSeekTime = c.current_time;
                }
            }
            // Runs after the insert, so for example 49 rows plus a new one reach 50, and one row
            // is then removed, leaving 49.
            if(dbUtils.count(PlayHistoryDO.class)>=50){
                dbUtils.delete(dbUtils.findFirst(PlayHistoryDO.class));
            }
        }catch (DbException e){
            e.printStackTrace();
        }
        return firstSeekTime;
    }
}
