/*
 * Lists every stored download whose process column is not "下载已完成" and keeps those rows current
 * from file-downloader status callbacks. Rows come from the database through DbUtils. getView
 * binds each row from its stored process text and the downloader's file info, and caches the row
 * view by position in mConvertViews. The downloading and network-denied failure callbacks find the
 * row whose path equals the file's temp path and write into that cached view directly; when no
 * cached view is found they reload the whole list through updateShow. Most other callbacks reload
 * only while DownloadService.isCompleted is true. Edit mode and the checkbox selection map are set
 * from outside.
 */
package com.nornezo.adapters;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nornezo.R;
import com.nornezo.activitys.DownloadActivity;
import com.nornezo.common.utils.DataBaseHelper;
import com.nornezo.common.utils.NotifyUtil;
import com.nornezo.models.item.DownloadStoreDO;
import com.nornezo.services.DownloadService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;
import org.wlf.filedownloader.util.FileUtil;

/**
 * 下载中适配器
 * 
 */
public class DownloadingAdapter extends BaseAdapter implements
		OnRetryableFileDownloadStatusListener {

	private static final String TAG = "DownloadingAdapter";
	private List<DownloadStoreDO> mList;
	/**
	 * Row views keyed by the list position they show, so status callbacks can reach a visible row
	 * without a full rebind. It is cleared on every reload, because positions change when the list
	 * is queried again.
	 */
	private Map<Integer, View> mConvertViews = new LinkedHashMap<Integer, View>();
	/**
	 * Checkbox state keyed by list position, owned and filled by the caller; a position with no
	 * entry binds as unchecked.
	 */
	private LinkedHashMap<Integer, Boolean> isSelected = null;

	private Context mContext;
	private Fragment mFragment;

	private DbUtils dbUtils;
	/**
	 * When true, each row shows its delete checkbox. This takes effect on the next bind, because
	 * the setter does not call notifyDataSetChanged.
	 */
	private boolean isEdit;

	private NotifyUtil mNotifyUtil;

	/**
	 * The list passed in is cleared by initDownloadFileInfos and replaced by a fresh query, so the
	 * caller's list ends up empty and is not the list this adapter shows.
	 */
	@SuppressWarnings("deprecation")
	public DownloadingAdapter(Context mContext, List<DownloadStoreDO> list,
			Fragment mFragment) {
		super();
		this.dbUtils = DataBaseHelper.getInstance(mContext);
		this.mNotifyUtil = new NotifyUtil(mContext, 1);
		this.mFragment = mFragment;
		this.mContext = mContext;
		this.mList = list;
		initDownloadFileInfos();
	}

	public void setSelected(LinkedHashMap<Integer, Boolean> isSelected) {
		this.isSelected = isSelected;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	/**
	 * Clears the current list, then queries all DownloadStoreDO rows whose process is not "下载已完成".
	 * If the query throws, the cleared list stays in place and getCount reports zero. The view
	 * cache is dropped in every case, because cached positions no longer match the new list.
	 */
	public void initDownloadFileInfos() {
		try {
			if (mList != null) {
				mList.clear();
			}
			mList = dbUtils.findAll(Selector.from(DownloadStoreDO.class).where(
					"process", "<>", "下载已完成"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		mConvertViews.clear();
	}

	/**
	 * Reloads from the database and then redraws. Every callback that cannot update a row in place
	 * falls back to this.
	 */
	public void updateShow() {
		initDownloadFileInfos();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem has no such check, so it must only be called for
		// positions below this count.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		public LinearLayout mLayout;
		public TextView delete;
		public SimpleDraweeView img;
		public TextView title;
		public TextView process;
		public TextView rate;
		public ImageView pause;
		public CheckBox delCk;
		public ImageView state;

	}

	/**
	 * Binds a row in three steps. Static fields and the checkbox come first. Then the progress
	 * text is built from the stored process value, and the downloader's live info adds a
	 * percentage or error text. Last, a missing-file check can override everything: it persists
	 * the new state and posts a notification.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;
		final DownloadStoreDO downloadStoreDO = (DownloadStoreDO) getItem(position);
		String downloadUrl = downloadStoreDO.path;
		DownloadFileInfo downloadFileInfo = null;
		// The stored path is the downloader's temp path. An empty path gets no file info, so the
		// row is never cached and callbacks cannot update it in place.
		if (!downloadUrl.equals("")) {
			downloadFileInfo = FileDownloader
					.getDownloadFileByTempPath(downloadUrl);
		}
		ViewHolder viewHolder = null;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_download_still, null);
			viewHolder = new ViewHolder();
			viewHolder.mLayout = (LinearLayout) view
					.findViewById(R.id.item_download_layout);
			viewHolder.img = (SimpleDraweeView) view
					.findViewById(R.id.local_more_item_pic);
			viewHolder.state = (ImageView) view
					.findViewById(R.id.local_more_item_state);
			viewHolder.pause = (ImageView) view
					.findViewById(R.id.local_more_item_pause);
			viewHolder.rate = (TextView) view.findViewById(R.id.local_more_rate);
			viewHolder.title = (TextView) view
					.findViewById(R.id.local_more_item_title);
			viewHolder.process = (TextView) view
					.findViewById(R.id.local_more_download_progress);
			viewHolder.delCk = (CheckBox) view
					.findViewById(R.id.local_more_item_check);

			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		// A recycled view no longer shows the position it was stored for, so that entry is dropped
		// and the view is stored under the position it shows now.
		mConvertViews.values().remove(view);
		if (!downloadUrl.equals("")) {
			mConvertViews.put(position, view);
		}

		viewHolder.title.setText(downloadStoreDO.name);
		// The default logo is set as the background, so it still shows when the image URI is null
		// or has not loaded yet.
		viewHolder.img.setBackgroundResource(R.drawable.default_logo_small);
		if(downloadStoreDO.pic != null && !downloadStoreDO.pic.equals(""))
			viewHolder.img.setImageURI(Uri.parse(downloadStoreDO.pic));
		else
			viewHolder.img.setImageURI((Uri) null);
		if (isEdit) {
			viewHolder.delCk.setVisibility(View.VISIBLE);
		} else {
			viewHolder.delCk.setVisibility(View.GONE);
		}
		// 根据isSelected来设置checkbox的选中状况
		if (isSelected != null && isSelected.get(position) != null) {
			viewHolder.delCk.setChecked(isSelected.get(position));
		} else {
			viewHolder.delCk.setChecked(false);
		}
		String lProgress = downloadStoreDO.process;

		// Each branch starts from the stored process text. For example, "暂停中" with 25% downloaded
		// becomes "暂停中,已完成25.0%". Any process value outside these four keeps its text unchanged
		// and keeps the icon and rate visibility of the recycled view.
		if (downloadStoreDO.process.equals("等待下载")) {
			viewHolder.rate.setVisibility(View.GONE);
			viewHolder.pause.setImageResource(R.mipmap.ic_download_loading);
		} else if (downloadStoreDO.process.equals("暂停中")) {
			viewHolder.rate.setVisibility(View.GONE);
			viewHolder.pause.setImageResource(R.mipmap.ic_download_pause);
			if (downloadFileInfo != null) {
				lProgress += ",已完成" + getProgressText(downloadFileInfo);
			} else {
				lProgress += ",已完成0%";
			}
		} else if (downloadStoreDO.process.equals("正在下载")) {
			viewHolder.rate.setVisibility(View.VISIBLE);
			viewHolder.pause.setImageResource(R.mipmap.ic_download_ing);
			if (downloadFileInfo != null) {
				// When the status code is 7, the stored text is replaced by the network-timeout
				// and check-network strings, and the fault icon is shown.
				if (downloadFileInfo.getStatus() == 7) {
					lProgress = mContext.getString(R.string.main__network_timeout)+","+mContext.getString(R.string.main__check_network);
					viewHolder.rate.setVisibility(View.GONE);
					viewHolder.pause.setImageResource(R.mipmap.ic_download_fault);
				} else {
					lProgress += ",已完成" + getProgressText(downloadFileInfo);
				}
			} else {
				Log.e(TAG, "downloadFileInfo is null");
				lProgress += ",已完成0%";
			}
		} else if (downloadStoreDO.process.equals("文件不存在")) {
			viewHolder.rate.setVisibility(View.GONE);
			viewHolder.pause.setImageResource(R.mipmap.ic_download_fault);
			lProgress += ",请点击删除";
		}
		// Runs after the branches above, so it overrides their text. It fires only when some bytes
		// were downloaded but neither the temp file nor the final file is on disk. A row with no
		// downloaded bytes is never marked as missing.
		if (downloadFileInfo != null
				&& !FileUtil.isFileExist(downloadFileInfo.getTempFilePath())
				&& !FileUtil.isFileExist(downloadFileInfo.getFilePath())
				&& downloadFileInfo.getDownloadedSizeLong() > 0) {
			lProgress = "文件不存在，点击删除";
			downloadStoreDO.process = "文件不存在";
			try {
				dbUtils.saveOrUpdate(downloadStoreDO);
			} catch (DbException e) {
				e.printStackTrace();
			}

			// 通知栏提示
			viewHolder.pause.setImageResource(R.mipmap.ic_download_fault);
			// The notification opens DownloadActivity with extra id 2. FLAG_ACTIVITY_SINGLE_TOP
			// reuses that activity when it is already on top.
			Intent intent = new Intent(mContext, DownloadActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle bundle = new Bundle();
			bundle.putInt("id", 2);
			intent.putExtras(bundle);
			// Request code 1 with FLAG_UPDATE_CURRENT means each new notification's PendingIntent
			// replaces the extras of the one before it instead of creating a separate intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotifyUtil.notify_normal_singline(pendingIntent,
					R.drawable.ic_launcher, "您有一条新通知",
					downloadStoreDO.name, "文件不存在", false, false, false);
		}
		viewHolder.process.setText(lProgress);

		return view;
	}

	@Override
	public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo,
			int retryTimes) {
		// The retrying, waiting and prepared callbacks reload only while
		// DownloadService.isCompleted is true; otherwise they leave the list untouched.
		if (DownloadService.isCompleted) {
			Log.e(TAG, "onFileDownloadStatusRetrying");
			updateShow();
		}
	}

	@Override
	public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
		if (DownloadService.isCompleted) {
			updateShow();
		}
	}

	@Override
	public void onFileDownloadStatusPreparing(
			DownloadFileInfo downloadFileInfo) {
	}

	@Override
	public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
		if (DownloadService.isCompleted) {
			updateShow();
		}
	}

	@Override
	public void onFileDownloadStatusDownloading(
			DownloadFileInfo downloadFileInfo, float downloadSpeed,
			long remainingTime) {
		// Position stays -1 when no row's path matches the temp path, so no row is written and the
		// list is reloaded. With duplicate paths, the last match wins.
		int position = -1;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).path.equals(downloadFileInfo.getTempFilePath())) {
				position = i;
			}
		}

		// The downloading callback does not check DownloadService.isCompleted, so it always either
		// updates a cached row or reloads the list.
		View cacheConvertView = mConvertViews.get(position);
		if (cacheConvertView != null) {
			TextView process = (TextView) cacheConvertView
					.findViewById(R.id.local_more_download_progress);
			process.setText(mContext.getString(R.string.main__downloading)
					+ ",已完成" + getProgressText(downloadFileInfo));
			ImageView pause = (ImageView) cacheConvertView
					.findViewById(R.id.local_more_item_pause);
			pause.setImageResource(R.mipmap.ic_download_ing);
			TextView rate = (TextView) cacheConvertView
					.findViewById(R.id.local_more_rate);
			rate.setVisibility(View.VISIBLE);
			// Speeds above 1000 are divided by 1000 and shown with the Mb/s suffix, rounded to two
			// decimals. For example, 1536 becomes 1.536, Math.round(153.6) gives 154, and the rate
			// reads "1.54Mb/s". A speed of 512.3 reads "512.3Kb/s".
			if (downloadSpeed > 1000) {
				downloadSpeed /= 1000;
				float sp = (float) (Math.round(downloadSpeed * 100)) / 100;
				rate.setText(sp + "Mb/s");
			} else {
				float sp = (float) (Math.round(downloadSpeed * 100)) / 100;
				rate.setText(sp + "Kb/s");
			}
			notifyDataSetChanged();
		} else {
			// No cached view exists for the position, so the whole list is reloaded.
			updateShow();
		}
	}

	@Override
	public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
	}

	@Override
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		// Completion does not reload this adapter directly. It calls the owning fragment's
		// onResume, and only while DownloadService.isCompleted is true.
		if (DownloadService.isCompleted) {
			mFragment.onResume();
		}
	}

	@Override
	public void onFileDownloadStatusFailed(String url,
			DownloadFileInfo downloadFileInfo,
			OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason) {
		// Only network-denied failures touch a row in place. Other failures just reload while
		// isCompleted is true. The path search runs only when isCompleted is true; otherwise, or
		// when no row matches, the list is reloaded instead.
		if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failReason
				.getType())) {
			int position = -1;
			if (DownloadService.isCompleted) {
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).path.equals(downloadFileInfo
							.getTempFilePath())) {
						position = i;
					}
				}
			}

			View cacheConvertView = mConvertViews.get(position);
			if (cacheConvertView != null) {
				TextView process = (TextView) cacheConvertView
						.findViewById(R.id.local_more_download_progress);
				process.setText(mContext.getString(R.string.main__network_timeout)+","+mContext.getString(R.string.main__check_network));
				ImageView pause = (ImageView) cacheConvertView
						.findViewById(R.id.local_more_item_pause);
				pause.setImageResource(R.mipmap.ic_download_fault);
				TextView rate = (TextView) cacheConvertView
						.findViewById(R.id.local_more_rate);
				rate.setVisibility(View.GONE);
				notifyDataSetChanged();
			} else {
				updateShow();
			}
		} else {
			if (DownloadService.isCompleted) {
				updateShow();
			}
		}
	}

	/**
	 * Both sizes are divided by the same 1024*1024, so the ratio equals downloaded bytes over
	 * total bytes. The result is then rounded to two decimals. For example, 1 MB of 3 MB gives
	 * 33.333…; Math.round(3333.33) is 3333, and 3333/100f returns "33.33%".
	 */
	public String getProgressText(DownloadFileInfo downloadFileInfo) {
		// 已下载大小MB为单位
		double downloadSize = downloadFileInfo.getDownloadedSizeLong() / 1024f
				/ 1024;
		// 总大小MB为单位
		double fileSize = downloadFileInfo.getFileSizeLong() / 1024f / 1024;

		// 下载百分比
		double progress = downloadSize / fileSize * 100;
		return Math.round(progress * 100) / 100f + "%";
	}

}
