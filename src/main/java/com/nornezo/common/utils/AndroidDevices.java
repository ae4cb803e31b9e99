/*
 * Shows free and total space for the saved download path in a text view, and sizes a bar view to
 * the free-space fraction of the screen width.
 */
package com.nornezo.common.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;

public class AndroidDevices {
    public final static String TAG = "AndroidDevices";
    /**
     * Read once when the class loads.
     */
    public final static String EXTERNAL_PUBLIC_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
    public static void showSpaceFree(TextView counttext,ImageView diskavi,Context mContext){
        String defaultPath= SharedPreferencesUtils.getInstance(mContext).get("DOWNLOAD_PATH");
        File sdFile = new File(defaultPath);
        long freeSpace = sdFile.getFreeSpace();
        long storeSize = StorageUtil.getStoreSize(sdFile);

        String sizefree=StorageUtil.readableFileSize(freeSpace);
        String sizetotal=StorageUtil.readableFileSize(storeSize);

        double ratio = 0.0F;
        BigDecimal free=new BigDecimal(Double.toString(freeSpace));
        BigDecimal total=new BigDecimal(Double.toString(storeSize));
        try {
            // Free over total, kept to three decimals; for example, 2 GB free of 8 GB gives 0.250,
            // so on a 1080-pixel screen the bar is 270 pixels wide. A zero total makes the
            // division throw, and the ratio falls back to 0.5.
            ratio =(free.divide(total, 3,BigDecimal.ROUND_HALF_DOWN)).doubleValue();
        }catch (Exception e){
            ratio=0.5;
        }
        int width = (int)(DisplayUtil.screen_width*ratio);
        // Width is kept at least 1 pixel, so the bar never collapses to zero.
        if(width<=0){
            width=1;
        }
        diskavi.getLayoutParams().width=width;
        counttext.setText("剩余空间 "+sizefree+" / "+"总空间 "+sizetotal);
    }
}
