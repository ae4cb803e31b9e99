/*
 * Shows one download's progress, pause and completion as a notification posted through the
 * download service's startForeground. One NotificationCompat.Builder, made in the constructor, is
 * reused by all three methods, so settings from an earlier call stay in later builds unless
 * overwritten. Every post uses the same id, so each call replaces the previous notification
 * instead of adding one. Start and pause put a custom RemoteViews layout on the built
 * notification, while completion keeps the builder's standard layout.
 */
package com.nornezo.common.components;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.nornezo.R;
import com.nornezo.common.utils.DisplayUtil;
import com.nornezo.services.DownloadService;

import org.wlf.filedownloader.DownloadFileInfo;

/**
 * 下载状态栏提示
 * 
 */

public class DownloadNotification {

	/**
	 * Fixed id shared by all three posts; reusing it is what makes each new state replace the old
	 * one.
	 */
	public static final int mNotice_id = 987654320;

	private DownloadService mService;

	private Context mContext;

	private String title;// 通知标题

	private Notification notification;// 通知

	private RemoteViews contentView;

	private NotificationCompat.Builder builder;

	public DownloadNotification(Context context, DownloadService service,
			String title) {
		this.title = title;
		this.mService = service;
		this.mContext = context;
		builder = new NotificationCompat.Builder(mContext);

	}

	// 开始通知
	public void startNotification(DownloadFileInfo downloadFileInfo) {
		// Sizes are converted from bytes to KB before the cast, so a file over 2 GB still fits an
		// int. For example, 3145728 bytes gives 3072 KB.
		int total = (int) (downloadFileInfo.getFileSizeLong() / 1024);
		int count = (int) (downloadFileInfo.getDownloadedSizeLong() / 1024);
		// Division by 1024.0 keeps the fraction unrounded: 1500 KB gives "1.46484375M" and 3072 KB
		// gives "3.0M".
		String cal_total = total / 1024.0 + "M";
		String cal_count = count / 1024.0 + "M";

		// Both progress values are in KB, so the bar's ratio matches the byte ratio; the launcher
		// drawable is turned into a bitmap for the large icon.
		notification = builder
				.setContentTitle(title)
				.setLargeIcon(
						DisplayUtil.drawable2Bitmap(ContextCompat.getDrawable(
								mContext, R.mipmap.ic_launcher)))
				.setContentText(cal_count + "/" + cal_total)
				.setProgress(total, count, false).build();
		// 自定义界面
		contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.single_download_notification);
		contentView.setImageViewResource(R.id.progress_download_image,
				R.mipmap.ic_launcher);
		contentView.setTextViewText(R.id.progress_title_text, title);
		contentView.setTextViewText(R.id.progress_percentage, cal_count + "/"
				+ cal_total);
		contentView.setProgressBar(R.id.download_progressbar_in_service, total,
				count, false);
		// Setting contentView after build makes the custom layout replace the standard one built
		// from the title and text.
		notification.contentView = contentView;
		// 以前台服务方式显示通知
		mService.startForeground(mNotice_id, notification);
	}

	// 暂停通知
	public void pauseNotification(DownloadFileInfo downloadFileInfo) {
		int total = (int) (downloadFileInfo.getFileSizeLong() / 1024);
		int count = (int) (downloadFileInfo.getDownloadedSizeLong() / 1024);
		// Integer division here truncates, unlike startNotification: 1500 KB gives "1M", and
		// anything under 1024 KB gives "0M".
		String cal_total = total / 1024 + "M";
		String cal_count = count / 1024 + "M";

		// There is no setProgress or setLargeIcon call, so the bar and icon from an earlier
		// startNotification on the shared builder stay in this build.
		notification = builder.setContentTitle(title)
				.setContentText("下载暂停" + cal_count).build();
		// 自定义界面
		contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.single_pause_notification);
		contentView.setImageViewResource(R.id.progress_pause_image,
				R.mipmap.ic_launcher);
		contentView.setTextViewText(R.id.progress_title_text, title);
		contentView.setTextViewText(R.id.progress_percentage, cal_count + "/"
				+ cal_total);
		contentView.setTextViewText(R.id.wait_text, "下载暂停");
		notification.contentView = contentView;
		// 以前台服务方式显示通知
		mService.startForeground(mNotice_id, notification);
	}

	// 下载完成通知
	public void completeNotification(DownloadFileInfo downloadFileInfo) {

		// Only the total size is read; the downloaded size is not shown once complete.
		int total = (int) (downloadFileInfo.getFileSizeLong() / 1024);

		String cal_total = total / 1024 + "M";

		// Auto-cancel lets a tap remove the finished notification. It is still posted through
		// startForeground under the same id. The progress bar set by startNotification is removed.
		notification = builder
				.setContentTitle(title)
				.setContentText("下载完成" + cal_total)
				.setProgress(0, 0, false)
				.setLargeIcon(
						DisplayUtil.drawable2Bitmap(ContextCompat.getDrawable(
								mContext, R.mipmap.ic_launcher))).setAutoCancel(true)
				.build();

		// 以前台服务方式显示通知
		mService.startForeground(mNotice_id, notification);
	}
}
