// Stand-in for the settings manager (news_common settings_manager_v2), not the real one.
package g.wrapper.news_common.settings_manager_v2;

import org.json.JSONObject;

/** A settings reply: a success, the settings, the vid info. */
public class k {
    public boolean a;
    public m b;
    public JSONObject c;
}
