/*
 * Pairs a photo Uri with its bitmap. Both are set only in the constructor and have no setters.
 */
package com.nornezo.models.item;

import android.graphics.Bitmap;
import android.net.Uri;

public class ThumbBean {
    private Uri mPhotoUri;
    private Bitmap bitmap;

    public ThumbBean(Uri mPhotoUri, Bitmap bitmap) {
        this.mPhotoUri = mPhotoUri;
        this.bitmap = bitmap;
    }

    public Uri getmPhotoUri() {
        return mPhotoUri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
