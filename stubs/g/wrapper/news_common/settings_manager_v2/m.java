// Stand-in for the settings manager (news_common settings_manager_v2), not the real one.
package g.wrapper.news_common.settings_manager_v2;

import org.json.JSONObject;

/** The settings of one reply: the app's and the user's. */
public class m {
    private final JSONObject appSettings;

    public m(JSONObject appSettings, JSONObject userSettings) {
        this.appSettings = appSettings;
    }

    public JSONObject a() {
        return appSettings;
    }
}
