/*
 * Holds the app's remote configuration as a Gson-mapped object: each annotated field receives the
 * JSON value under its @SerializedName key, and a missing key leaves objects null and primitives
 * false or zero. Several settings are kept as raw strings and become typed values only through
 * getters, which parse them on each call and fall back to a fixed default or null when the text is
 * absent or unrecognized. Tab lookups join two arrays: tab_groups holds named groups that list tab
 * identifiers, and getTabsForGroup finds a group through getGroupConfig and then picks the
 * matching entries out of tabs_configuration.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementModeKt;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.books.BooksConfig;
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.DebuggingConfiguration;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements TabGroupConfigProvider through getGroupConfig, which answers group lookups from the
 * tab_groups array.
 */
public class AppConfig implements TabGroupConfigProvider {

    /**
     * Nested object read from library_hero_configuration; productTags stays null when the array is
     * absent.
     */
    public static class LibraryHeroConfiguration {
        @SerializedName("product_tags")
        public String[] productTags;
    }

    /**
     * Same text as the serialized name of assetPackManifestUrl, so code outside the Gson mapping
     * can refer to that key without repeating the literal.
     */
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";
    /**
     * System push notification configurations
     */
    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;

    /**
     * array of tab config objects
     */
    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;

    /** The URL which can be used in order to fetch catalog entries, i.e. Maggio issues.
     */
    @SerializedName("editions_issue_list_url")
    public String editionsIssueListUrl;

    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;

    /** The URL which can be used in order to fetch metadata for a specific issue, i.e. Maggio issue.
     */
    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;

    /** These organizations are used to filter user box (when signed in) information to only list
     * the orgs and groups the app is using.
     */
    @SerializedName("editions_orgs")
    public String[] editionsOrgs;

    /** Controls the visibility of the crosswords tab */
    @SerializedName("editions_enable_crosswords")
    public Boolean enableCrosswords;

    /** The URL which can be used in order to fetch entitlements for the current app users.
     */
    @SerializedName("entitlements_worker_url")
    public String entitlementsWorkerUrl;

    @SerializedName("iap_verify_url")
    public String iapVerifyUrl;

    @SerializedName("delete_account_url_template")
    public String deleteAccountUrlTemplate;

    /** Products with any of these tags are included in the virtual All access product group.
     * <p>
     * All product tags of entitlement product tag groups that have one of these tags will be added
     * to the virtual All access product group.
     */
    @SerializedName("all_access_entitlement_product_tags")
    public String[] allAccessEntitlementProductTags;

    /**
     * Kept private as raw text; read it through getAppLogoPosition, which turns it into an
     * AppLogoPosition.
     */
    @SerializedName("applogo_position")
    private String applogoPosition;

    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;

    @SerializedName("miniplayer")
    public MiniplayerConfig miniplayerConfig;

    @SerializedName("alert")
    public AlertConfiguration alertConfiguration;

    @SerializedName("key")
    public String key;

    @SerializedName("iv")
    public String iv;

    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;

