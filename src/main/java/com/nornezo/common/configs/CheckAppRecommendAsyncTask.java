/*
 * An AsyncTask whose background step returns null, so onPostExecute only defers to the base class.
 * It also holds helpers that map a URL to a file in the public Downloads directory, named by the
 * URL's MD5 hash: a fresh .temp file for writing, and an .apk file that counts only when its
 * length matches.
 */
package com.nornezo.common.configs;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.nornezo.common.utils.MD5Helper;
import com.nornezo.common.utils.net.TANetWorkUtil;

import java.io.File;
import java.io.IOException;

public class CheckAppRecommendAsyncTask extends
		AsyncTask<Void, Void, String> {

	private long mDownloadId;
	private Context mContext;

	private boolean isInstalled = false;

	private String mDownloadUrl ;
	private DownloadManager mDownloadManager;
	TANetWorkUtil.netType netType;

	private File file;

	public CheckAppRecommendAsyncTask(Context context) {
		mContext = context;

		// The network type is read once, at construction, not when the task runs.
		netType = TANetWorkUtil.getAPNType(mContext);

	}

	@Override
	protected String doInBackground(Void... params) {
		return null;
	}

	public boolean isInstalled() {
		return isInstalled;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);
	}

	/**
	 * <p>Title: getFilePath</p>
	 * <p>Description: 获取下载存放文件</p>
	 * @return 新建的临时文件
	 */
	private static File getFilePath(String url){
		File rootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(!rootFile.exists() && !rootFile.isDirectory()){
			rootFile.mkdir();
		}
		String urlname = MD5Helper.MD5(url);

		// Both helpers name files from the same hash: a URL hashing to h gives h.temp here and
		// h.apk in hasFile.
		File tempFile = new File(rootFile, urlname+".temp");//	改名为.temp
		if(tempFile.exists()){
			// A leftover temp file is deleted so createNewFile starts empty; if creation fails the
			// error is only printed and the File is still returned.
			tempFile.delete();  //上次失败的临时文件删除
		}
		try {
			tempFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempFile;
	}

	/**
	 * <p>Title: hasFile</p>
	 * <p>Description: 判断是否存在、完整文件</p>
	 * @return	boolean true：存在  false:不存在
	 */
	private boolean hasFile(String url, long lenght){
		boolean bHas = false;
		File rootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(!rootFile.exists() && !rootFile.isDirectory()){
			rootFile.mkdir();
		}

		String urlname = MD5Helper.MD5(url);

		File tempFile = new File(rootFile, urlname+".apk");
		// Length is the only completeness test: an .apk that differs by even one byte counts as
		// absent, and file keeps its earlier value.
		if(tempFile != null && tempFile.exists() && tempFile.length() == lenght){
			bHas = true;
			file = tempFile;
		}
		return bHas;
	}
	public File getFile() {
		return file;
	}

}
