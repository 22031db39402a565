// Stand-in for the settings manager (news_common settings_manager_v2), not the real one.
package g.wrapper.news_common.settings_manager_v2;

/** Performs the settings request. */
public interface j {
    k a();
}
