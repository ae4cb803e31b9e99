/*
 * Declares the controls a media controller overlay offers: showing it with or without a timeout,
 * hiding it, anchoring, enabling, and binding an Android MediaPlayerControl.
 */
package com.nornezo.widget.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {

    void show();

    void setEnabled(boolean enabled);

    void setAnchorView(View view);

    void show(int timeout);

    void hide();

    boolean isShowing();

    void showOnce(View view);

    void setMediaPlayer(MediaController.MediaPlayerControl player);
}
