/*
 * Adapts the platform MediaController to IMediaController. showOnce makes the given view visible
 * and then shows the controller.
 */
package com.nornezo.widget.media;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/**
 * The platform MediaController behind the IMediaController contract.
 */
public class AndroidMediaController extends MediaController implements IMediaController {

    public AndroidMediaController(Context context, boolean useFastForward) {
        // useFastForward decides whether the platform controller shows fast-forward and rewind
        // buttons.
        super(context, useFastForward);
    }

    @Override
    public void showOnce(View view) {
        view.setVisibility(View.VISIBLE);
        show();
    }
}
