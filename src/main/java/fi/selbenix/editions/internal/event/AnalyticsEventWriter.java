package fi.selbenix.editions.internal.event;

import android.app.Activity;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.catalog.MaggioIssueByIdProvider;
import fi.selbenix.maggio.reader.AnalyticsListener;

import java.util.Date;
import java.util.UUID;

/** Logs analytics events when notified by the reader engine. */
public enum AnalyticsEventWriter implements AnalyticsListener {
    /**
     * Single shared listener; all state below is process-wide.
     */
    INSTANCE;

    private static final String KEY_START_TIME = "start_time";

    private boolean mConfigured;
    private boolean mPageViewIncludesDuration;
    private EventWriter mEventWriter;
    private MaggioIssueByIdProvider mIssueProvider;
    /**
     * Holds the page view awaiting its duration in one-event-per-page mode; it carries
     * KEY_START_TIME until sent.
     */
    private Event mPendingPageViewEvent;

    AnalyticsEventWriter() {
        mConfigured = false;
        mPageViewIncludesDuration = false;
    }

    private Event eventWithIssueInfo(String fmt, AnalyticsInfo analyticsInfo) {
        return eventWithIssueInfo(fmt, null, analyticsInfo);
    }

    private Event eventWithIssueInfo(String fmt, Activity activity,
            AnalyticsInfo analyticsInfo) {
        Event event = Event.create(fmt, activity);
        if (analyticsInfo != null) {
            // Requires configure() to have set the provider, and throws if the issue ID is not a
            // valid UUID string.
            MaggioIssue maggioIssue = mIssueProvider.issue(UUID.fromString(analyticsInfo.getIssueID()));
            String product = analyticsInfo.getProduct();
            // The explicit product wins; the catalog issue is only a fallback.
            if (product == null && maggioIssue != null) {
                product = maggioIssue.getProduct();
            }
            String organization = maggioIssue != null ? maggioIssue.getOrganizationTag() : null;
            event = event
                    .withAttribute("ProductName", analyticsInfo.getProductName())
                    .withAttribute("IssueName", analyticsInfo.getIssueTitle())
                    .withAttribute("ProductTag", analyticsInfo.getProductTag())
                    .withAttribute("Product", product)
                    .withAttribute("Organization", organization)
                    .withAttribute("IssueGuid", analyticsInfo.getIssueID());
        }
        return event;
    }

