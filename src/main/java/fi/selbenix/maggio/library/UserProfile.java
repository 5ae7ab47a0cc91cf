/*
 * Keeps the signed-in user's credentials, user preferences and the app configuration in one
 * SharedPreferences store, and answers configuration questions from it. The app configuration JSON
 * is read from preferences, parsed into a static AppConfig shared by all instances, and parsed
 * again whenever AppConfigUpdate reports a change, after which weakly held listeners are told.
 * Most getters fall back to null, false, zero or a basic default when no configuration is stored,
 * while the private colors and UI helpers throw instead. Writes go through one editor kept for the
 * instance's lifetime, mostly with apply. The external user id is also pushed to subscribers
 * through a static subject.
 */
package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.ParseUtils;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances come only from newInstance because the constructor is private, and each one registers
 * with AppConfigUpdate so it hears about configuration changes.
 */
public class UserProfile implements AppConfigUpdate.Listener {
    public final PublisherDataStore publisherDataStore;
    public final IssuesJsonAlertConfigurationStore issuesJsonAlertConfigurationStore;
    public final IssuesEtagStore issuesEtagStore;
    public final IssuesHashStore issuesHashStore;
    public static final String KEY_AUTHORIZATION = "fi.selbenix.maggio.library.UserProfile.AUTH";
    public static final String KEY_AUTH_TOKEN = "fi.selbenix.maggio.library.UserProfile.AUTH_TOKEN";
    public static final String KEY_USERNAME = "fi.selbenix.maggio.library.UserProfile.USERNAME";
    public static final String KEY_EXTERNAL_USER_ID = "fi.selbenix.maggio.library.UserProfile.externalUserId";
    /**
     * Emits an Optional on every set or clear of the external user id; subscribers only see
     * emissions made after they subscribe, so getExternalUserId gives the current value.
     */
    private static final PublishSubject<Optional<String>> externalUserIdSubject = PublishSubject.create();
    public static final String KEY_APP_CONFIG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I";
    public static final String KEY_APP_CONFIG_ETAG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG";
    private static final String KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES = "fi.selbenix.maggio.library.UserProfile.PUSH_NOTIFICATION_TOPIC_OVERRIDES";
    private static final String KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED = "fi.selbenix.maggio.library.UserProfile.USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED";
    private static final String KEY_NEWS_OFFLINE_DOWNLOAD_MODE = "fi.selbenix.maggio.library.UserProfile.NEWS_OFFLINE_DOWNLOAD_MODE";
    private static final String KEY_ZOOM_FACTOR = "fi.selbenix.maggio.library.UserProfile.ZOOM_FACTOR";
    /**
     * Prefix that setTokenAuthorization puts before the token, separated by one space.
     */
    public static final String MAGGIO_BEARER_KEY = "MaggioBearer";
    private static final String KEY_STORAGE_LOCATION = "fi.selbenix.maggio.library.UserProfile.STORAGE_LOCATION";
    private static final String KEY_IN_APP_PURCHASE_INFO = "fi.selbenix.maggio.library.UserProfile.inAppPurchaseInfo";
    private static final String KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER = "lastIssuesJsonAlertIdentifierKey";
    private static final String KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey";
    public static Observable<Optional<String>> externalUserIdObservable = externalUserIdSubject;
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    /**
     * Held weakly so registering here does not keep a listener alive; cleared entries are pruned
     * in onAppConfigUpdated.
     */
    private final List<WeakReference<AppConfigListener>> mAppConfigListeners = new ArrayList<WeakReference<AppConfigListener>>();
    private final Context mContext;
    /**
     * One editor for the instance's whole life: each setter stages its change on it and then calls
     * apply or commit, which writes whatever is staged at that moment.
     */
    private final SharedPreferences.Editor mEdit;
    /**
     * Static, so the parsed config is shared by every instance; it stays null until a stored JSON
     * parses successfully.
     */
    private static AppConfig mAppConfig;
    private final SharedPreferences mPrefs;

    @SuppressLint("CommitPrefEdits")
    private UserProfile(final SharedPreferences prefs, final Context context) {
        super();

        mPrefs = prefs;
        // The editor is created here and kept without committing, which is why the lint warning
        // about uncommitted edits is suppressed on the constructor.
        mEdit = mPrefs.edit();
        mContext = context;
        publisherDataStore = new PublisherDataStore(mPrefs);
        issuesJsonAlertConfigurationStore = new IssuesJsonAlertConfigurationStore(mPrefs);
        issuesEtagStore = new IssuesEtagStore(mPrefs);
        issuesHashStore = new IssuesHashStore(mPrefs);
        // Every new instance adds itself as a listener, so onAppConfigUpdated runs once per
        // instance created.
        mAppConfigUpdate.addUpdateListener(this);
    }

