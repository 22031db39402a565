// Stand-in for the settings manager (news_common settings_manager_v2), not the real one.
package g.wrapper.news_common.settings_manager_v2;

import android.content.Context;

/** The manager's configuration: the context and the request. */
public class c {
    final Context context;
    final j request;

    private c(Context context, j request) {
        this.context = context;
        this.request = request;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private j request;

        public Builder a(Context context) {
            this.context = context;
            return this;
        }

        public Builder a(j request) {
            this.request = request;
            return this;
        }

        public c a() {
            return new c(context, request);
        }
    }
}
