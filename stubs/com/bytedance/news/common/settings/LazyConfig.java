// Stand-in for the settings manager (news_common settings_manager_v2), not the real one.
package com.bytedance.news.common.settings;

import g.wrapper.news_common.settings_manager_v2.c;

/** Builds the manager's configuration when the first fetch needs it. */
public interface LazyConfig {
    c create();
}