    /**
     * Throws IllegalStateException when either the config or its appUiConfiguration is missing, so
     * callers must know a config exists, as getUIConfiguration checks first.
     */
    private AppUiConfiguration getAppUIConfiguration() {
        AppUiConfiguration appUiConfig = null;
        final AppConfig appConfig = getAppConfig();
        if (appConfig != null) {
            appUiConfig = appConfig.appUiConfiguration;
        }
        if (appUiConfig == null) {
            throw new IllegalStateException("UI configuration unavailable");
        }
        return appUiConfig;
    }

    /**
     * Same throwing rule as getAppUIConfiguration, for the colors part; the raw colors are wrapped
     * together with the app's Resources.
     */
    private ColorConfiguration getColorsConfiguration() {
        final AppConfig appConfig = getAppConfig();
        if ((appConfig == null) || (appConfig.colorsConfiguration == null)) {
            throw new IllegalStateException("Colors configuration unavailable");
        }
        return new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);
    }

    /**
     * When the stored string is null or empty, mAppConfig is left as it was, so a previously
     * parsed config stays in use. When parsing fails, the config and its ETag are removed
     * together, so the stored tag never refers to a config that is no longer kept. On success,
     * AppConfigParser runs a second pass over the same JSON with the parsed object.
     */
    private void updateAppConfig() {
        final String str = mPrefs.getString(KEY_APP_CONFIG, null);
        if (str != null && str.length() > 0) {
            mAppConfig = ParseUtils.parseFromJSON(str, AppConfig.class);
            if (mAppConfig == null) {
                mPrefs.edit().remove(KEY_APP_CONFIG).remove(KEY_APP_CONFIG_ETAG).apply();
            } else {
                AppConfigParser appConfigParser = new AppConfigParser(mContext);
                appConfigParser.parse(str, mAppConfig);
            }
        }
    }

    /**
     * Returns true as soon as any tab has a newsFeedConfig; false when there are no tabs, since
     * getTabConfigurations turns an empty array into null.
     */
    public boolean appContainsNews() {
        final TabConfiguration[] tabConfigurations = getTabConfigurations();
        if (tabConfigurations == null){
            return false;
        }
        for (TabConfiguration tab: tabConfigurations){
            if (tab.newsFeedConfig != null){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the username, both credential forms and the external user id in one apply, then
     * emits an empty Optional so subscribers see the logout, and clears the issues ETag.
     */
    public void clearAuthorization() {
        mEdit.remove(KEY_USERNAME).remove(KEY_AUTH_TOKEN).remove(KEY_AUTHORIZATION).remove(KEY_EXTERNAL_USER_ID).apply();
        externalUserIdSubject.onNext(new Optional<String>(null));
        issuesEtagStore.setEtag(null);
    }

    /**
     * Uses commit, so the app config ETag removal is written before returning; the issues ETag is
     * cleared too, so neither next request carries a stored tag.
     */
    public void clearETags() {
        mEdit.remove(KEY_APP_CONFIG_ETAG).commit();
        issuesEtagStore.setEtag(null);
    }

    /**
     * Loads lazily; while nothing parseable is stored, every call reads preferences again.
     */
    public AppConfig getAppConfig() {
        if (mAppConfig == null) {
            updateAppConfig();
        }
        return mAppConfig;
    }

    /**
     * The token form wins: when both keys exist, the "MaggioBearer ..." value is returned, and the
     * basic value only when no token key exists.
     */
    public String getAuthorization() {
        if (mPrefs.contains(KEY_AUTH_TOKEN)) {
            return mPrefs.getString(KEY_AUTH_TOKEN, null);
        }
        return mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        final AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? null : appConfig.httpAnalyticsConfiguration;
    }

    public InAppPurchaseDescriptions getInAppPurchaseDescriptions() {
        final String json = mPrefs.getString(KEY_IN_APP_PURCHASE_INFO, null);
        return ((json != null) ? InAppPurchaseDescriptions.Companion.fromJson(json) : null);
    }

    public LoginViewConfiguration getLoginViewConfiguration(final LocaleContext localeContext) {
        final AppConfig appConfig = getAppConfig();
        // Outside preview a missing login view configuration is returned as is, so no placeholder is shown.
        // In preview the placeholder is shown anyway, so an error in the config is apparent.
        final boolean useBasicConfiguration = (appConfig == null
                || (LibraryDeployment.isPreview() && appConfig.loginViewConfiguration == null));

        // Example: outside preview, a config without loginViewConfiguration yields null here,
        // while no config at all yields the basic configuration in any deployment.
        return useBasicConfiguration
               ? LoginViewConfiguration.createBasicLoginConfiguration(localeContext)
               : appConfig.loginViewConfiguration;
    }

    public boolean getPageViewIncludesDuration() {
        final AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? false : appConfig.analyticsPageViewIncludesDuration;
    }

    /**
     * The hero configuration's product tags serve as the sort order; null when the config or its
     * hero part is missing.
     */
    public String[] getProductSortOrder() {
        final AppConfig appConfig = getAppConfig();
        if (appConfig != null && appConfig.libraryHeroConfiguration != null) {
            return appConfig.libraryHeroConfiguration.productTags;
        }
        return null;
    }

    /**
     * Zero when no config is stored.
     */
    public int getProductsType() {
        final AppConfig appConfig = getAppConfig();
        return (appConfig != null) ? appConfig.productsType : 0x0;
    }

    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        final AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? null : appConfig.pushNotificationsConfiguration;
    }

    public SettingsViewConfiguration getSettingsViewConfiguration() {
        final AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? null : appConfig.settingsViewConfiguration;
    }

    /**
     * An empty array is normalised to null, so callers need only a null check.
     */
    public TabConfiguration[] getTabConfigurations() {
        final AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }
        final TabConfiguration[] tabConfigurations = appConfig.tabConfigurations;
        return ((tabConfigurations == null) || (tabConfigurations.length == 0x0)) ? null : tabConfigurations;
    }

    /**
     * Builds the tab list in the order the tab groups name them, rather than the order of
     * tabConfigurations.
     */
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        final AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }
        final TabConfiguration[] tabConfigurations = appConfig.tabConfigurations;
        if ((tabConfigurations == null) || (tabConfigurations.length == 0x0)) {
            return null;
        }
        // If two tabs share an identifier, the later one in the array replaces the earlier in the
        // map.
        Map<String, TabConfiguration> tabConfigurationMap = new HashMap<>();
        for (TabConfiguration tabConfiguration : tabConfigurations) {
            tabConfigurationMap.put(tabConfiguration.getIdentifier(), tabConfiguration);
        }
        // Keep only the tabs listed in tab groups, skipping identifiers that start with "_"
        final TabGroupConfig[] tabGroups = appConfig.tabGroups;
        if ((tabGroups == null) || (tabGroups.length == 0x0)) {
            // With no tab groups, the full unfiltered array is returned.
            return appConfig.tabConfigurations;
        }
        ArrayList<TabConfiguration> filteredTabConfigurations = new ArrayList<>();
        ArrayList<String> tabGroupsIdentifiers = new ArrayList<>();

        // Flattens every group's identifiers in order; a group with null tabs adds nothing, and an
        // identifier listed twice yields its tab twice.
        for (TabGroupConfig tabGroupConfig : appConfig.tabGroups) {
            ArrayList<String> tabs = tabGroupConfig.getTabs();
            if (tabs != null) {
                tabGroupsIdentifiers.addAll(tabs);
            }
        }

        // Example: tabs a, b, c with groups [b, _x] and [a, zz] give [b, a]; _x is skipped for its
        // prefix, zz has no tab and c is in no group.
        for (String identifier : tabGroupsIdentifiers) {
            if (identifier.startsWith("_")) {
                continue;
            }
            TabConfiguration tabConfiguration = tabConfigurationMap.get(identifier);

            if (tabConfiguration != null) {
                filteredTabConfigurations.add(tabConfigurationMap.get(identifier));
            }
        }

        // Can be an empty array rather than null when no listed identifier matches a tab.
        return filteredTabConfigurations.toArray(new TabConfiguration[0]);
    }

    /**
     * Without a config, an empty JSON object is parsed into a fresh AppConfig on each call and not
     * stored; with one, the private helpers throw if the config lacks colors or UI settings.
     */
    public UiConfiguration getUIConfiguration() {
        if (getAppConfig() == null) {
            // Use default UI configurations if app config is missing.
            final AppConfig appConfig = new AppConfig();
            AppConfigParser appConfigParser = new AppConfigParser(mContext);
            appConfigParser.parse("{}", appConfig);
            ColorConfiguration colorsConfiguration = new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);

            return new UiConfiguration(mContext, colorsConfiguration, appConfig.appUiConfiguration);
        } else {
            return new UiConfiguration(mContext, getColorsConfiguration(), getAppUIConfiguration());
        }
    }

    /**
     * Returns null while no credential key exists, even if a username is still stored.
     */
    public String getUserName() {
        if (isAuthenticated()) {
            return mPrefs.getString(KEY_USERNAME, null);
        }
        return null;
    }

    public boolean hasLoginViewConfiguration() {
        final AppConfig appConfig = getAppConfig();
        return ((appConfig == null) ? false : (appConfig.loginViewConfiguration != null));
    }

    public boolean isIapEnabled() {
        final AppConfig appConfig = getAppConfig();
        return ((appConfig != null) ? appConfig.isIapEnabled : false);
    }

    public boolean isUserLoginEnabled() {
        final AppConfig appConfig = getAppConfig();
        return (appConfig == null) ? false : appConfig.isUserLoginEnabled;
    }

    /**
     * Returns a boxed Boolean, FALSE when no config is stored.
     */
    public Boolean n3kAssetConfigured() {
        final AppConfig appConfig = getAppConfig();
        return (appConfig != null) ? (appConfig.news3000Asset != null) : Boolean.FALSE;
    }

    /**
     * Precedence: the user's stored choice, then the config's default mode, then WIFI. The
     * resulting int is used as an index into values(), so a stored 0 yields the first declared
     * mode, and a value outside the array throws ArrayIndexOutOfBoundsException.
     */
    public NewsOfflineDownloadMode newsOfflineDownloadMode() {
        int defaultValue = NewsOfflineDownloadMode.WIFI.getValue();
        final AppConfig appConfig = getAppConfig();
        if (appConfig != null && appConfig.newsConfig != null) {
            defaultValue = appConfig.newsConfig.getDefaultOfflineDownloadMode().getValue();
        }

        int downloadValue = mPrefs.getInt(KEY_NEWS_OFFLINE_DOWNLOAD_MODE, defaultValue);
        return NewsOfflineDownloadMode.values()[downloadValue];
    }

    /**
     * Must run on the main thread, as asserted. Cleared references are collected during the loop
     * and removed afterwards, since removing from the list while iterating it would throw
     * ConcurrentModificationException.
     */
    @Override
    public void onAppConfigUpdated() {
        Assertions.assertMainThread();

        updateAppConfig();
        final List<WeakReference<AppConfigListener>> listenersToRemove = new ArrayList<WeakReference<AppConfigListener>>();
        for (final WeakReference<AppConfigListener> listener : mAppConfigListeners) {
            final AppConfigListener updateListener = listener.get();
            if (updateListener != null) {
                updateListener.onAppConfigUpdated();
            } else {
                listenersToRemove.add(listener);
            }
        }
        if (!listenersToRemove.isEmpty()) {
            Log.debug("Removing " + listenersToRemove.size() + "weak references");
            mAppConfigListeners.removeAll(listenersToRemove);
        }
    }

    /**
     * Returns null when never set or after an empty map was saved; TypeToken keeps the generic map
     * type so Gson decodes Boolean values.
     */
    public Map<String, Boolean> pushTopicEnableOverrides() {
        final String json = mPrefs.getString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, null);
        if (json == null) {
            return null;
        }

        final Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * A null id removes the key; either way the subject emits, so subscribers see both setting and
     * clearing.
     */
    public void setExternalUserId(final String externalUserId) {
        if (externalUserId != null) {
            mEdit.putString(KEY_EXTERNAL_USER_ID, externalUserId);
            mEdit.apply();
            externalUserIdSubject.onNext(new Optional<String>(externalUserId));
        } else {
            mEdit.remove(KEY_EXTERNAL_USER_ID);
            mEdit.apply();
            externalUserIdSubject.onNext(new Optional<String>(null));
        }
    }

    /**
     * Descriptions are stored as their own JSON representation and read back through fromJson;
     * null removes the key.
     */
    public void setInAppPurchaseDescriptions(final InAppPurchaseDescriptions descriptions) {
        if (descriptions != null) {
            mEdit.putString(KEY_IN_APP_PURCHASE_INFO, descriptions.jsonRepresentation());
        } else {
            mEdit.remove(KEY_IN_APP_PURCHASE_INFO);
        }
        mEdit.apply();
    }

    /**
     * overrides must be non-null, since isEmpty is called first; an empty map removes the key, so
     * pushTopicEnableOverrides then returns null rather than an empty map.
     */
    public void setPushTopicEnableOverrides(final Map<String, Boolean> overrides) {
        if (overrides.isEmpty()) {
            mEdit.remove(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES).apply();
        } else {
            final String json = new Gson().toJson(overrides);
            mEdit.putString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, json).apply();
        }
    }

    /**
     * Example: "abc" is stored as "MaggioBearer abc". Null removes the token, so getAuthorization
     * falls back to the basic value, if any.
     */
    public void setTokenAuthorization(String authorization) {
        if (authorization != null) {
            mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + " " + authorization);
        } else {
            mEdit.remove(KEY_AUTH_TOKEN);
        }
        mEdit.apply();
    }

    /**
     * The stored int is converted by StorageOption.enumValue, with INTERNAL's value used when
     * nothing is stored.
     */
    public StorageOption storageLocation() {
        final int integerValue = StorageOption.INTERNAL.integerValue();
        return StorageOption.enumValue(mPrefs.getInt(KEY_STORAGE_LOCATION, integerValue));
    }

    /**
     * A null context gives null instead of throwing.
     */
    public static UserProfile newInstance(final Context context) {
        return (context == null) ? null : new UserProfile(AndroidVersionUtils.legacyPreferences(context), context);
    }

    /**
     * Callers must keep their own strong reference, or the listener is dropped; duplicates are not
     * checked, so adding the same listener twice notifies it twice.
     */
    public void addAppConfigListener(fi.selbenix.maggio.library.UserProfile.AppConfigListener updateListener) {
        mAppConfigListeners.add(new WeakReference<fi.selbenix.maggio.library.UserProfile.AppConfigListener>(updateListener));
    }

    /**
     * Defaults to true when the user has never changed it.
     */
    public boolean areUserVisiblePushNotificationsEnabled() {
        return mPrefs.getBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    public String getAppConfigETag() {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }

    public String getExternalUserId() {
        return mPrefs.getString(KEY_EXTERNAL_USER_ID, null);
    }

    public String getLastAlertIdentifier() {
        return mPrefs.getString(KEY_LAST_ALERT_IDENTIFIER, null);
    }

    public String getLastIssuesJsonAlertIdentifier() {
        return mPrefs.getString(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, null);
    }

    /**
     * In this class only setString with the key "maggio-token" writes this value.
     */
    public String getMaggioToken() {
        return mPrefs.getString("maggio-token", null);
    }

    /**
     * Works on the same preferences, so a key equal to one of the constants above reads that
     * value.
     */
    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    /**
     * Defaults to 1.0 when unset.
     */
    public float getZoomFactor() {
        return mPrefs.getFloat(KEY_ZOOM_FACTOR, 1.0f);
    }

    public boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    /**
     * Checks presence of either key only, not the stored value.
     */
    public boolean isAuthenticated() {
        return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
    }

    public void removeLastAlertIdentifier() {
        mEdit.remove(KEY_LAST_ALERT_IDENTIFIER).apply();
    }

    public void removeLastIssuesJsonAlertIdentifier() {
        mEdit.remove(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER).apply();
    }

    public void setAreUserVisiblePushNotificationsEnabled(final boolean value) {
        mEdit.putBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, value).apply();
    }

    /**
     * Passing null removes the key, as SharedPreferences treats a null string that way, so
     * isAuthenticated can turn false.
     */
    public void setBasicAuthorization(String authorization) {
        mEdit.putString(KEY_AUTHORIZATION, authorization).apply();
    }

    public void setLastAlertIdentifier(String alertIdentifier) {
        mEdit.putString(KEY_LAST_ALERT_IDENTIFIER, alertIdentifier).apply();
    }

    public void setLastIssuesJsonAlertIdentifier(String alertIdentifier) {
        mEdit.putString(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, alertIdentifier).apply();
    }

    /**
     * Stored as getValue's int, which newsOfflineDownloadMode reads back as an index into
     * values().
     */
    public void setNewsOfflineDownloadMode(fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode newsOfflineDownloadMode) {
        mEdit.putInt(KEY_NEWS_OFFLINE_DOWNLOAD_MODE, newsOfflineDownloadMode.getValue()).apply();
    }

    /**
     * Uses commit, so unlike most setters the value is written before returning.
     */
    public void setStorageLocation(final StorageOption location) {
        mEdit.putInt(KEY_STORAGE_LOCATION, location.integerValue()).commit();
    }

    /**
     * Any key goes into the same store, so a key equal to one of the constants overwrites that
     * setting.
     */
    public void setString(String key, String value) {
        mEdit.putString(key, value).apply();
    }

    public void setUserName(String userName) {
        mEdit.putString(KEY_USERNAME, userName).apply();
    }

    /**
     * Read back by getZoomFactor, which gives 1.0 when unset.
     */
    public void setZoomFactor(final float factor) {
        mEdit.putFloat(KEY_ZOOM_FACTOR, factor).apply();
    }

    /**
     * Receives a call after each reparse in onAppConfigUpdated, on the main thread, for as long as
     * the listener is strongly referenced elsewhere.
     */
    public interface AppConfigListener {
        void onAppConfigUpdated();
    }
}
