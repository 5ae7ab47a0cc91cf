/*
 * Coordinates ad package storage, slot ads, MRAID files and analytics for one application
 * identifier, and routes background work back to registered listeners. The main constructor must
 * run on the main thread: it checks permissions, moves any legacy data directory, builds the
 * download queues and starts loading ad state asynchronously. When that loading finishes, the
 * completion callback creates the AdOperations instance and sets the volatile initialization flag;
 * most public calls first block in waitForInit until then. Work on the single-thread executor
 * reports progress through the post methods, which hop to the main thread and call copies of the
 * listener lists. Application lifecycle callbacks pause, resume and refresh analytics, MRAID and
 * slot ads, and the companion factories pick the storage directory and clear data left in the
 * other storage location.
 */
package fi.selbenix.ads

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import fi.selbenix.ads.interfaces.AdLoading
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.EventStorePlugin
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Also acts as the listener for its own SlotAdManager, so slot events come back through
 * onAdAvailable and onAllAdsComplete and are relayed to the SlotListeners.
 */
open class AdManager : AdManagerInternal, AdLoading, AdManagerListening, ApplicationLifecycle.Callbacks, SlotAds,
    SlotAdManager.Listener {

    /**
     * These dependencies are nullable because the testing constructor sets every one of them to
     * null; the main constructor assigns each one.
     */
    private val mApplication: Application?
    private val mApplicationIdentifier: String?
    private val mBaseDir: File?
    private val mAppdataNetworking: IAppdataNetworking?

    /** A thread for long-running tasks like downloading ads.  */
    private val mExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds the per-container ad records loaded from the base directory; getAdIdentifiers and
     * hasLoadedAd read it directly once waitForInit returns.
     */
    private val mAdStates = AdStates()
    /**
     * Stays null until the AdStates completion callback in initializeAdOperations assigns it, so
     * each caller re-checks it after waiting and logs an error instead of throwing.
     */
    private var mAdOperations: AdOperations? = null
    /**
     * Changed only on the main thread, since add and remove assert it; delivery loops iterate over
     * copies, so a listener can remove itself inside a callback.
     */
    private val mPersistentListeners: MutableList<PersistentListener> = ArrayList()
    /**
     * Receives slot events through postAdAvailable and postAllAdsDownloaded.
     */
    private val mSlotListeners: MutableList<SlotListener> = ArrayList()
    /**
     * Every listener callback is posted through this handler, so the post methods can be called
     * from executor threads and listeners still run on the main thread.
     */
    private val mMainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Built with this instance as its callbacks, which is how onAppToBackground and
     * onAppToForeground get called.
     */
    private val mApplicationLifecycle: ApplicationLifecycle?
    private val mAdPackagesDownloadQueue: IUrlDownloadQueue?
    private var mSlotAdManager // Initialized lazily since it's OPTIONAL
        : SlotAdManager? = null
    /**
     * Supplies the on-disk MRAID script that copyMraid copies into each ad directory.
     */
    private val mMraidFiles: MraidFiles?
    private val mMraidManager: MraidManager?
    private val mAdInventoryAnalytics: AdInventoryAnalytics?
    private val mAnalyticsUploader: AnalyticsUploader?
    private val mGlobalParametersStore: KeyValueStore?
    private val mNativeRequestQueue: IUrlDownloadQueue?
    private val mEventProcessor: RichieMraidEventProcessor?
    @Volatile
    private var mInitializationDone = false
    /**
     * Looked up at the end of the main constructor; refresh uses it to skip network work while
     * offline.
     */
    private val mConnectivityManager: ConnectivityManager?
    private var mTesting_isDownloadingSlotAds = false

    /**
     * Creates an instance without any dependencies, for testing.
     *
     * @param mTesting_isDownloadingSlotAds Value reported by [isDownloadingSlotAds].
     */
    constructor(mTesting_isDownloadingSlotAds: Boolean) : super() {
        // Every dependency is left null and no ad-state loading is started; only the flag assigned
        // below changes behaviour, through isDownloadingSlotAds.
        mAppdataNetworking = null
        mAdPackagesDownloadQueue = null
        mBaseDir = null
        mApplication = null
        mApplicationIdentifier = null
        mAnalyticsUploader = null
        mEventProcessor = null
        mConnectivityManager = null
        mMraidManager = null
        mMraidFiles = null
        mGlobalParametersStore = null
        mApplicationLifecycle = null
        mAdInventoryAnalytics = null
        mNativeRequestQueue = null
        this.mTesting_isDownloadingSlotAds = mTesting_isDownloadingSlotAds
    }

    /**
     * Deletes an ad package.
     *
     * @param identifier   Ad identifier.
     * @param containerDir Container directory for ads.
     */
    override fun deleteAd(identifier: String, containerDir: File) {
        // mAdOperations is assigned asynchronously, so the call waits for initialization first; if
        // it is still null afterwards, the error is logged and nothing is deleted.
        waitForInit()
        mAdOperations?.let { adOperations ->
            adOperations.deleteAd(identifier, containerDir)
        } ?: Log.error("There has been an internal error in initializing AdManager.")
    }

    /**
     * Deletes a container directory.
     */
    override fun deleteContainer(containerDir: File) {
        waitForInit()

        // Same wait-then-check pattern as deleteAd, so a failed initialization never throws here.
        mAdOperations?.let { adOperations ->
            adOperations.deleteContainer(containerDir)
        } ?: Log.error("There has been an internal error in initializing AdManager.")
    }

    /**
     * Returning `null` means the ad hasn't been loaded or is invalid. Can be called from any thread, but will block until persisted data has been loaded if called before that has finished.
     *
     * @param identifier       Ad identifier.
     * @param containerDirPath Container directory for ads.
     *
     * @return An `Ad` object or `null` if ad isn't available.
     */
    override fun getAd(identifier: String, containerDirPath: File): Ad? {
        waitForInit()
        // A null AdOperations after the wait is reported the same way as an ad that is not
        // available, by returning null.
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.")
            return null
        }
        return mAdOperations!!.getAd(identifier, containerDirPath)
    }

    /**
     * Identifiers of each ad in a container directory. Blocks until initialization has finished.
     *
     * @param containerDirPath Container directory path.
     *
     * @return List of ad identifiers.
     */
    override fun getAdIdentifiers(containerDirPath: File): List<String> {
        // The AdStates object exists from construction, but its records are only complete after
        // the load callback, hence the wait.
        waitForInit()
        return mAdStates.getAdIdentifiers(containerDirPath)
    }

    fun getUserToken(tokenListener: IAnalyticsUserTokenDownloader.TokenListener?) {
        waitForInit()
        // The call is handed straight to the analytics uploader, which reports the token through
        // the listener.
        mAnalyticsUploader!!.getUserToken(tokenListener)
    }

    /**
     * Answers from AdStates alone, without AdOperations: the record must be in state EXISTS and
     * its local index file must still be on disk. For example, a record marked EXISTS whose index
     * file was removed reports false.
     */
    override fun hasLoadedAd(identifier: String, containerDir: File): Boolean {
        waitForInit()
        val ad = mAdStates.getAd(identifier, containerDir)
        return (ad != null
                && ad.state === Ad.State.EXISTS
                && ad.localIndex.exists())
    }

    /**
     * Whether an ad is currently being loaded. Blocks until initialization has finished.
     *
     * @param identifier       Ad identifier.
     * @param containerDirPath Container directory for ads.
     *
     * @return `true` if the ad is being loaded, `false` otherwise or when initialization failed.
     */
    override fun isLoadingAd(identifier: String, containerDirPath: File): Boolean {

        waitForInit();
        // When initialization produced no AdOperations, the answer is false rather than an
        // exception.
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }

        return mAdOperations!!.isLoadingAd(identifier, containerDirPath);
    }

    /**
     * Starts loading an ad. Blocks until initialization has finished. Progress is reported to the [PersistentListener]s.
     *
     * @param identifier   Ad identifier.
     * @param remoteUrl    Remote URL for an ad to be fetched from.
     * @param adSize       Size of the ad.
     * @param containerDir Container directory for ads.
     */
    override fun loadAd(
        identifier: String,
        remoteUrl: URL,
        adSize: Long,
        containerDir: File
    ) {
        // Blocks the caller until initialization completes; the actual download then reports
        // through the postOnLoadStarted, postOnDownloadProgress, postOnLoaded and related methods.
        waitForInit()
        mAdOperations?.let { adOperations ->
            adOperations.loadAd(identifier, remoteUrl, adSize, containerDir)
        } ?: Log.error("There has been an internal error in initializing AdManager.")

    }

    /**
     * Logs an ad display opportunity when inventory logging is enabled.
     *
     * @param identifier Ad identifier.
     */
    fun logAdDisplayOpportunityEvent(identifier: String) {
        Assertions.assertMainThread()
        waitForInit()
        // When inventory logging was disabled at construction, mAdInventoryAnalytics is null and
        // nothing is logged.
        mAdInventoryAnalytics?.logAdDisplayOpportunityEvent(identifier)
    }

    /**
     * Builds the event JSON as {"name": [eventName, ...pathExtension], "parameters": parameters};
     * for example, eventName "error" with pathExtension ["load","timeout"] yields the name array
     * ["error","load","timeout"].
     */
    fun addAnalyticsEvent(eventName: String, pathExtension: JSONArray, parameters: JSONObject?) {
        Assertions.assertMainThread()
        waitForInit()
        // An empty extension is rejected with IllegalArgumentException before any JSON is built,
        // so each event name has at least two path elements.
        if (pathExtension.length() == 0) {
            throw IllegalArgumentException("Name path cannot be null or empty")
        }
        var pathJson: JSONObject?
        val pathJsonArray: JSONArray
        try {
            pathJson = JSONObject()
            // The event name always comes first, followed by the extension elements in their
            // original order.
            pathJsonArray = JSONArray().put(eventName)
            for (i in 0 until pathExtension.length()) {
                pathJsonArray.put(pathExtension[i])
            }
            pathJson.put("name", pathJsonArray)
            // With null parameters, org.json's put stores no "parameters" key at all.
            pathJson.put("parameters", parameters)
        } catch (e: JSONException) {
            // A JSON failure is logged and sent as an error report, and the event is dropped
            // without reaching the uploader.
            Log.error("Cannot create event", e)
            RichieErrorReporting.sendErrorReport(e)
            return
        }
        var event: Event? = null
        try {
            // The timestamp is taken at this point, when the event is created, not when it is
            // uploaded.
            event = Event.createEventWithCurrentTimestamp(pathJson)
        } catch (e: JSONException) {
            Log.error("Cannot create event", e)
            RichieErrorReporting.sendErrorReport(e)
            return
        }
        // Only events that survived both JSON steps reach the analytics uploader.
        mAnalyticsUploader!!.addAnalyticsEvent(event)
    }

    override fun addErrorAnalyticsEvent(subpath: JSONArray, parameters: JSONObject?) {
        // Error events are namespaced under a leading "error" path element.
        addAnalyticsEvent("error", subpath, parameters)
    }

    fun addUsageAnalyticsEvent(subPath: JSONArray, parameters: JSONObject?) {
        // Usage events are namespaced under a leading "usage" path element.
        addAnalyticsEvent("usage", subPath, parameters)
    }

    /**
     * Listener that gets notified on the main thread about events in ad loading.
     *
     * @param listener An interface for callbacks.
     */
    override fun addPersistentListener(listener: PersistentListener) {
        Assertions.assertMainThread()
        // The list allows duplicates, so a listener added twice receives every callback twice.
        mPersistentListeners.add(listener)
    }

    override fun addSlotListener(listener: SlotListener) {
        Assertions.assertMainThread()
        // Same main-thread rule and duplicate behaviour as for persistent listeners.
        mSlotListeners.add(listener)
    }

    /**
     * Copies the shared MRAID script to targetDir/adIdentifier/mraid.js; for example, identifier
     * "a1" under /data/ads gives /data/ads/a1/mraid.js. It returns false if the source file is
     * missing or the copy fails, and it does not wait for initialization.
     */
    override fun copyMraid(adIdentifier: String, targetDir: File): Boolean {
        Log.debug("Copying MRAID...")
        val mraidFile = mraidFile
        val targetDirForAd = File(targetDir, adIdentifier + File.separator + "mraid.js")
        if (!mraidFile.exists()) {
            Log.warn("Could not find MRAID from " + mraidFile.path)
            return false
        }
        if (!Helpers.copyFile(mraidFile, targetDirForAd)) {
            Log.warn("Could not copy MRAID to " + targetDirForAd.path)
            return false
        }
        return true
    }

    /**
     * Invalidates the analytics uploader and deletes the data directory.
     */
    fun invalidate() {
        // The uploader is invalidated first, then the whole base directory is deleted, including
        // ad packages, selector files, the analytics cache and the persisted parameter file.
        mAnalyticsUploader!!.invalidate()
        Helpers.deleteDirectory(mBaseDir)
    }

    fun getGlobalPersistedParameter(key: String?): String? {
        waitForInit()
        // Reads through the KeyValueStore's indexed get operator once initialization has finished.
        return mGlobalParametersStore!![key]
    }

    fun setGlobalPersistedParameter(key: String, value: String) {
        waitForInit()
        // Writes through the KeyValueStore's indexed set operator; the store was created with the
        // shared executor.
        mGlobalParametersStore!![key] = value
    }

    /**
     * Removes a listener.
     *
     * @param listener An interface for callbacks.
     */
    override fun removePersistentListener(listener: PersistentListener) {
        Assertions.assertMainThread()
        // The contains check makes removing an unknown listener a silent no-op; remove drops only
        // the first occurrence of a listener that was added more than once.
        if (mPersistentListeners.contains(listener)) {
            if (mPersistentListeners.remove(listener)) {
                Log.debug("Persistent listener removed.")
            } else {
                Log.warn("Could not remove persistent listener.")
            }
        }
    }

    override fun removeSlotListener(listener: SlotListener) {
        Assertions.assertMainThread()
        if (mSlotListeners.contains(listener)) {
            if (mSlotListeners.remove(listener)) {
                Log.debug("Slot listener removed.")
            } else {
                Log.warn("Could not remove slot listener.")
            }
        }
    }

    fun clearGlobalPersistedParameters() {
        // Unlike the getter and setter, this does not wait for initialization.
        mGlobalParametersStore!!.clear()
    }

    /**
     * Enables slot ads. */
    fun setUsesSlotAds() {
        Assertions.assertMainThread()
        waitForInit()
        // Enabling is idempotent: a second call only logs a warning and keeps the existing
        // manager.
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.")
            return
        }
        // If the selector URL cannot be built, startSlotAdManager only logs the problem and
        // mSlotAdManager remains null.
        startSlotAdManager()
    }

    /**
     * Notifies the slot ad manager that a page view occurred.
     */
    @Deprecated("")
    override fun pageViewDidOccur() {
        // Delegates with the default slot name "page".
        pageViewDidOccur("page")
    }

    @Deprecated("")
    override fun pageViewDidOccur(slot: String) {
        // The first page view enables slot ads lazily; this overload passes a null title and
        // false, while the titled overload passes the title and true.
        Assertions.assertMainThread()
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.")
            setUsesSlotAds()
        }
        mSlotAdManager!!.pageViewDidOccur(slot, null, false)
    }

    /**
     * Notifies the slot ad manager that a page view occurred.
     *
     * @param slot  name of the slot
     * @param title Page title
     */
    @Deprecated("")
    override fun pageViewDidOccur(slot: String, title: String?) {
        Assertions.assertMainThread()
        // Same lazy enabling as the untitled overload; the final true tells the slot manager that
        // a title was supplied.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.")
            setUsesSlotAds()
        }
        mSlotAdManager!!.pageViewDidOccur(slot, title, true)
    }

    fun postOnDownloadProgress(
        identifier: String,
        containerDirPath: File,
        downloaded: Long,
        total: Long
    ) {
        // The listener list is copied when the posted runnable executes, not when post is called,
        // so a listener added in between still receives the event.
        mMainThreadHandler.post {
            for (listener in getPersistentListenersCopy()) {
                listener.onDownloadProgress(identifier, containerDirPath, downloaded, total)
            }
        }
    }

    /**
     * Notifies the persistent listeners on the main thread that a download has started.
     *
     * @param identifier   Ad identifier.
     * @param containerDir Container directory for ads.
     */
    fun postOnDownloadStarted(identifier: String, containerDir: File) {
        mMainThreadHandler.post {
            for (listener in getPersistentListenersCopy()) {
                listener.onDownloadStarted(identifier, containerDir)
            }
        }
    }

    /**
     * Notifies the persistent listeners on the main thread that a load has failed.
     *
     * @param identifier   Ad identifier.
     * @param containerDir Container directory for ads.
     */
    fun postOnLoadFailed(identifier: String, containerDir: File) {
        // Each of these post methods follows the same pattern: safe to call from the executor, and
        // delivered in posting order on the main thread.
        mMainThreadHandler.post {
            for (listener in getPersistentListenersCopy()) {
                listener.onLoadFailed(identifier, containerDir)
            }
        }
    }

    /**
     * Notifies the persistent listeners on the main thread that a load has started.
     *
     * @param identifier   Ad identifier.
     * @param containerDir Container directory for ads.
     */
    fun postOnLoadStarted(identifier: String, containerDir: File) {
        mMainThreadHandler.post {
            for (listener in getPersistentListenersCopy()) {
                listener.onLoadStarted(identifier, containerDir)
            }
        }
    }

    /**
     * Notifies the persistent listeners on the main thread that an ad has been loaded.
     *
     * @param identifier   Ad identifier.
     * @param containerDir Container directory for ads.
     */
    fun postOnLoaded(identifier: String, containerDir: File) {
        mMainThreadHandler.post {
            for (listener in getPersistentListenersCopy()) {
                listener.onLoaded(identifier, containerDir)
            }
        }
    }

    /**
     * Notifies the persistent listeners on the main thread that a local copy has started.
     *
     * @param identifier   Ad identifier.
     * @param containerDir Container directory for ads.
     */
    fun postOnLocalCopyStarted(identifier: String, containerDir: File) {
        mMainThreadHandler.post {
            for (listener in getPersistentListenersCopy()) {
                listener.onLocalCopyStarted(identifier, containerDir)
            }
        }
    }

    private fun configureDirectories() {

        // mkdir creates only the last path component, so this relies on the parent (the app files
        // directory or the external files directory) already existing; a failure is only logged.
        if ( !mBaseDir!!.exists() ) {
            Log.debug( "Creating Acme directories..." );

            if ( !mBaseDir.mkdir() ) {
                Log.warn( "Could not create base directory!" );
            }
        }
    }

    private fun getFormCacheFile(): File {
        return File(mBaseDir, "formcache.json")
    }

    /**
     * Resolved through MraidFiles on every access, so copyMraid always uses the current file
     * location.
     */
    private val mraidFile: File
        get() = mMraidFiles!!.mraidFile

    private fun getPersistentListenersCopy(): List<PersistentListener> {
        // A snapshot lets callbacks add or remove listeners while the loop is still iterating.
        return ArrayList(mPersistentListeners)
    }

    private fun getSlotListenersCopy(): List<SlotListener> {
        return ArrayList(mSlotListeners)
    }

    private fun initializeAdOperations() {

        Log.debug("Initializing ad states...")

        // startManager loads persisted ad state from the base directory and runs this lambda when
        // it is done; the constructor does not wait for it.
        mAdStates.startManager(mBaseDir!!, this) {
            Log.debug("AdStates loading completed.")
            // AdOperations is assigned before the volatile flag is written, so any thread released
            // from waitForInit by reading the flag also sees the non-null AdOperations.
            mAdOperations =
                    AdOperations(this@AdManager, mAdStates, mAdPackagesDownloadQueue)
            mInitializationDone = true
            Log.debug("Init completed")
        }
    }

    private fun isInternetConnectionAvailable(): Boolean {
        // Depends on mConnectivityManager, which the main constructor assigns as its last step.
        return AndroidVersionUtils.isInternetConnectionAvailable(mConnectivityManager!!)
    }

    private fun refresh() {
        // App or activity has returned from background.
        if ( !isInternetConnectionAvailable() ) {
            Log.debug( "No Internet connection." );
            return;
        }

        mMraidManager!!.refresh();

        // Slot ads are refreshed only if they have been enabled; MRAID is refreshed on every
        // online return to the foreground.
        mSlotAdManager?.refresh();
    }

    private fun startSlotAdManager() {


        val baseUrl = BASE_URL_STRING
        // The selector URL is the base URL followed by slots/v2/android/, the application
        // identifier, and /adselector.js.
        val downloadURL =
            URLDownload.getUrlFromString("${baseUrl}slots/v2/android/${mApplicationIdentifier}/adselector.js")

        if (downloadURL == null) {
            Log.error("Invalid URL.")
            return
        }

        // The selector script, its etag and its saved state live as files in the base directory;
        // the UI and worker executors are passed so SlotAdFiles can switch between the two
        // threads.
        val slotAdFiles = SlotAdFiles(
            UiThreadExecutor, mExecutor,
            File(mBaseDir, "adselectorv2.js"),
            File(mBaseDir, "adselectoretag 2.txt"),
            File(mBaseDir, "adselectorstatev2.json")
        )

        // The selector script is downloaded into memory rather than straight to a file.
        val adSelectorV2Download = mAppdataNetworking!!.urlDownloadFactory.downloadToMemory(downloadURL)
        val adSelectorDownloader = SlotAdSelectorDownloader(mAppdataNetworking, adSelectorV2Download)

        // This instance is passed in four separate roles, which include the listener that receives
        // onAdAvailable and onAllAdsComplete; slot ad packages go to the "ads" subdirectory.
        mSlotAdManager = SlotAdManager(
            slotAdFiles, adSelectorDownloader,
            File(mBaseDir, "ads"),
            this,
            this,
            this,
            mGlobalParametersStore,
            this
        )
    }

    /**
     * Marks the flight as used in an ad view and reports its display or non-display to the slot ad manager.
     */
    override fun registerAdViewWithSlotAd(adView: AdView, slotAdFlight: SlotAdFlight) {
        // The flight is marked as used as soon as it is registered; the display outcome is
        // reported later, from whichever view callback fires.
        slotAdFlight.setUsedInAdView()
        adView.addViewDidAppearCallback {
            // Registering a slot flight implies that slot ads are enabled, since the flight came
            // from the slot manager.
            Assertions.assertTrue(mSlotAdManager != null)
            mSlotAdManager!!.onAdDidDisplay(slotAdFlight.ad, slotAdFlight.slotName)
        }
        adView.addViewDidNotAppearCallback {
            Assertions.assertTrue(mSlotAdManager != null)
            mSlotAdManager!!.onAdDidNotDisplay(slotAdFlight.ad, slotAdFlight.slotName)
        }
    }

    override fun registerAdView(adView: AdView, adIdentifier: String?) {
        // Appearance and disappearance are logged only when an identifier is given and inventory
        // logging was enabled.
        if (adIdentifier != null && mAdInventoryAnalytics != null) {
            adView.addViewDidAppearCallback {
                mAdInventoryAnalytics.logAdAppearanceEvent(adIdentifier)
            }
            adView.addViewDidDisappearCallback {
                mAdInventoryAnalytics.logAdDisappearanceEvent(adIdentifier)
            }
        }
    }

    override fun nextFlightForSlot(slotName: String): SlotAdFlight? {
        Assertions.assertMainThread()
        // As with page views, asking for a flight enables slot ads lazily on first use.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.")
            setUsesSlotAds()
        }
        return slotName?.let { mSlotAdManager!!.nextFlightForSlot(slotName) }
    }

    /**
     * Whether slot ads are currently being downloaded.
     */
    override fun isDownloadingSlotAds(): Boolean {
        // The testing flag forces true; otherwise, with no slot manager the answer is false.
        return mTesting_isDownloadingSlotAds || mSlotAdManager?.isDownloadingAds() ?: false
    }

    override fun onAdAvailable(slotAdFlight: SlotAdFlight, slotName: String) {
        // Relayed through the main-thread handler so slot listeners always run on the main thread.
        postAdAvailable(slotAdFlight, slotName)
    }

    override fun onAllAdsComplete() {
        postAllAdsDownloaded()
    }

    override fun onAdSelectorInjected() {
    }

    /**
     * Blocks until initialization has finished.
     */
    private fun waitForInit() {
        // Polls every 100 ms until the initialization flag is set; an interrupt is logged and the
        // loop keeps waiting. Several callers run on the main thread, which is held for the whole
        // wait.
        while (!mInitializationDone) {
            try {
                Thread.sleep(100)
                Log.debug("Waiting for init to complete")
            } catch (e: InterruptedException) {
                Log.error(e.toString())
            }
        }
    }

    private fun postAdAvailable(slotAdFlight: SlotAdFlight?, slotName: String?) {
        // Same copy-on-delivery pattern as the persistent listener posts, applied to slot
        // listeners.
        mMainThreadHandler.post {
            for (listener in getSlotListenersCopy()) {
                listener.onAdAvailable(slotAdFlight, slotName)
            }
        }
    }


    private fun postAllAdsDownloaded() {
        mMainThreadHandler.post {
            for (listener in getSlotListenersCopy()) {
                listener.onAllAdsDownloaded()
            }
        }
    }

    /**
     * Every callback has an empty default, so subclasses override only the events they care about.
     */
    abstract class PersistentListener {

        /**
         * Fired when an ad load has failed.
         *
         * @param identifier Ad identifier.
         * @param containerDir Container directory for ads.
         */
        open fun onLoadFailed(identifier: String, containerDir: File?) {}

        /**
         * Fired when a download has started.
         *
         * @param identifier Ad identifier.
         * @param containerDir Container directory for ads.
         */
        open fun onDownloadStarted(identifier: String, containerDir: File?) {}

        /**
         * Fired while an ad is being downloaded.
         *
         * @param identifier Ad identifier.
         * @param containerDir Container directory for ads.
         * @param downloaded The number of bytes downloaded so far.
         * @param total      The total size of the ad in bytes.
         */
        open fun onDownloadProgress(
            identifier: String,
            containerDir: File?,
            downloaded: Long,
            total: Long
        ) {
        }

        /**
         * Fired when an ad load has started.
         *
         * @param identifier Ad identifier.
         * @param containerDir Container directory for ads.
         */
        open fun onLoadStarted(identifier: String, containerDir: File?) {}

        /**
         * Fired when an ad has been loaded.
         *
         * @param identifier Ad identifier.
         * @param containerDir Container directory for ads.
         */
        open fun onLoaded(identifier: String, containerDir: File?) {}

        /**
         * Fired when a local copy of an ad has started.
         *
         * @param identifier Ad identifier.
         * @param containerDir Container directory for ads.
         */
        open fun onLocalCopyStarted(identifier: String?, containerDir: File?) {}
    }

    /**
     * Unlike PersistentListener, implementers must provide both callbacks.
     */
    interface SlotListener {

        fun onAllAdsDownloaded()
        fun onAdAvailable(slotAdFlight: SlotAdFlight?, slotName: String?)
    }

    val appdataNetworking: IAppdataNetworking?
        get() = mAppdataNetworking

    /**
     * This single-thread executor is shared with MRAID, analytics, the parameter store and the
     * slot files, so their tasks run one at a time in submission order.
     */
    override fun getExecutor(): Executor {
        return mExecutor
    }

    val applicationIdentifier: String?
        get() = mApplicationIdentifier

    override fun getEventProcessor(): RichieMraidEventProcessor? {
        return mEventProcessor
    }

    val nativeRequestQueue: IUrlDownloadQueue?
        get() = mNativeRequestQueue

    override fun onAppToBackground() {
        Log.debug("")
        // Ending the inventory session before pausing the uploader lets the session-end event join
        // the queued events.
        mAdInventoryAnalytics?.endSession()
        mAnalyticsUploader!!.pause()
    }

    override fun onAppToForeground() {
        Log.debug("")
        // Refresh happens first, then analytics upload resumes, and a new inventory session starts
        // last.
        refresh()
        mAnalyticsUploader!!.resume()
        mAdInventoryAnalytics?.startSession()
    }

    companion object {
        private const val AD_SELECTOR_VERSION = 2
        /**
         * The slot selector, MRAID and analytics endpoints are all built from this base URL.
         */
        private const val BASE_URL_STRING = "https://appdata.acme.example/"

        /**
         * The public overloads chain down to the private create, defaulting to INTERNAL storage
         * and inventory logging enabled when those are not given.
         */
        @JvmStatic
        fun create(application: Application, applicationIdentifier: String): AdManager {
            return create(application, applicationIdentifier, StorageOption.INTERNAL)
        }

        @JvmStatic
        fun create(
            application: Application,
            applicationIdentifier: String,
            enableInventoryLogging: Boolean
        ): AdManager {
            return create(
                application, applicationIdentifier, StorageOption.INTERNAL,
                enableInventoryLogging
            )
        }

        @JvmStatic
        fun create(
            application: Application, applicationIdentifier: String,
            storageOption: StorageOption
        ): AdManager {
            return create(application, applicationIdentifier, storageOption, true)
        }

        @JvmStatic
        fun create(
            application: Application,
            applicationIdentifier: String,
            storageOption: StorageOption,
            enableInventoryLogging: Boolean
        ): AdManager {
            // A fresh AppdataNetworking is created for each manager built through the public
            // factories.
            return create(
                application, applicationIdentifier, storageOption,
                AppdataNetworking(application), enableInventoryLogging
            )
        }

        @JvmStatic
        private fun create(
            application: Application,
            applicationIdentifier: String,
            storageOption: StorageOption,
            appdataNetworking: IAppdataNetworking,
            enableInventoryLogging: Boolean
        ): AdManager {

            // Only schedules the cleanup on the filesystem executor, so the AdManager below is
            // built before the deletion runs.
            checkForExistingDataAndDeleteIfNeeded(
                application,
                applicationIdentifier,
                storageOption
            )
            return AdManager(
                application,
                applicationIdentifier,
                baseDirForStorageOption(
                    application,
                    applicationIdentifier,
                    storageOption
                ),
                appdataNetworking,
                enableInventoryLogging
            )
        }

        @JvmStatic
        fun getRectForDrawingPlaceholderImage(bitmap: Bitmap, dstRect: Rect): Rect? {
            // Delegates directly to PlaceholderImages.
            return PlaceholderImages.getRectForDrawingPlaceholderImage(bitmap, dstRect)
        }

        @JvmStatic
        fun getPlaceholderImage(
            identifier: String,
            containerDir: File,
            drawDebugText: Boolean
        ): Bitmap? {
            // The orientation comes from the system resources, so the portrait or landscape
            // placeholder follows the device configuration and not any particular activity.
            val isPortrait = Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            return PlaceholderImages.getPlaceholderImage(identifier, containerDir, isPortrait)
        }

        @JvmStatic
        fun getPlaceholderImage(slotAdFlight: SlotAdFlight, drawDebugText: Boolean): Bitmap? {
            // Resolves the flight's ad identifier and container directory, then uses the same
            // lookup as above.
            return getPlaceholderImage(
                slotAdFlight.ad.identifier,
                slotAdFlight.ad.containerDir,
                drawDebugText
            )
        }

        private fun getRichieAdsDataDir(baseDir: File, applicationIdentifier: String): File {
            // The directory name is a fixed prefix plus the application identifier, so different
            // identifiers never share a data directory.
            return File(baseDir, "RichieAds-$applicationIdentifier")
        }

        private fun checkForExistingDataAndDeleteIfNeeded(
            application: Application,
            applicationIdentifier: String,
            storageOption: StorageOption
        ) {
            // Runs on the shared filesystem executor, so creation returns before the deletion
            // happens. The check looks at the opposite storage location from the one requested: an
            // INTERNAL request clears any leftover external data, and an EXTERNAL request clears
            // any leftover internal data.
            ExecutorPool.fsExecutor.execute(Runnable {
                // A local copy is needed because the lambda flips the requested option to the
                // opposite one.
                var storageOption = storageOption
                if (storageOption === StorageOption.INTERNAL) {
                    if (StorageOption.sdCardFilesDir(application) == null) {
                        Log.debug("No SD card in device.")
                        return@Runnable
                    }
                    storageOption = StorageOption.EXTERNAL
                } else if (storageOption === StorageOption.EXTERNAL) {
                    storageOption = StorageOption.INTERNAL
                } else {
                    // Any other option throws inside the executor task, not in the caller of
                    // create.
                    throw IllegalArgumentException("Invalid data dir location")
                }
                val baseDir = baseDirForStorageOption(
                    application, applicationIdentifier,
                    storageOption
                )
                // Nothing is done if the opposite location has no data directory; a failed
                // deletion is only logged.
                if (baseDir.exists()) {
                    Log.debug("Old data dir found at '$baseDir', deleting...")
                    if (Helpers.deleteDirectory(
                            baseDir
                        )
                    ) {
                        Log.debug("Old data deleted successfully.")
                    } else {
                        Log.debug("Deleting old data failed.")
                    }
                }
            })
        }

        private fun baseDirForStorageOption(
            application: Application,
            applicationIdentifier: String, storageOption: StorageOption
        ): File {
            // INTERNAL resolves under the app files directory; EXTERNAL needs an SD card files
            // directory and throws IllegalArgumentException without one.
            when (storageOption) {
                StorageOption.INTERNAL -> return getRichieAdsDataDir(
                    application.getFilesDir(),
                    applicationIdentifier
                )
                StorageOption.EXTERNAL -> {
                    val externalFilesDir = StorageOption.sdCardFilesDir(application)
                        ?: throw IllegalArgumentException("SD card not found")
                    return getRichieAdsDataDir(externalFilesDir, applicationIdentifier)
                }
                else -> throw IllegalArgumentException("Unknown storage option")
            }
        }

        /**
         * Moves the legacy cache-based directory into the new location only when the destination
         * does not exist yet, the destination is not on the SD card, and the legacy directory
         * exists.
         */
        private fun migrateLegacyDataDir(context: Context, richieDataDir: File) {
            if (richieDataDir.exists()) {
                Log.debug("Destination dir already exists, no need to migrate.")
                return
            }

            val sdCardFilesDir: File? = StorageOption.sdCardFilesDir(context)
            if (sdCardFilesDir != null && richieDataDir.absolutePath.startsWith(sdCardFilesDir.absolutePath)) {
                Log.warn("Destination dir is on SD card, not migrating.")
                return
            }

            val oldRichieDataDir = getLegacyRichieDataDir(context)
            if (!oldRichieDataDir.exists()) {
                Log.debug("Legacy data dir doesn't exist, no need to migrate.")
                return
            }

            // renameTo is a single move, so no copy is made; the slot ad container directories are
            // remapped only after the move succeeds, and a failed move is logged and left in
            // place.
            if (oldRichieDataDir.renameTo(richieDataDir)) {
                AdDiskMapper.migrateSlotAdContainerDirs(oldRichieDataDir, richieDataDir)
                Log.debug("Migration successful.")
            } else {
                Log.error("Could not move old data directory.")
            }
        }

        private fun getLegacyRichieDataDir(context: Context): File {
            // The legacy location sits under the cache directory, which the system may clear on
            // its own.
            return File(context.getCacheDir(), "RichieData")
        }

        @JvmStatic
        fun reset(application: Application, storageOption: StorageOption, applicationIdentifier: String) {
            // Deletes the data directory for the given option, the legacy directory and the
            // analytics database, in that order; any exception is logged rather than thrown.
            Log.info("Deleting all Acme Ads content.")
            try {
                val baseDir = baseDirForStorageOption(
                    application,
                    applicationIdentifier,
                    storageOption
                )
                if (Helpers.deleteDirectory(
                        baseDir
                    )
                ) {
                    Log.debug("Data dir deleted.")
                } else {
                    Log.warn("Could not delete data dir.")
                }
                val oldBaseDir = getLegacyRichieDataDir(application)
                if (Helpers.deleteDirectory(oldBaseDir)) {
                    Log.debug("Legacy data dir deleted.")
                } else {
                    Log.warn("Could not delete legacy data dir.")
                }
                // The analytics database is keyed by application identifier, so only this
                // identifier's events are removed.
                AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationIdentifier)
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    /**
     * Must be called on the main thread.
     *
     * @param mApplication           Application instance.
     * @param mApplicationIdentifier Application identifier.
     * @param mBaseDir               Base directory for ad data.
     * @param mAppdataNetworking     Networking
     * @param enableInventoryLogging True to log ad inventory events, false to avoid it.
     */
    constructor(
        mApplication: Application,
        mApplicationIdentifier: String,
        mBaseDir: File,
        mAppdataNetworking: IAppdataNetworking,
        enableInventoryLogging: Boolean
    ) : super() {
        println("Acme Ads version 202208005")
        // Networking is assigned before the checks below, so it is already set if one of them
        // throws.
        this.mAppdataNetworking = mAppdataNetworking
        Assertions.assertMainThread()
        // An empty or null-like identifier is rejected before any files or queues are created.
        if (TextUtils.isEmpty(mApplicationIdentifier)) throw IllegalArgumentException("Invalid application identifier.")
        // Both the INTERNET and ACCESS_NETWORK_STATE permissions must be declared, or construction
        // fails with IllegalStateException.
        if (mApplication.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) throw IllegalStateException(
            "Acme requires permission 'android.permission.INTERNET'."
        )
        if (mApplication.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) throw IllegalStateException(
            "Acme requires permission 'android.permission.ACCESS_NETWORK_STATE'."
        )
        Log.debug("Starting Acme with application id '$mApplicationIdentifier'.")
        // Migration runs before configureDirectories, so a legacy directory moved into place
        // counts as existing and is not recreated.
        migrateLegacyDataDir(mApplication, mBaseDir)
        this.mApplication = mApplication
        this.mApplicationIdentifier = mApplicationIdentifier
        this.mBaseDir = mBaseDir
        mApplicationLifecycle = ApplicationLifecycle(mApplication, this)
        // Ad packages are downloaded through their own named queue, separate from the MRAID native
        // request queue created below.
        mAdPackagesDownloadQueue = URLDownloadQueue(
            "fi.selbenix.ads.AdManager.packages",
            mApplication, mAppdataNetworking
        )
        // The base directory must exist before initializeAdOperations starts loading state from
        // it.
        configureDirectories()
        // Starts the asynchronous state load; the rest of the constructor continues without
        // waiting for it.
        initializeAdOperations()
        val mraidBaseUrl = BASE_URL_STRING
        mMraidFiles = MraidFiles(mBaseDir, "202208005", ".mraid.js")
        mMraidManager =
            MraidManager(mraidBaseUrl, "202208005", mBaseDir, mExecutor, mAppdataNetworking, mMraidFiles)
        val analyticsTokenDownloader = AnalyticsUserTokenDownloader(
            mraidBaseUrl + "analytics-upload/v1/new-token",
            mAppdataNetworking
        )
        val analyticsEventCacheFile = File(mBaseDir, "analyticscache.json")
        val clock = NormalClock()
        val plugins: Array<EventStorePlugin>
        // With inventory logging on, the same AdInventoryAnalytics object is both kept for logging
        // calls and added as an event-store plugin, with random UUID strings supplied as
        // identifiers.
        if (enableInventoryLogging) {
            val analytics = AdInventoryAnalytics(
                {
                    UUID.randomUUID().toString()
                },
                clock
            )
            mAdInventoryAnalytics = analytics
            plugins = arrayOf(mAppdataNetworking.eventStorePlugin, analytics)
        } else {
            mAdInventoryAnalytics = null
            plugins = arrayOf(mAppdataNetworking.eventStorePlugin)
        }
        mAnalyticsUploader =
            AnalyticsUploader(mApplicationIdentifier, analyticsTokenDownloader, UiThreadExecutor,
            mExecutor,
            mraidBaseUrl + "analytics-upload/v2/events",
            mAppdataNetworking,
            plugins
        )
        // The uploader is started right away, before the parameter store and event processor
        // exist.
        mAnalyticsUploader!!.start(mApplication)

        val globalParametersFile = File(mBaseDir, "persisted_ad_parameters.json")
        // Parameters persist as JSON in the base directory and are written on the shared executor.
        mGlobalParametersStore = KeyValueStore(globalParametersFile, mExecutor, clock)
        mNativeRequestQueue = URLDownloadQueue(
            "MRAID native request queue", mApplication
        )
        val mraidNativeRequest =
            MraidNativeRequest(mNativeRequestQueue)
        // The MRAID event processor combines analytics, persisted parameters and native requests,
        // so ad creatives can reach all three.
        mEventProcessor = RichieMraidEventProcessor(
            mAnalyticsUploader, mGlobalParametersStore, mraidNativeRequest
        )
        // Assigned last; refresh dereferences it, so foreground handling needs construction to
        // have finished.
        mConnectivityManager = mApplication.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager?
    }
}
