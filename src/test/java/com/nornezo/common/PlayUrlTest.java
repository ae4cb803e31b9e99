package com.nornezo.common;

import android.content.Context;

import com.nornezo.common.utils.Tools;
import com.nornezo.hdnews.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * The play URL: the detail's play URL with the category, the video id and the safe key that the
 * application fetched at start, then the src parameter.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayUrlTest extends StandIn {

    @Test
    public void playUrlCarriesIdsKeyAndSrc() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String[] url = new String[1];
        assertTrue(StandIn.waitFor(() -> !(url[0] = Tools.getPlayUrl(context, "http://vod.example/media/1001.mp4?bitrate=hd",
                false, "小熊学拼音", "600", "1001", false)).contains("&key=&"), 20000));
        assertTrue(url[0], url[0].matches("http://vod\\.example/media/1001\\.mp4\\?bitrate=hd&cid=600&aid=&vid=1001"
                + "&extra=play&key=[0-9a-f]{16}&src=600" + AppConstants.appId));
    }
}
