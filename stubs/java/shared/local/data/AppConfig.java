// Stand-in for the device-data AppConfig: takes the app id and keys given at start-up; no service is reached.
package shared.local.data;

import android.content.Context;

public class AppConfig {
    private static AppConfig sInstance;

    private AppConfig() {
    }

    public static synchronized AppConfig instance(Context context, String appId, String key1, String key2) {
        if (sInstance == null) {
            sInstance = new AppConfig();
        }
        return sInstance;
    }
}
