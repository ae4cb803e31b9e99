/*
 * Syncs app configuration from a remote version endpoint into a local Realm store, reads it back,
 * and drives an in-app APK update. checkConfig sends the column, function, message and param codes
 * stored for the current version; the response listener replaces every AppVersion row, upserts the
 * returned entries in one transaction and reports through ConfigListener. checkVersion compares
 * the highest stored versioncode with the running one and opens an update dialog. Its confirm
 * button either enqueues a DownloadManager download or, when settings already record one with the
 * same file name, checks its status and installs the APK only if its signatures match the running
 * app's.
 */
package com.nornezo.common.configs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.nornezo.common.components.UpdateDialog;
import com.nornezo.common.request.RequestManager;
import com.nornezo.common.request.builder.ConfigRequest;
import com.nornezo.common.utils.LogUtil;
import com.nornezo.common.utils.SettingUtils;
import com.nornezo.common.utils.StringUtils;
import com.nornezo.models.item.AppVersion;
import com.nornezo.models.item.Appcolumn;
import com.nornezo.models.item.Appfunction;
import com.nornezo.models.item.Appmessage;
import com.nornezo.models.item.Appparam;
import com.nornezo.models.item.RespResult;
import com.nornezo.models.item.VersionReq;
import com.nornezo.models.item.VersionResult;
import com.nornezo.models.req.RequestBean;
import com.nornezo.models.req.RequestHeader;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.util.FileUtil;

/**
 * <p>Title: ConfigHelper</p>
 */
public class ConfigHelper {

	/**
	 * Replaced by every getInstance call, so it always refers to the most recently created helper.
	 */
	static ConfigHelper mInstance;

	private Context mContext;
	private Realm mRealm;
	private long mDownloadId;
	private String mUpdateApkUrl;			//	download url
	private String mUpdateDesc;

	ConfigListener mSuccessListener;
	private DownloadManager mDownloadManager;

	private String apkName = null;


	private ConfigHelper(Context context, Realm realm) {
		mContext = context;
		// Without a supplied Realm the helper uses the default instance.
		if(realm != null) {
			mRealm = realm;
		} else {
			mRealm = Realm.getDefaultInstance();
		}
	}
	
	/**
	 * Each call builds a new helper rather than reusing mInstance.
	 */
	public static ConfigHelper getInstance(Context con) {
		mInstance = new ConfigHelper(con, null);
		return mInstance;
	}

	public static ConfigHelper getInstance(Context con, Realm realm) {
		mInstance = new ConfigHelper(con, realm);
		return mInstance;
	}

	/**
	 *
	 * @param curVersion 本地版本号
	 */
	public void checkVersion(int curVersion) {
		//	判断version是否有更新
		AppVersion appVersion = getVersion(curVersion);
		// An update is offered only for a positive curVersion strictly below the stored code:
		// running 12 with stored 15 opens the dialog, while running 0 never does.
		if(appVersion != null && curVersion > 0
				&& curVersion < appVersion.getVersioncode()) {
			mUpdateApkUrl = appVersion.getApkurl();
			mUpdateDesc = appVersion.getDesc();
			updateDialog();
		}
	}

