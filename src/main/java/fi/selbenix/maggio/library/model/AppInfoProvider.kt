/*
 * Builds a plain-text analytics payload of "key: value" lines about the app, device, advertising
 * identifiers and user state. Package name, label and version are read once at construction, as
 * are the display and the stored push token. signedIn, userToken and accessLevelAnalytics are
 * mutable and read again on each toString call, so callers must set them before rendering.
 * toString passes an empty string through the inject functions, each of which appends its lines.
 * Because the innermost call runs first, the advertising lines come first and the device info
 * lines come last.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

@SuppressWarnings("MagicNumber")
class AppInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val advertisingIdentifier: String?,
    private val appSetIdentifier: String?,
    private val isLimitTrackingEnabled: Boolean
) {

    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)
    /**
     * Keeps the default time zone, so TimestampLocalTZ shows the same instant as Timestamp but in
     * local time.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    /**
     * These stay "unknown" if the package lookup in init throws.
     */
    var versionNumber = "unknown"
    var appName = "unknown"
    var applicationId = "unknown"
    /**
     * Emitted as RichieDeviceIdentifier even when left at its default.
     */
    var userToken = ""

    /**
     * Read on every toString call; while accessLevelAnalytics is null, no access-level lines are
     * written.
     */
    var signedIn: Boolean = false
    var accessLevelAnalytics: AccessLevelAnalytics? = null

    /**
     * Evaluated once at construction, so the display used for Orientation is fixed for this
     * instance.
     */
    val display: Display? = AndroidVersionUtils.display(contextProvider())
    val firebaseInstanceId = AndroidVersionUtils.legacyPreferences(contextProvider())
        .getString("push_instance_token", "unknown") ?: "unknown"

    /**
     * Property initializers above run before this block. A NameNotFoundException skips the
     * remaining assignments, so applicationId also stays "unknown" because it is set after the
     * lookup.
     */
    init {
        try {
            val context = contextProvider()
            context.packageManager?.let { pm ->
                versionNumber = pm.getPackageInfo(context.packageName, 0).versionName
                val appInfo = pm.getApplicationInfo(context.applicationInfo.packageName, 0)
                appName = pm
                    .getApplicationLabel(appInfo)
                    .toString()
            }
            applicationId = context.packageName
        } catch (exception: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Parsed from the stored JSON on first access and then cached, so later preference changes are
     * not seen. A missing key or any parse error yields null, which adds no lines.
     */
    val globalAttributes: Map<String, Any>? by lazy {
        try {
            val jsonStringSetting: String? = AndroidVersionUtils
                .legacyPreferences(contextProvider())
                .getString("global_attributes", null)
            jsonStringSetting?.let { JSONObject(it).toMap() }
        } catch (e: Exception) {
            null
        }
    }

    private fun JSONObject.toMap(): Map<String, Any> {
        // Keeps raw JSON values, so nested objects or arrays are rendered through their own
        // toString.
        return keys().asSequence().associateBy({ it }, { get(it) })
    }

    private fun injectSignedInStatus(appInfoString: String): String =
        appInfoString.addAttribute(
            "UserIsSignedIn",
            signedIn
        )

    private fun injectSystemInfo(appInfoString: String): String =
        appInfoString
            .addAttribute(
                "OSVersion",
                Build.VERSION.RELEASE
            )
            .addAttribute(
                "IsAndroid",
                true
            )
            .addAttribute(
                "FirebaseInstanceId",
                firebaseInstanceId
            )

    private fun injectTimestamp(appInfoString: String): String {
        val date = Date()
        val defaultFormattedDate = timestampFormatDefault.format(date)
        val tzRFC3339FormattedDate = timestampFormatRFC3339.format(date)
        return appInfoString
            .addAttribute("Timestamp", defaultFormattedDate)
            .addAttribute("TimestampLocalTZ", tzRFC3339FormattedDate)
    }

    private fun injectAdvertisingInfo(appInfoString: String): String =
        (advertisingIdentifier?.let {
            appInfoString.addAttribute(
                "AdvertisingIdentifier",
                it
            )
        } ?: appInfoString)
            .addAttribute(
                "AdvertisingTrackingEnabled",
                !isLimitTrackingEnabled
            )

    private fun injectExternalAttributes(appInfoString: String): String {
        var toReturn = appInfoString.addAttribute(
            "RichieDeviceIdentifier",
            userToken
        )
        val externalUserId = AndroidVersionUtils.legacyPreferences(contextProvider())
            .getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
        if (externalUserId != null) {
            toReturn = toReturn.addAttribute("PublisherExternalUserId", externalUserId)
        }
        // Without access-level analytics the method stops here, after the identifier lines.
        val accessLevelAnalytics = accessLevelAnalytics ?: return toReturn

        val accessLevel = accessLevelAnalytics.accessLevel()
        toReturn = toReturn.addAttribute("AccessLevel", accessLevel.analyticsValue)
        // The entitlement source line is added only for the all-access level.
        if (accessLevel == NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
            toReturn = toReturn.addAttribute(
                "AllAccessEntitlementSource",
                accessLevelAnalytics.allAccessEventSource().analyticsValue
            )
        }
        return toReturn
    }

    private fun injectAppSetInfo(appInfoString: String): String =
        appSetIdentifier?.let { appInfoString.addAttribute("AppSetIdentifier", it) } ?: appInfoString

    private fun injectGlobalAttributes(appInfoString: String): String {
        var toReturn = appInfoString
        globalAttributes?.forEach { (key, value) ->
            toReturn = toReturn.addAttribute(key, value)
        }
        return toReturn
    }

    private fun injectAppInfo(appInfoString: String): String =
        appInfoString
            .addAttribute("AppName", appName)
            .addAttribute("Version", versionNumber)
            .addAttribute("BundleID", applicationId)
            .addAttribute("UserAgent", userAgent)

    /**
     * Resolution comes from the system display metrics as width x height, for example "1080x2400".
     */
    private fun injectDeviceInfo(appInfoString: String): String =
        appInfoString
            .addAttribute(
                "SCREEN_RESOLUTION",
                "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}"
            )
            .addAttribute(
                "DISK_TOTAL_MB",
                DiskUtils.totalSpace()
            )
            .addAttribute(
                "DISK_FREE_MB",
                DiskUtils.freeSpace()
            )
            .addAttribute(
                "DISK_USED_MB",
                DiskUtils.usedSpace()
            )

    private fun injectOrientation(appInfoString: String): String {
        val orientation = AnalyticsUtils.getOrientationFromResolution(display)
        val analyticsOrientation = AnalyticsUtils.getAnalyticsOrientation(orientation)
        return appInfoString.addAttribute("Orientation", analyticsOrientation)
    }

    /**
     * Appends one line per attribute, for example "".addAttribute("IsAndroid", true) gives
     * "IsAndroid: true\n".
     */
    private fun String.addAttribute(key: String, value: Any): String =
        "$this$key: $value\n"

    override fun toString(): String =
        injectDeviceInfo(
            injectAppInfo(
                injectExternalAttributes(
                    injectSignedInStatus(
                        injectSystemInfo(
                            injectTimestamp(
                                injectOrientation(
                                    injectGlobalAttributes(
                                        injectAppSetInfo(
                                            injectAdvertisingInfo("")
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
        )
}
