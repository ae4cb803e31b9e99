/*
 * Callbacks for player-control actions. Most take no data; others carry a flag, a command string,
 * a float seek progress, a focus string or the selected PlayUrlInfo.
 */
package com.nornezo.interfaces;

import com.nornezo.models.datas.PlayUrlInfo;

public interface OnPlayerControllListener {
	public void onBack();
	public void onPlay();
	public void onFav();
	public void onLock();
	public void onDownload(boolean isShow);
	public void onFullScreen(boolean isFull);
	public void onPlayerStting(String cmd);
	public void onPlayNext(boolean isShow);
	public void onSeekTo(float progress);
	public void onClickEvent(String focus);
	public void onCloseVideoView(boolean close);
	public void onChangeBitrate(PlayUrlInfo urlInfo);
}