	/**
	 * 检查版本
	 * @param curVersion	//	当前主版本号
	 * @param appKey
	 */
	public void checkConfig(final int curVersion, String appKey, String channel, ConfigListener successListener) {
		mSuccessListener = successListener;

		RequestBean<VersionReq> req = new RequestBean<>();
		// Only a row with exactly this versioncode supplies codes; if none matches, all four codes
		// are sent as 0, and below each null code is sent as 0 on its own.
		AppVersion appVersion = mRealm.where(AppVersion.class).equalTo("versioncode", curVersion).findFirst();
		RequestHeader header = new RequestHeader();
		req.setHeader(header);
		VersionReq vreq = new VersionReq();
		vreq.setChannel(channel);

		if(appVersion == null) {
			vreq.setColumncode(0);
			vreq.setFunctioncode(0);
			vreq.setMessagecode(0);
			vreq.setParamcode(0);
		} else {
			//	columnNo
			if(appVersion.getColumncode() == null)
				vreq.setColumncode(0);
			else
				vreq.setColumncode(appVersion.getColumncode());
			//	functionNo
			if(appVersion.getFunctioncode() == null)
				vreq.setFunctioncode(0);
			else
				vreq.setFunctioncode(appVersion.getFunctioncode());
			//	messageNo
			if(appVersion.getMessagecode() == null)
				vreq.setMessagecode(0);
			else
				vreq.setMessagecode(appVersion.getMessagecode());
			//	paramNo
			if(appVersion.getParamcode() == null)
				vreq.setParamcode(0);
			else
				vreq.setParamcode(appVersion.getParamcode());
		}

		vreq.setVersioncode(curVersion);
		vreq.setIdentifier(mContext.getPackageName());
		req.setBody(vreq);

		// The timestamp comes from the freshly built RequestHeader.
		String url = "http://config.example/api/v1/version?m=check&k=" + appKey
				+ "&t=" + req.getHeader().getTimestamp();

		// The TypeToken keeps the generic RespResult<VersionResult> type so the response body can
		// be parsed into it.
		Type type = new TypeToken<RespResult<VersionResult>>(){}.getType();
		LogUtil.e("@", "request="+req.toString());
		// Headers are overridden so the request is sent and answered as JSON.
		ConfigRequest request = new ConfigRequest(url, req, type, mRequestListener, mErrorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		// Caching is off so each check reaches the server; the CONFIG tag lets canncelCheck cancel
		// it.
		request.setShouldCache(false);
		request.setTag("CONFIG");
		RequestManager.getInstance(mContext).startRequest(request);
	}

	private Response.Listener<RespResult<VersionResult>> mRequestListener = new Response.Listener<RespResult<VersionResult>>() {
		@Override
		public void onResponse(RespResult<VersionResult> respBean) {
			// Only retcode 0 counts as success; any other code reports false without touching the
			// store.
			if(respBean.getRetcode() == 0 ) {
				VersionResult result = respBean.getData();
				LogUtil.e("@", "resp="+respBean.toString());
				if(result != null) {
					//update db
					if(mRealm != null) {
						// All AppVersion rows are deleted before one is created under the
						// response's versioncode, so a sync leaves at most one. Entries are
						// upserted, so stored entries missing from the response remain.
						mRealm.beginTransaction();
						mRealm.delete(AppVersion.class);
						AppVersion appVersion = mRealm.createObject(AppVersion.class, result.getVersioncode());
						appVersion.setParamcode(result.getParamcode());
						appVersion.setColumncode(result.getColumncode());
						appVersion.setFunctioncode(result.getFunctioncode());
						appVersion.setMessagecode(result.getMessagecode());
						appVersion.setApkurl(result.getApkurl());
						appVersion.setDesc(result.getDesc());
						if(result.getFunctions() != null) {
							for(Appfunction func : result.getFunctions()) {
								mRealm.copyToRealmOrUpdate(func);
							}
						}
						if(result.getColumns() != null) {
							for(Appcolumn column : result.getColumns()) {
								mRealm.copyToRealmOrUpdate(column);
							}
						}
						if(result.getMessages() != null) {
							for(Appmessage message : result.getMessages()) {
								mRealm.copyToRealmOrUpdate(message);
							}
						}
						if(result.getParams() != null) {
							for(Appparam param : result.getParams()) {
								mRealm.copyToRealmOrUpdate(param);
							}
						}
						mRealm.commitTransaction();
					}
				}
				// Success is reported even when the data is null or there is no Realm, in which
				// case nothing was stored.
				if(mSuccessListener != null) {
					mSuccessListener.onSuccess(true);
				}
			} else {
				if(mSuccessListener != null) {
					mSuccessListener.onSuccess(false);
				}
			}
		}
	};

	/**
	 * Network and parse failures report false just like a nonzero retcode.
	 */
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtil.e("@", error.getMessage(), error);
			if(mSuccessListener != null) {
				mSuccessListener.onSuccess(false);
			}
		}
	};

	public void canncelCheck() {
		RequestManager.getInstance(mContext).cancelAll("CONFIG");
	}

	/**
	 * The result depends only on stored rows: the row with the highest versioncode, or null when
	 * the table is empty or that maximum is 0 or less.
	 */
	public AppVersion getVersion(int versioncode) {

		AppVersion appVersion = null;
		Number maxversioncode = mRealm.where(AppVersion.class).max("versioncode");
		if(maxversioncode != null){
			int result = maxversioncode.intValue();
			if(result > 0) {
				appVersion = mRealm.where(AppVersion.class).equalTo("versioncode", result).findFirst();
			}
		}
		return appVersion;
	}

	/**
	 * True only when a function with this title exists and its value is exactly 1; a missing row
	 * or any other value gives false.
	 */
	public boolean getFunction(String key) {
		Appfunction func = mRealm.where(Appfunction.class).equalTo("title", key).findFirst();
		if(func == null)
			return false;
		else {
			return func.getValue() == 1 ? true : false;
		}
	}

	public boolean getShowAd(String key) {
		Appfunction func = mRealm.where(Appfunction.class).equalTo("title", key).findFirst();
		if(func == null)
			return false;
		else {
			return func.getValue() == 1 ? true : false;
		}
	}

	public List<Appfunction> getFunctions() {
		return mRealm.where(Appfunction.class).findAll();
	}

	public Appcolumn getColumn(String title) {
		// Returns null when no column has this title.
		Appcolumn column = mRealm.where(Appcolumn.class).equalTo("title", title).findFirst();
		if(column == null)
			column = null;
		return column;
	}

	public Appcolumn getColumnByCid(String cid) {
		Appcolumn column = mRealm.where(Appcolumn.class).equalTo("cid", cid).findFirst();
		if(column == null)
			column = null;
		return column;
	}

	public List<Appcolumn> getColumns() {
		// Sorted ascending by tsort.
		return mRealm.where(Appcolumn.class).findAllSorted("tsort");
	}

	public String getMessage(String title) {
		Appmessage messsage = mRealm.where(Appmessage.class).equalTo("title", title).findFirst();
		if(messsage == null)
			return null;
		return messsage.getValue();
	}

	public List<Appmessage> getMessages() {
		return mRealm.where(Appmessage.class).findAll();
	}

	public String getParam(String title) {
		Appparam param = mRealm.where(Appparam.class).equalTo("title", title).findFirst();
		if(param == null)
			return null;
		return param.getValue();
	}
	public List<Appparam> getParams() {
		return mRealm.where(Appparam.class).findAll();
	}

	/**
	 * Called with true after a response with retcode 0, and with false on any other retcode or on
	 * a request error.
	 */
	public interface ConfigListener {
		void onSuccess(boolean bSuccess);
	}

	/**
	 * <p>Title: updateDialog</p>
	 */
	protected void updateDialog(){
		// Fetched here because both startDownload and queryStatus, reached only from this dialog,
		// use it.
		mDownloadManager = (DownloadManager) mContext.getSystemService(android.app.Service.DOWNLOAD_SERVICE);
		UpdateDialog.Builder builder = new UpdateDialog.Builder(
				mContext);
		if(mUpdateDesc != null) {
			builder.setMessage("有新版可供升级,是否升级？\n\n" + mUpdateDesc);
		} else {
			builder.setMessage("有新版可供升级,是否升级？");
		}
		builder.setTitle("更新提示");
		builder.setPositiveButton("立即升级", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					// A new download starts when no name is stored or the stored name differs from
					// the URL's last path segment. Stored "app-15.apk" with a URL ending in
					// /app-15.apk instead goes to queryStatus.
					apkName = SettingUtils.getSettingsString(mContext,"apkdownloadName");
					if (StringUtils.isEmpty(apkName) || !apkName.equals(Uri.parse(mUpdateApkUrl).getLastPathSegment())) {
						startDownload(mUpdateApkUrl);
					}else {
						//查询当前状态
						LogUtil.e("queryStatus","queryStatus");
						queryStatus();
					}
				}catch (Exception e){
					// Any failure is only printed; the dialog is still dismissed.
					e.printStackTrace();
				}
				dialog.dismiss();
			}

		});

		builder.setNegativeButton("稍后再去", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void startDownload(String downloadUrl) throws Exception {
		Uri downloadUri = Uri.parse(downloadUrl);
		// The name is saved first, and the destination below reads it back from settings, so the
		// saved file and the stored name match.
		String downloadName = Uri.parse(downloadUrl).getLastPathSegment();
		SettingUtils.saveSettings(mContext,"apkdownloadName",downloadName);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		//设置现实UI
		request.setTitle("宝宝学前班");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		}
		request.setDescription("正在下载中");
		//设置下载类型
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);//	设置仅WIFI
		request.setAllowedOverRoaming(false);	//	不允许漫游
		//设置本地保存文件
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,SettingUtils.getSettingsString(mContext, "apkdownloadName"));
		// 把任务入队
		//在enqueue方法后 会返回一个long类型的downloadId
		mDownloadId = mDownloadManager.enqueue(request);
		//把downloadId存起来 ，方便之后用其查询下载状态 进度等
		SettingUtils.saveSettings(mContext,"apkdownloadId", mDownloadId);
	}

	private void queryStatus() throws Exception {
		//在DownloadManager里面有一个内部类 叫DownloadManager.Query，其作用是定义一个查询 然后返回一个Cursor
		DownloadManager.Query query = new DownloadManager.Query();
		//设置过滤条件为ID
		//id为DownloadManager.enquene()方法的返回值
		mDownloadId = SettingUtils.getSettingsLong(mContext,"apkdownloadId");
		query.setFilterById(mDownloadId);
		Cursor cursor = mDownloadManager.query(query);
		LogUtil.e("queryStatus","this method");
		// No row for the id means the download is gone, so it is removed and queued again; a row
		// with a status other than successful or failed, such as running or paused, leaves it
		// alone.
		if (cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					//成功
					LogUtil.e("DownloadManager","STATUS_SUCCESSFUL");
					// The path uses apkName, which the dialog click set to the same stored name as
					// the download.
					String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + apkName;
					if (FileUtil.isFileExist(path)) {
						installNormal(mContext,path);
					}else {
						// Finished but with the file gone, so the record is dropped and the APK
						// fetched again.
						mDownloadManager.remove(mDownloadId);
						startDownload(mUpdateApkUrl);
					}
					break;
				case DownloadManager.STATUS_FAILED:
					mDownloadManager.remove(mDownloadId);
					startDownload(mUpdateApkUrl);
					break;
			}
		} else {
			mDownloadManager.remove(mDownloadId);
			startDownload(mUpdateApkUrl);
		}
	}

	public boolean installNormal(Context context, String filePath) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		File file=new File(filePath);
		// A missing, non-regular or empty file is rejected before the signature check.
		if(file == null || !file.exists() || !file.isFile() || file.length() <= 0 ) {
			return false;
		}
		// The installer is launched only for an APK signed the same way as the running app.
		if(!hasSameSignatures(context, filePath)) {
			return false;
		}
		// NEW_TASK is added because the context is not required to be an Activity.
		i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		return true;
	}

	private static boolean hasSameSignatures(Context context, String filePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
		// An archive that cannot be parsed or carries no signatures never matches.
		if(archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo ownInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if(ownInfo.signatures == null || ownInfo.signatures.length == 0) {
				return false;
			}
			// Compared as sets, so order and duplicates do not matter: the same single certificate
			// on both sides gives true.
			return new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
