// Stand-in for the settings manager (news_common settings_manager_v2), not the real one.
package g.wrapper.news_common.settings_manager_v2;

/** Receives the fetched settings, or null when the fetch failed. */
public interface g_2 {
    void a(m settingsData);
}
