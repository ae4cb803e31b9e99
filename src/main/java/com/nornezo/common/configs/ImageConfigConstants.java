/*
 * Builds the Fresco pipeline config for the given context, with downsampling of decoded images
 * turned on.
 */
package com.nornezo.common.configs;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class ImageConfigConstants {

    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        return ImagePipelineConfig.newBuilder(context)
                .setDownsampleEnabled(true)
                .build();
    }
}
