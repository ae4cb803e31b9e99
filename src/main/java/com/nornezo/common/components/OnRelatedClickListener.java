package com.nornezo.common.components;

import com.nornezo.models.datas.AssetItem;

/**
 * Clicks from the detail views, passed up to the hosting screen.
 */
public interface OnRelatedClickListener {
    void onAdClick(boolean isToOtherPage);

    void onRelated(AssetItem item);

    void onEpisode(String videoId);

    void onVariety(String url, String videoId);

    void updateDownloadState();
}