    @SerializedName("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;

    /**
     * Sets the design of the libraries, coffers and sub-coffers views.
     */
    @SerializedName("library_editions_display_config")
    public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;

    /**
     * Tab groups
     */
    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;

    /**
     * Bookshelf list settings
     */
    @SerializedName("bookshelf_list")
    public BookshelfListConfig bookshelfListConfig;

    @SerializedName("product_access_group_display")
    public ProductAccessGroupDisplay productAccessGroupDisplay;

    /**
     * Plain int, so a missing products_type key leaves it at 0.
     */
    @SerializedName("products_type")
    public int productsType;

    @SerializedName("server_name")
    public String serverName;

    @SerializedName("debugging")
    public DebuggingConfiguration debuggingConfiguration;

    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;

    /**
     * Primitive booleans like this one read as false when their key is missing from the JSON.
     */
    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;

    @SerializedName("disable_network_error_reporting")
    public boolean isNetworkErrorReportingDisabled;

    @SerializedName("logout_url")
    public String logoutUrl;

    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;

    /**
     * Raw mode text; getEpaperAdPlacementMode converts it to an EpaperAdPlacementMode.
     */
    @SerializedName("epaper_ad_placement_mode")
    public String epaperAdPlacementMode;

    @SerializedName("asset_pack_manifest_url")
    public String assetPackManifestUrl;

    /**
     * May hold the literal text "null"; check it through hasRichieAppId, which treats that the
     * same as a missing value.
     */
    @SerializedName("richie_app_id")
    public String richieAppId;

    /**
     * Read through RawJsonAdapter and stored as a String rather than as a typed object.
     */
    @SerializedName("ad_provider_config")
    @JsonAdapter(RawJsonAdapter.class)
    public String adProviderConfig;

    @SerializedName("cmp_config")
    @JsonAdapter(RawJsonAdapter.class)
    public String externalCmpConfigJson;

    /**
     * Typed CMP settings that getConsentUIConfig uses as its fallback source; it has no serialized
     * name, unlike externalCmpConfigJson above.
     */
    public CmpConfig externalCmpConfig;

    @SerializedName("purchase_button_has_options_title")
    public String purchaseButtonHasOptionsTitle;

    @SerializedName("sign_in_title")
    public String signInTitle;

    @SerializedName("sign_in_form_title")
    public String signInFormTitle;

    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;

    @SerializedName("user_is_signed_in_no_access_template")
    public String userIsSignedInNoAccessTemplate;

    @SerializedName("news_layouts")
    public LayoutSpecification news3000Config;

    @SerializedName("news_layouts_asset")
    public String news3000Asset;

    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;

    /**
     * Raw text; getNavigationMode maps it to a NavigationMode, with AUTO as the fallback.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;

    @SerializedName("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;

    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    /**
     * Include duration in the pageView events
     */
    @SerializedName("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;

    public BottomTabBarConfiguration bottomTabBarConfiguration;
    public TopBarConfig topBarConfig;
    public AppColorConfiguration colorsConfiguration;
    public NewsConfig newsConfig;
    public boolean shouldShowNewsDownloadSettings = false;
    public SpecialTabsConfiguration specialTabsConfiguration;
    public AppUiConfiguration appUiConfiguration;
    public BooksConfig booksConfig;

    /**
     * Upper-cases the stored text with Locale.ROOT, so matching does not depend on the device
     * locale, then looks up the enum constant by name: "left" becomes "LEFT" and yields
     * AppLogoPosition.LEFT. An unknown name makes valueOf throw; that is caught and logged, and
     * LEFT is returned, as it is when the field is null.
     */
    public AppLogoPosition getAppLogoPosition() {
        if(applogoPosition != null) {
            try {
                return AppLogoPosition.valueOf(applogoPosition.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    /**
     * Prefers the consent UI of the privacy policy prompt. It falls back to the external CMP
     * config only when there is no privacy policy configuration or that configuration has no
     * prompt, and it returns null when neither source is present.
     */
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        PrivacyPolicyConfiguration ppc = privacyPolicyConfiguration;
        if (ppc != null && ppc.getPrivacyPolicyPrompt() != null) {
            return ppc.getPrivacyPolicyPrompt().getConsentUIConfig();
        }
        CmpConfig extCmp = externalCmpConfig;
        if (extCmp != null) {
            return extCmp.getUiConfig();
        }
        return null;
    }

    /**
     * Parses the stored string on each call. It returns null both when the string is missing and
     * when it is malformed, and only the malformed case is logged, so callers must handle null.
     */
    public URL getEditionsIssueMetadataUrl() {
        URL url = null;

        if (editionsIssueMetadataUrl != null) {
            try {
                url = new URL(editionsIssueMetadataUrl);
            } catch (MalformedURLException e) {
                Log.error("malformed editionsIssueMetadataUrl : " + editionsIssueMetadataUrl);
            }
        }

        return url;
    }

    @Override
    public TabGroupConfig getGroupConfig(final String groupName) {
        if (tabGroups == null) {
            return null;
        }

        for (final TabGroupConfig groupConfig : tabGroups) {
            if (groupConfig.getName().equals(groupName)) {
                return groupConfig;
            }
        }

        return null;
    }

    /**
     * Parses the same way as getAppLogoPosition, with AUTO as the fallback; unknown values are
     * logged at info level rather than as errors.
     */
    public NavigationMode getNavigationMode() {
        if(navigationMode != null) {
            try {
                return NavigationMode.valueOf(navigationMode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + navigationMode);
            }
        }
        return NavigationMode.AUTO;
    }

    /**
     * Returns null for an unknown group, and otherwise a new list that may be empty. Tabs keep the
     * order of tabs_configuration, not the order in which the group lists them: with tabs A, B, C
     * and a group listing C then A, the result is A, C.
     */
    public List<TabConfiguration> getTabsForGroup(final String groupName) {
        final TabGroupConfig groupConfig = getGroupConfig(groupName);
        if (groupConfig == null) {
            return null;
        }

        final List<TabConfiguration> tabs = new ArrayList<>();

        for (final TabConfiguration tab : tabConfigurations) {
            if (groupConfig.hasTabId(tab.getIdentifier())) {
                tabs.add(tab);
            }
        }

        return tabs;
    }

    /**
     * True as soon as any configured tab reports itself as a news tab; false when there are no
     * tabs.
     */
    public boolean hasDedicatedNewsTabs() {
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tab : tabConfigurations) {
            if (tab.isNewsTab()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tab counts if it has a single product tag, a product tag list, main product tags or a
     * springboard config. One such tab is enough, and no tabs means false.
     */
    public boolean isMaggioEnabled() {
        if (tabConfigurations == null) {
            return false;
        }

        for (TabConfiguration tab : tabConfigurations) {
            if ((tab.productTag != null) || (tab.getProductTags() != null) || (tab.mainProductTags != null) || (tab.getSpringboardConfig() != null)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The raw string, which may be null, is passed unchanged to the Kotlin helper that maps it to
     * a mode.
     */
    public EpaperAdPlacementMode getEpaperAdPlacementMode() {
        return EpaperAdPlacementModeKt.getEpaperAdPlacementMode(epaperAdPlacementMode);
    }

    /**
     * Rejects both a missing id and the literal string "null".
     */
    public boolean hasRichieAppId() {
        return (richieAppId != null) && (!"null".equals(richieAppId));
    }

}