    private void addPageViewEvent(Event event, Date startTime) {
        // The start time rides on the event as an attribute, so the event itself is the only state
        // needed for duration.
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, startTime.getTime());
    }

    private void sendPendingPageViewEvent(Date endTime) {
        if (mPendingPageViewEvent == null
            || mPendingPageViewEvent.getAttributes() == null
            || !mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)) {
            return;
        }
        // The attribute is known to be present here, so the null default is never unboxed.
        long startTime = (long)mPendingPageViewEvent.getAttributes()
            .getOrDefault(KEY_START_TIME, null);
        // Whole seconds, truncated: 2.9 s gives 2.
        long timeOnPage = (endTime.getTime() - startTime) / 1000;
        // A negative duration, such as after a clock change, drops the pending event without
        // clearing it, so a later call retries it.
        if (timeOnPage < 0) {
            Log.warn("Invalid duration: " + timeOnPage);
            return;
        }
        // Removes the internal start time so it is not written out with the event.
        mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
        mEventWriter.write(mPendingPageViewEvent.withAttribute("PageViewDuration", timeOnPage));
        mPendingPageViewEvent = null;
    }

    /**
     * Configures the event writer for logging events.
     *
     * Should be called before objects which will produce events are initialized.
     *
     * @param onePageViewEventPerPage One "Did navigate to page" event should be sent when the page
     *                                is left (either the next one becomes visible or the view gets
     *                                stopped) with duration attribute included, instead of sending
     *                                one "Did navigate to page" event with each page becoming
     *                                visible.
     * @param eventWriter Logger for analytics events produced by the reader engine.
     * @param issueProvider A provider which provides issues based on issue guid, used to get the
     *                      organization tag from Maggio issue object.
     */
    public void configure(boolean onePageViewEventPerPage,
                          EventWriter eventWriter,
                          MaggioIssueByIdProvider issueProvider) {
        // Reconfiguring is allowed; later values overwrite earlier ones.
        if (mConfigured) {
            Log.debug("Already configured.");
        }
        mPageViewIncludesDuration = onePageViewEventPerPage;
        mEventWriter = eventWriter;
        mIssueProvider = issueProvider;
        mConfigured = true;
    }

    /**
     * Notifies that the user has closed the TOC list within the reader activity.
     *
     * @param analyticsInfo Description of the current issue and app state.
     * @param orientation Orientation of the device.
     */
    @Override
    public void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did close TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    /**
     * Notifies that the user has started filling a crossword puzzle.
     *
     * @param analyticsInfo Description of the current issue and app state.
     * @param pageIndex Page index in issue page list (includes cover pages).
     * @param contentPageIndex Page index in issue contents page list (includes only content pages).
     * @param pageTitle Page title.
     * @param pageCategory Page category.
     * @param pageAnalyticsID Extra information to track usage.
     * @param orientation Orientation of the device.
     */
    @Override
    public void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo,
                                    int pageIndex,
                                    int contentPageIndex,
                                    String pageTitle,
                                    String pageCategory,
                                    String pageAnalyticsID,
                                    String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Event event = eventWithIssueInfo("Did start filling crossword", analyticsInfo)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(pageIndex + 1))
                .withAttribute("IssueContentPageNumber", Integer.toString(contentPageIndex + 1))
                .withAttribute("IssuePageTitle", pageTitle)
                .withAttribute("IssuePageCategory", pageCategory)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);
        mEventWriter.write(event);
    }

    /**
     * Notifies that the reading activity has been destroyed.
     *
     * Sends the pending page view event, if any.
     *
     * @param analyticsInfo Description of the current issue and app state.
     */
    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        sendPendingPageViewEvent(new Date());
        // The pending page view is flushed first so it is written before the destroy event.
        mEventWriter.write(eventWithIssueInfo("Did destroy reading activity", analyticsInfo));
    }

    /**
     * Notifies that a link on a page has been opened.
     *
     * @param analyticsInfo Description of the current issue and app state.
     * @param pageGuid GUID of the page that opened the link.
     * @param url URL where the link leads.
     */
    @Override
    public void onLinkClicked(AnalyticsInfo analyticsInfo,
                              String pageGuid,
                              String url) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        // Rejected here because link events are meaningless without issue info; other handlers
        // accept null.
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Page did open link", analyticsInfo)
            .withAttribute("IssuePageGuid", pageGuid)
            .withAttribute("URL", url));
    }

    /**
     * Notifies that the user has navigated to view a new page.
     *
     * @param activity Activity showing the page.
     * @param analyticsInfo Description of the current issue and app state.
     * @param pageIndex Page index in issue page list (includes cover pages).
     * @param contentPageIndex Page index in issue contents page list (includes only content pages).
     * @param pageCount Number of pages in the issue.
     * @param pageGuid Guid of the page.
     * @param pageTitle Page title.
     * @param pageCategory Page category.
     * @param pageAnalyticsID Extra information to track usage.
     * @param gesture What action was taken to open this page.
     * @param orientation Orientation of the device.
     */
    @Override
    public void onNavigatedToPage(Activity activity,
                                  AnalyticsInfo analyticsInfo,
                                  int pageIndex,
                                  int contentPageIndex,
                                  int pageCount,
                                  String pageGuid,
                                  String pageTitle,
                                  String pageCategory,
                                  String pageAnalyticsID,
                                  String gesture,
                                  String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("Page number: " + pageIndex);
        Event event = eventWithIssueInfo("Did navigate to page", activity, analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(pageIndex + 1))
                .withAttribute("IssueContentPageNumber", Integer.toString(contentPageIndex + 1))
                .withAttribute("IssuePageCount", Integer.toString(pageCount))
                .withAttribute("IssuePageGuid", pageGuid)
                .withAttribute("IssuePageTitle", pageTitle)
                .withAttribute("IssuePageCategory", pageCategory)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);
        // In duration mode, leaving a page completes the previous page's event using the same
        // timestamp as the new page's start, so consecutive durations do not overlap or leave
        // gaps.
        if (mPageViewIncludesDuration) {
            Date now = new Date();
            sendPendingPageViewEvent(now);
            addPageViewEvent(event, now);
        } else {
            mEventWriter.write(event);
        }
    }

    /**
     * Notifies that the user has navigated to the thumbnail grid view inside the publication.
     *
     * @param analyticsInfo Description of the current issue and app state.
     * @param gesture What action was taken to open this view.
     * @param orientation Orientation of the device.
     */
    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo,
                                           String gesture,
                                           String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("");
        mEventWriter.write(eventWithIssueInfo("Did navigate to page grid view", analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation));
    }

    /**
     * Notifies that the user has opened the TOC list within the reader activity.
     *
     * @param analyticsInfo Description of the current issue and app state.
     * @param orientation Orientation of the device.
     */
    @Override
    public void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did open TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    /**
     * Notifies that the user has rotated the device.
     *
     * @param analyticsInfo Description of the current issue and app state.
     * @param orientation Orientation of the device.
     */
    @Override
    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Did rotate to orientation", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    /**
     * Logs any pending events.
     *
     * Useful when the activity or application is about to stop.
     */
    public void logPendingEvents() {
        // Can run before configure(): with nothing pending it returns early; otherwise
        // mEventWriter must be set.
        sendPendingPageViewEvent(new Date());
    }

}
