package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.URL

data class Appconfig(
    @SerializedName("server_name")
    val serverName: String?,
    /*
     * REQUIRED. Distribution API version used
     */
    @SerializedName("dist_api_version")
    val distApiVersion: Int,
    /*
     * REQUIRED. URL to appcontent-spec.
     */
    @SerializedName("app_content_url")
    val appContentUrl: URL,
    /*
     * URL to appcontent-spec (used in slimlists).
     */
    @SerializedName("app_content_slim_url")
    val appContentSlimUrl: URL?,
    /*
     * Custom appcontent-compositions for appcontent requests
     */
    @SerializedName("app_content_compositions")
    val appContentCompositions: List<String>,
    /*
     * REQUIRED. Prefix URL for book data
     */
    @SerializedName("book_prefix_url")
    val bookPrefixUrl: URL,
    /*
     * URL to metadata API, used for getting access to books
     */
    @SerializedName("book_access_prefix_url")
    val bookAccessPrefixUrl: URL?,
    /*
     * URL to metadata API for albums
     */
    @SerializedName("album_prefix_url")
    val albumPrefixUrl: URL?,
    /*
     * URL to metadata API, used for getting album access info
     */
    @SerializedName("album_access_prefix_url")
    val albumAccessPrefixUrl: URL?,
    /*
     * URL to playlist API
     */
    @SerializedName("playlist_prefix_url")
    val playlistPrefixUrl: URL?,
    /*
     * URL to podcast metadata API
     */
    @SerializedName("podcast_prefix_url")
    val podcastPrefixUrl: URL?,
    /*
     * Possible alert message
     */
    @SerializedName("alert")
    val alert: AlertDescription?,
    /*
     * How advertisements should be used in epaper.
     */
    @SerializedName("epaper_ad_placement_mode")
    val epaperAdPlacementMode: String?,
    /*
     * Richie app id
     */
    @SerializedName("richie_app_id")
    val richieAppId: String?,
    /**
     * the key used for decrypting encrypted appcontent
     */
    @SerializedName("key")
    val key: String?,
    /**
     * the iv used for decrypting encrypted appcontent
     */
    @SerializedName("iv")
    val iv: String?,
    /*
     * URL to fetch metadata about epaper issues.
     */
    @SerializedName("editions_issue_metadata_url")
    val editionsIssueMetadataUrl: URL?,
    /*
     * url to ratings
     */
    @SerializedName("ratings_prefix_url")
    val ratingsPrefixUrl: URL?,
    /**
     * URL from which to get epaper list
     */
    @SerializedName("editions_issue_list_url")
    val editionsIssueListUrl: URL?,
    /*
     * URL to reading list syncing service.
     */
    @SerializedName("reading_list_sync_url")
    val readingListSyncUrl: URL?,
    /**
     * Indicates whether crosswords functionality shall be enabled at client.
     */
    @SerializedName("editions_enable_crosswords")
    val enableCrosswords: Boolean?,
    /*
    * URL to reading state (position) syncing service.
    */
    @SerializedName("reading_position_sync_url")
    val readingPositionSyncUrl: URL?,
    /**
     * List of read books sync url
     */
    @SerializedName("read_books_list_sync_url")
    val readBooksListSyncUrl: URL?,
    /**
     * Customer book recommendation url
     */
    @SerializedName("customer_recommendations_url")
    val customerRecommendationUrl: URL?,
    /**
     * Product recommendation url
     */
    @SerializedName("product_recommendations_url")
    val productRecommendationUrl: URL?,
    /*
     * URL to playlists syncing service.
     */
    @SerializedName("playlists_sync_url")
    val playlistsSyncUrl: URL?,
    /**
     * Track metadata url
     */
    @SerializedName("track_metadata_url")
    val trackMetadataUrl: URL?,
    /*
     * URL template from which to fetch the magazine issues.
     */
    @SerializedName("editions_issue_list_url_template")
    val editionsIssueListUrlTemplate: String?,
    /*
     * Publisher domains from which to fetch the issue lists.
     */
    @SerializedName("editions_orgs")
    val editionsOrgs: List<String>?,
    @SerializedName("disable_network_error_reporting")
    val isNetworkErrorReportingDisabled: Boolean?,
    /**
     * Multi-product composition url
     */
    @SerializedName("composition_prefix_url")
    val compositionPrefixUrl: URL?,
    /**
     * Entitlements worker url
     */
    @SerializedName("entitlements_worker_url")
    val entitlementsWorkerUrl: URL?,
    /**
     * A link to the privacy policy
     */
    @SerializedName("privacy_policy_url")
    val privacyPolicyUrl: URL?,
    /**
     * A link to the terms of use
     */
    @SerializedName("terms_of_use_url")
    val termsOfUseUrl: URL?,
    /**
     * A link to the feedback page
     */
    @SerializedName("feedback_url")
    val feedbackUrl: URL?,
    /**
     * A link to the forgot password url
     */
    @SerializedName("web_forgot_password_url")
    val forgotPasswordUrl: URL?,
    /**
     * A link to the manage account url
     */
    @SerializedName("manage_account_url")
    val manageAccountUrl: URL?,
    /**
     * A link to the FAQ page
     */
    @SerializedName("faq_url")
    val faqUrl: URL?,
    /**
     * Email verification url
     */
    @SerializedName("emailverify_prefix_url")
    val emailverifyPrefixUrl: URL?,
    /**
     * Access token verification url
     */
    @SerializedName("access_token_verify_url")
    val accessTokenVerifyUrl: URL?,
    /**
     * URL where customers can contact the publisher.
     */
    @SerializedName("contact_url")
    val contactUrl: URL?,
    /**
     * Network analytics configuration
     */
    @SerializedName("analytics_configuration") val analyticsConfig: HttpAnalyticsConfiguration?
)
