/*
 * Starts the system image picker, then decodes a reduced bitmap of the chosen image.
 * takePhotoFromAlbum launches the picker with REQUEST_ALBUM, and onActivityResult carries on only
 * for that code, an OK result and a non-null data uri. decodeThumb reads the image twice through
 * decode: first for its size only, then for its pixels at the chosen sample size.
 */
package com.nornezo.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.nornezo.models.item.ThumbBean;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks an image from the album and hands its uri and a thumbnail to doGetThumb.
 */
public class TakePhotoActivity extends AppCompatActivity {
    /**
     * Ties the picker's result back to this request in onActivityResult.
     */
    private static final int REQUEST_ALBUM = 1001;
    /**
     * Lower limit in pixels: the sample size doubles only while both sides would stay at least
     * this large.
     */
    private static final int THUMB_SIZE = 300;

    public void takePhotoFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * Called with the picked image; does nothing here.
     */
    public void doGetThumb(ThumbBean thumBean) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Bitmap bitmap = decodeThumb(uri);
            // A failed decode gives null, and then doGetThumb is not called.
            if (bitmap != null) {
                doGetThumb(new ThumbBean(uri, bitmap));
            }
        }
    }

    private Bitmap decodeThumb(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight, which the loop below uses.
        options.inJustDecodeBounds = true;
        decode(uri, options);
        int sample = 1;
        // Example: a 4000x3000 image gives sample 2, then 4, then 8; at the next check 4000/16 =
        // 250 is below 300, so the result is about 500x375.
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        // Must be reset, or the second pass would also read only the bounds and return no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(uri, options);
    }

    /**
     * Opens a new stream on each call and closes it in finally, so each pass reads from the start;
     * an IOException is printed and gives null.
     */
    private Bitmap decode(Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
