package optional.download;

import android.content.Context;

/** What a download monitor event is told about the app and the SDK. */
public interface DownloadEnvInfoSource {
    long getAppVersionCode();

    String getDeviceId();

    String getAppId();

    String getSdkName();

    Context getContext();

    String getAppVersionName();

    String getPackageName();

    String[] getDomains();
}
