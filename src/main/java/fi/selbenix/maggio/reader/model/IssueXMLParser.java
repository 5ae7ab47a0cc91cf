/*
 * Turns an issue manifest XML stream into an Issue holding articles, pages, per-orientation page
 * files, HTML overlays and ad descriptions. The public parse method opens an Android pull parser
 * and hands it to parseIssueWithParser, which sends the "items" element to parseArticles; that
 * sends each "page" to parsePage, which sends "objects_positioned" to parseObjectsPositioned and
 * each "object" to parseObject. Every one of these methods shares the same pull parser cursor:
 * each starts on its own START_TAG and returns with the cursor on its END_TAG, and the caller's
 * next() moves past it. An ad map is created for each "items" element and filled by parseObject.
 * After the walk, spread-layout issues get their ad pages resized and their spreads locked to an
 * orientation that all of their pages share.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Apart from the date formatter, nothing is kept between calls. Each parse builds a fresh object
 * graph from the stream it is given.
 */
public class IssueXMLParser {

    /**
     * Passing a null namespace to require() means the element's namespace is not checked, only its
     * type and name. This matches the parser being created with namespace processing turned off.
     */
    private static final String ns = null;

    /**
     * Guards the file and overlay elements that are only meaningful inside a "verticalpage" or
     * "horizontalpage" element. Outside of those, parsePage keeps pageOrientation null, so a stray
     * element fails with its name in the message.
     */
    private void checkCurrentPageOrientationAtElement(PageOrientation pageOrientation, String element) throws XMLParsingException {
        if (pageOrientation == null){
            throw new XMLParsingException("Current pageOrientation is null in '" + element + "' element");
        }
    }

    /**
     * Creates the orientation's file reference on first use, so that "ppreview", "content_data",
     * "mdf", "bitmap_store" and "text_store" under one orientation all fill the same reference
     * object instead of replacing each other.
     */
    private PageFileReference currentPageFileReference(PageOrientation pageOrientation) {
        if (pageOrientation.getPageFileReference() == null) {
            PageFileReference pageFileReference = new PageFileReference();
            pageOrientation.setPageFileReference(pageFileReference);
            return pageFileReference;
        }
        return pageOrientation.getPageFileReference();
    }

    /**
     * A missing attribute counts as false; any other value goes through parseBoolean's rules.
     */
    private boolean getBooleanAttribute(XmlPullParser xmlPullParser, String attribute) {
        String attributeValue = xmlPullParser.getAttributeValue(null, attribute);
        return (attributeValue != null) && parseBoolean(attributeValue);
    }

    /**
     * Builds an orientation from the attributes of the current start tag. Width and height are
     * required; the original size is optional and becomes null when either of its attributes is
     * missing. Out-of-range or non-numeric values fail inside getSizeAttributes.
     */
    private PageOrientation getPageOrientation(XmlPullParser xmlPullParser, Orientation orientation) throws XMLParsingException {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        Size pageSize = getSizeAttributes(xmlPullParser, "width", "height");
        if (pageSize != null) {
            pageOrientation.setPageSize(pageSize);
        } else {
            throw new XMLParsingException("Page size cannot be null");
        }
        pageOrientation.setOriginalPageSize(getSizeAttributes(xmlPullParser, "original_width", "original_height"));
        return pageOrientation;
    }

    /**
     * Returns null only when one of the two attributes is absent. Both values must lie in 1..9999.
     * For example, width="768" height="1024" gives Size(768, 1024), width="0" throws
     * XMLParsingException, and width="abc" lets Integer.parseInt throw NumberFormatException.
     */
    private Size getSizeAttributes(XmlPullParser xmlPullParser, String widthAttributeName, String heightAttributeName) throws XMLParsingException {
        String width = xmlPullParser.getAttributeValue(null, widthAttributeName);
        String height = xmlPullParser.getAttributeValue(null, heightAttributeName);
        Size size;
        if (width != null && height != null) {
            int widthValue = Integer.parseInt(width);
            int heightValue = Integer.parseInt(height);
            if (widthValue > 0 && widthValue < 10000 && heightValue > 0 && heightValue < 10000) {
                size = new Size(widthValue, heightValue);
            } else {
                throw new XMLParsingException("Invalid size");
            }
        } else {
            size = null;
        }
        return size;
    }

    /**
     * Must be entered with the cursor on the "items" start tag. Each "item" start creates an
     * Article whose showInToc defaults to true, along with a fresh page list. Child elements fill
     * that article, and the "item" end attaches the pages and appends the article. Reaching the
     * document end before "</items>" throws.
     */
    private ArrayList<Article> parseArticles(XmlPullParser xmlPullParser, HashMap<String, AdInfo> adInfos, boolean isRichieAdsAllowed) throws XmlPullParserException, IOException, XMLParsingException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "items");
        int n;
        ArrayList<Article> articles = new ArrayList<>();
        Article currentArticle = null;
        ArrayList<Page> currentPages = null;
        // The cursor is read before it is advanced, so the first pass sees the "items" tag itself,
        // which matches no branch. Because parsePage consumes a whole page subtree, tags such as
        // "guid" inside a page never reach the article branches here.
        while ((n = xmlPullParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
            if (n != XmlPullParser.START_TAG) {
                if (n == XmlPullParser.END_TAG) {
                    String element = xmlPullParser.getName();
                    if (element.equals("item")) {
                        if (currentArticle != null) {
                            currentArticle.setPages(currentPages);
                            articles.add(currentArticle);
                            currentArticle = null;
                            currentPages = null;
                        } else {
                            throw new XMLParsingException("No article in '" + element + "' element end.");
                        }
                    } else {
                        if (element.equals("items")) {
                            if (currentArticle != null) {
                                throw new XMLParsingException("Article not null in '" + element + "' element end.");
                            }
                            // Leaves the cursor on "</items>" so that the issue loop's next()
                            // continues after it.
                            break;
                        }
                    }
                }
            } else {
                String element = xmlPullParser.getName();
                if (element.equals("item")) {
                    if (currentArticle != null) {
                        throw new XMLParsingException("Current article is not null when starting a new one");
                    }
                    currentArticle = new Article();
                    currentArticle.setShowInToc(true);
                    currentPages = new ArrayList<>();
                } else if (element.equals("id")) {
                    if (currentArticle != null) {
                        // parseText returns "" for an empty element, so an article can end up with
                        // an empty ID rather than a null one.
                        currentArticle.setID(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                } else if (element.equals("id")) {
                    if (currentArticle != null) {
                        currentArticle.setID(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                } else if (element.equals("guid")) {
                    if (currentArticle != null) {
                        currentArticle.setGuid(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                } else if (element.equals("category")) {
                    if (currentArticle != null) {
                        currentArticle.setKicker(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                } else if (element.equals("title")) {
                    if (currentArticle != null) {
                        currentArticle.setTitle(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                }  else if (element.equals("description")) {
                    if (currentArticle != null) {
                        currentArticle.setShortDescription(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                }  else if (element.equals("author")) {
                    if (currentArticle != null) {
                        currentArticle.setAuthor(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                }  else if (element.equals("intent")) {
                    if (currentArticle != null) {
                        String value = parseText(xmlPullParser);
                        // Only the exact text "not_shown_in_toc" hides the article. For example,
                        // "NOT_SHOWN_IN_TOC" or an empty intent keeps it in the table of contents.
                        currentArticle.setShowInToc(value == null || !value.equals("not_shown_in_toc"));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                } else if (element.equals("spread_layout")) {
                    if (currentArticle != null) {
                        String value = parseText(xmlPullParser);
                        // Only "right" selects FIRST_PAGE_ON_RIGHT; any other text, including "",
                        // resets the article to DEFAULT.
                        if (value != null && value.equals("right")) {
                            currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
                        } else {
                            currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                        }
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                } else if (element.equals("author")) {
                    if (currentArticle != null) {
                        currentArticle.setAuthor(parseText(xmlPullParser));
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                } else if (element.equals("page")) {
                    if (currentArticle != null) {
                        // A null result means the page was marked as replaceable by ads while the
                        // issue has an ad slot, so the page is dropped from the article.
                        // currentPages is never null here because it is created together with
                        // currentArticle.
                        Page page = parsePage(xmlPullParser, adInfos, isRichieAdsAllowed);
                        if (page != null) {
                            page.setArticle(currentArticle);
                            currentPages.add(page);
                        }
                    } else {
                        throw new XMLParsingException("No article in '" + element + "' element.");
                    }
                }
            }
            xmlPullParser.next();
        }
        // After the break the current event is the "items" END_TAG, so this check fires only when
        // the loop ran out of document.
        if (xmlPullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new XMLParsingException("Unexpected articles parsing end reached");
        }
        return articles;
    }

    /**
     * The expected format looks like "2015-03-01 08:00:00 +0200", with the numeric zone offset
     * required. Locale.US keeps the parsing independent of the device locale. SimpleDateFormat
     * holds mutable state, so calls on one parser instance must not overlap across threads.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * An absent or empty date gives null. A malformed date is only logged and also gives null, so
     * an issue never fails because of its published date.
     */
    private Date parseDate(String toParse) {
        if(toParse == null || toParse.length() == 0) {
            return null;
        }
        Date parsed = null;
        try {
            parsed = mDateFormat.parse(toParse);
        } catch(ParseException e) {
            Log.warn("Coulnd't parse date '" + toParse + "'.");
        }
        return parsed;
    }

    private String parseFilePath(String toParse) throws XmlPullParserException, IOException, XMLParsingException {
        String fileProtocol = "file://";
        if (!toParse.startsWith(fileProtocol)) {
            return null;
        }
        return toParse.substring(fileProtocol.length());
    }

    /**
     * Expects the cursor on the root "issue" start tag. The issue object is created from that
     * tag's attributes, so every child branch requires it to exist. Invalid attributes end the
     * parse early with null rather than an exception.
     */
    private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
        parser.require(XmlPullParser.START_TAG, ns, "issue");

        int n;
        Issue issue = null;
        // The "issue" end tag does not break out of the loop, so scanning continues to the end of
        // the document. Here that end is the normal exit, not an error.
        while ((n = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
            if (n != XmlPullParser.START_TAG) {
                if (n == XmlPullParser.END_TAG) {
                    String element = parser.getName();
                    if (element.equals("issue")) {

                    }
                }
            } else {
                String element = parser.getName();
                if (element.equals("issue")) {
                    String zoomEnabled = parser.getAttributeValue(null, "zoom_enabled");
                    String useSpreads = parser.getAttributeValue(null, "use_spreads");
                    String maxZoomStr = parser.getAttributeValue(null, "maximum_zoom_factor");
                    // maximum_zoom_factor, metadata_version and package_version are effectively
                    // mandatory. A missing or non-numeric value makes Float.parseFloat or
                    // Integer.parseInt throw, which is an exception path rather than the logged
                    // validation below.
                    float maximumZoomFactor = Float.parseFloat(maxZoomStr);
                    String publishedDate = parser.getAttributeValue(null, "published_date");
                    String displayType = parser.getAttributeValue(null, "display_type");
                    String productName = parser.getAttributeValue(null, "product_name");
                    String productTag = parser.getAttributeValue(null, "product_tag");
                    String product = parser.getAttributeValue(null, "product");
                    int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                    int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                    String guid = parser.getAttributeValue(null, "guid");
                    String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");
                    boolean success = true;
                    // The soft validation works as follows. guid and use_spreads must be present,
                    // both version numbers must reach Issue.METADATA_VERSION_MINIMUM, and the zoom
                    // factor must lie in 1..10. For example, maximum_zoom_factor="12" or "0.5"
                    // rejects the issue.
                    if (guid == null || useSpreads == null) {
                        success = false;
                    } else if (metadataVersion < Issue.METADATA_VERSION_MINIMUM || packageVersion < Issue.METADATA_VERSION_MINIMUM || maximumZoomFactor < 1 || maximumZoomFactor > 10) {
                        success = false;
                    }

                    if (success) {
                        Date date = parseDate(publishedDate);

                        issue = new Issue();
                        issue.setGUID(guid);
                        issue.setMetadataVersion(metadataVersion);
                        issue.setPackageVersion(packageVersion);
                        issue.setVariantName(displayType);
                        issue.setProductName(productName);
                        issue.setProductTag(productTag);
                        issue.setProduct(product);
                        issue.setPublishDate(date);
                        // A missing zoom_enabled attribute reaches parseBoolean as null and yields
                        // false.
                        issue.setSupportsZooming(parseBoolean(zoomEnabled));
                        issue.setMaximumZoomFactor(maximumZoomFactor);
                        issue.setUsesSpreadLayout(parseBoolean(useSpreads));
                        issue.setAdSlotName(adSlotName);
                    } else {
                        Log.warn("Invalid issue element attributes:");
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                        }
                        // Returns before the rest of the document is read; parsePrivate's finally
                        // block still closes the stream.
                        return null;
                    }
                } else if (element.equals("prerenderportraitsize_unzoomed")) {
                    if (issue != null) {
                        issue.setSupportsPortrait(true);
                    } else {
                        throw new XMLParsingException("No issue in '" + element + "' element.");
                    }
                } else if (element.equals("prerenderlandscapesize_unzoomed")) {
                    if (issue != null) {
                        issue.setSupportsLandscape(true);
                    } else {
                        throw new XMLParsingException("No issue in '" + element + "' element.");
                    }
                } else if (element.equals("issuedescription")) {
                    if (issue != null) {
                        issue.setTitle(parseText(parser));
                    } else {
                        throw new XMLParsingException("No issue in '" + element + "' element.");
                    }
                } else if (element.equals("longdescription")) {
                    if (issue != null) {
                        issue.setLongDescription(parseText(parser));
                    } else {
                        throw new XMLParsingException("No issue in '" + element + "' element.");
                    }
                } else if (element.equals("items")) {
                    if (issue != null) {
                        // A new ad map is created for each "items" element, and the setters below
                        // replace earlier values. If there are several "items" elements, the last
                        // one determines the issue's articles and ads.
                        HashMap<String, AdInfo> adInfos = new HashMap<>();
                        // A non-null ad slot name turns on the dropping of ad-replaceable pages in
                        // parsePage.
                        ArrayList<Article> articles = parseArticles(parser, adInfos, issue.getAdSlotName() != null);
                        for (Article article : articles) {
                            article.setIssue(issue);
                        }
                        issue.setArticles(articles);
                        issue.setAdInfos(adInfos);
                    } else {
                        throw new XMLParsingException("No issue in '" + element + "' element.");
                    }
                } else if (element.equals("common_bitmap_store")) {
                    // Relies on the "issue" element having already created the issue. A value that
                    // is not a file URL stores a null path.
                    issue.setCommonBitmapStorePath(parseFilePath(parseText(parser)));
                }
            }
            parser.next();
        }

        // The post-pass runs only for spread layouts. It visits the pages in the order
        // issue.getPages() returns them, and it acts only on pages that received an ad ID from a
        // "richie_ad" object.
        if (issue != null && issue.usesSpreadLayout()) {
            for (Page page : issue.getPages()) {
                if (page.getAdID() != null) {
                    if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
                        // Gives the ad page a landscape orientation sized to the screen's
                        // landscape size, with an empty file reference. This lets the page take
                        // part in landscape spreads.
                        PageOrientation pageOrientation = new PageOrientation();
                        pageOrientation.setOrientation(Orientation.LANDSCAPE);
                        pageOrientation.setPageSize(issue.getScreenLandscapeSize());
                        pageOrientation.setPageFileReference(new PageFileReference());
                        page.setLandscapePageOrientation(pageOrientation);
                    }
                    if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT)) {
                        // An existing portrait orientation of an ad page is resized to the
                        // screen's portrait size, replacing whatever size the manifest gave it.
                        page.getPortraitPageOrientation().setPageSize(issue.getScreenPortraitSize());
                    }
                }
            }
            // A spread whose pages don't all support both orientations is locked to the one they share
            for (Spread spread : issue.getSpreads()) {
                // For example, take a spread of two pages where one has both orientations and the
                // other has only portrait. isPortrait stays true and isLandscape becomes false, so
                // the spread is forced to PORTRAIT. The assertion requires that at least one
                // orientation is shared by every page.
                boolean isPortrait = true;
                boolean isLandscape = true;
                for (Page page : spread.getPages()) {
                    isPortrait = isPortrait && page.hasPageOrientationForOrientation(Orientation.PORTRAIT);
                    isLandscape = isLandscape && page.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
                }
                Assertions.assertTrue(isPortrait || isLandscape);
                if (!(isPortrait && isLandscape)) {
                    spread.setForcedPageOrientation(isPortrait ? Orientation.PORTRAIT : Orientation .LANDSCAPE);
                }
            }
        }

        return issue;
    }

    /**
     * Called with the cursor on an "object" start tag and returns on its end tag. It collects the
     * object's type, root path and intrinsic size, and adds an HtmlOverlay to the orientation only
     * when the type was "htmloverlay". A "richie_ad" child is recorded whatever the type.
     */
    private void parseObject(XmlPullParser xmlPullParser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {

        xmlPullParser.require(XmlPullParser.START_TAG, null, "object");
        boolean isHtmlOverlay = false;
        int n = xmlPullParser.getEventType();
        String root = null;
        Size intrinsicSize = null;
        while (n != XmlPullParser.END_DOCUMENT) {
            if (n == XmlPullParser.START_TAG) {
                String element = xmlPullParser.getName();
                if (element.equals("type")) {
                    String value = parseText(xmlPullParser);
                    // parseText never returns null, so equals is always called on a string,
                    // possibly an empty one.
                    if (value.equals("htmloverlay")) {
                        isHtmlOverlay = true;
                    }
                } else if (element.equals("root")) {
                    root = parseFilePath(parseText(xmlPullParser));
                } else if (element.equals("intrinsic_size")) {
                    // Unlike getSizeAttributes, both attributes are required here. A missing one
                    // reaches Integer.parseInt as null and throws NumberFormatException; the range
                    // rule is the same 1..9999.
                    String width = xmlPullParser.getAttributeValue(null, "width");
                    String height = xmlPullParser.getAttributeValue(null, "height");
                    int widthValue = Integer.parseInt(width);
                    int heightValue = Integer.parseInt(height);
                    if (widthValue > 0 && widthValue < 10000 && heightValue > 0 && heightValue < 10000) {
                        intrinsicSize = new Size(widthValue, heightValue);
                    } else {
                        throw new XMLParsingException("Invalid size");
                    }
                } else if (element.equals("richie_ad")) {
                    String adIdentifier = xmlPullParser.getAttributeValue(null, "tag");
                    String url = xmlPullParser.getAttributeValue(null, "url");
                    String size = xmlPullParser.getAttributeValue(null, "size");
                    // Long.parseLong and new URL run before the check below, so a malformed size
                    // or URL fails with their own exceptions. The explicit check rejects only an
                    // empty tag or a size of zero or less.
                    long byteSize = Long.parseLong(size);
                    URL packageURL = new URL(url);
                    if (adIdentifier == null || adIdentifier.length() == 0 || byteSize <= 0) {
                        throw new XMLParsingException("Invalid '" + element + "' element, adID = '" + adIdentifier + "', url='" + url + "', size='" + size + "'");
                    }
                    AdInfo adInfo = new AdInfo();
                    adInfo.setIdentifier(adIdentifier);
                    adInfo.setPackageURL(packageURL);
                    adInfo.setByteSize(byteSize);
                    // The map is keyed by tag, so a repeated tag replaces the earlier AdInfo. The
                    // ad ID is also stored on the page this orientation belongs to, which the
                    // spread post-pass later looks for.
                    adInfos.put(adIdentifier, adInfo);
                    pageOrientation.getPage().setAdID(adIdentifier);
                }
            } else if (n == XmlPullParser.END_TAG) {
                String element = xmlPullParser.getName();
                if(element.equals("object")) {
                    if (isHtmlOverlay) {
                        HtmlOverlay htmlOverlay = new HtmlOverlay();
                        htmlOverlay.setFilePath(root);
                        htmlOverlay.setIntrinsicSize(intrinsicSize);
                        ArrayList<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
                        // Overlays from several objects under the same orientation accumulate in
                        // one list, which is created on first use.
                        if (htmlOverlays == null) {
                            htmlOverlays = new ArrayList<>();
                        }
                        htmlOverlays.add(htmlOverlay);
                        pageOrientation.setHtmlOverlays(htmlOverlays);
                    }
                    // Leaves the cursor on the "object" end tag, so the caller's next() moves on
                    // to the following sibling.
                    break;
                }
            }
            n = xmlPullParser.next();
        }
        // Reached only when the loop ran out of document before finding the object's end tag.
        if (xmlPullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new XMLParsingException("Unexpected page parsing end reached");
        }
    }

    /**
     * Dispatches each "object" start tag to parseObject and ignores any other element. It stops on
     * "</objects_positioned>" and throws if the document ends first.
     */
    private void parseObjectsPositioned(XmlPullParser xmlPullParser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "objects_positioned");
        int n;
        while ((n = xmlPullParser.getEventType())!=XmlPullParser.END_DOCUMENT) {
            if (n == XmlPullParser.START_TAG) {
                String element = xmlPullParser.getName();
                if(element.equals("object")) {
                    parseObject(xmlPullParser, pageOrientation, adInfos);
                }
            } else if (n == XmlPullParser.END_TAG) {
                String element = xmlPullParser.getName();
                if (element.equals("objects_positioned")) {
                    break;
                }
            }
            xmlPullParser.next();
        }
        if (xmlPullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new XMLParsingException("Unexpected page parsing end reached");
        }
    }

    /**
     * Entered on the "page" start tag. The first pass handles that very tag, so its attributes are
     * read by the "page" branch. Orientation elements open a current orientation that file
     * elements fill, and closing the orientation settles its file type. The page end returns the
     * page, or null for an ad-replaceable page when the issue has an ad slot.
     */
    private Page parsePage(XmlPullParser xmlPullParser, HashMap<String, AdInfo> adInfos, boolean hasAdSlotInTheIssue) throws XmlPullParserException, IOException, XMLParsingException {

        xmlPullParser.require(XmlPullParser.START_TAG, null, "page");
        Page page = new Page();
        PageOrientation pageOrientation = null;

        boolean isRichieAd = false;

        int n;
        while ((n = xmlPullParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
            if (n == XmlPullParser.START_TAG) {
                String element = xmlPullParser.getName();
                if (element.equals("guid")) {
                    page.setGuid(parseText(xmlPullParser));
                } else if (element.equals("analytics_id")) {
                    page.setAnalyticsID(parseText(xmlPullParser));
                } else if (element.equals("page")) {
                    // Marks the page as replaceable by ads; this affects only the return value at
                    // the page end.
                    isRichieAd = getBooleanAttribute(xmlPullParser, "replaceable_by_customized_ads");
                    page.setNoAdsAfter(getBooleanAttribute(xmlPullParser, "no_ads_after"));
                } else if (element.equals("verticalpage")) {
                    // A later "verticalpage" on the same page replaces the earlier portrait
                    // orientation.
                    pageOrientation = getPageOrientation(xmlPullParser, Orientation.PORTRAIT);
                    page.setPortraitPageOrientation(pageOrientation);
                } else if (element.equals("horizontalpage")) {
                    pageOrientation = getPageOrientation(xmlPullParser, Orientation.LANDSCAPE);
                    page.setLandscapePageOrientation(pageOrientation);
                } else if (element.equals("ppreview")) {
                    checkCurrentPageOrientationAtElement(pageOrientation, element);
                    String path = parseFilePath(parseText(xmlPullParser));
                    currentPageFileReference(pageOrientation).setFilePath(path);
                } else if (element.equals("content_data")) {
                    checkCurrentPageOrientationAtElement(pageOrientation, element);
                    String path = parseFilePath(parseText(xmlPullParser));
                    currentPageFileReference(pageOrientation).setContentDataPath(path);
                } else if (element.equals("objects_positioned")) {
                    if (pageOrientation != null) {
                        parseObjectsPositioned(xmlPullParser, pageOrientation, adInfos);
                    } else {
                        throw new XMLParsingException("Current pageOrientation is null in '" + element + "' element");
                    }
                } else if (element.equals("mdf")) {
                    checkCurrentPageOrientationAtElement(pageOrientation, element);
                    String path = parseFilePath(parseText(xmlPullParser));
                    currentPageFileReference(pageOrientation).setMdfPath(path);
                } else if (element.equals("bitmap_store")) {
                    checkCurrentPageOrientationAtElement(pageOrientation, element);
                    String path = parseFilePath(parseText(xmlPullParser));
                    currentPageFileReference(pageOrientation).setBitmapStorePath(path);
                } else if (element.equals("text_store")) {
                    checkCurrentPageOrientationAtElement(pageOrientation, element);
                    String path = parseFilePath(parseText(xmlPullParser));
                    currentPageFileReference(pageOrientation).setTextStorePath(path);
                } else if (element.equals("thumbnail")) {
                    if (pageOrientation != null) {
                        Size size = getSizeAttributes(xmlPullParser, "width", "height");
                        // The size attributes must be read before parseText, because parseText
                        // moves the cursor off the start tag and attributes are only available on
                        // a START_TAG.
                        String filePath = parseFilePath(parseText(xmlPullParser));
                        PageFileReference pageFileReference = new PageFileReference();
                        pageFileReference.setFilePath(filePath);
                        Thumbnail thumbnail = new Thumbnail();
                        thumbnail.setFileReference(pageFileReference);
                        thumbnail.setSize(size);
                        // Each "thumbnail" replaces the list with a single entry, so only the last
                        // one is kept. The size is null when either attribute is missing.
                        pageOrientation.setThumbnails(new ArrayList<>(Arrays.asList(thumbnail)));
                        // Both processed flags are set because the manifest supplies the thumbnail
                        // directly.
                        pageOrientation.setThumbnailsProcessed(true);
                        pageOrientation.setLargeImageProcessed(true);
                    } else {
                        throw new XMLParsingException("Current pageOrientation is null in '" + element + "' element");
                    }
                }
            } else if (n == XmlPullParser.END_TAG) {
                String element = xmlPullParser.getName();
                if (element.equals("verticalpage") || element.equals("horizontalpage")) {
                    // If the orientation had no file elements, this creates an empty reference,
                    // which ends up typed UNKNOWN.
                    PageFileReference pageFileReference = currentPageFileReference(pageOrientation);
                    String path = pageFileReference.getFilePath();
                    // The preview path takes precedence when choosing a type. Without it, a set
                    // MDF path gives MDF and anything else gives UNKNOWN.
                    if (path == null) {
                        if (pageFileReference.getMdfPath() != null) {
                            pageFileReference.setType(PageFileReference.PageFileReferenceType.MDF);
                        } else {
                            pageFileReference.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                        }
                    } else {
                        // The type comes from the path's extension. For example, "/data/p1.jpg"
                        // yields "jpg", which typeFromFileExtension maps to a type.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                        pageFileReference.setType(PageFileReference.typeFromFileExtension(extension));
                    }
                    // Clearing the orientation makes any file element outside "verticalpage" or
                    // "horizontalpage" fail its null check.
                    pageOrientation = null;
                } else if (element.equals("page")) {
                    Assertions.assertTrue(pageOrientation == null);
                    // For example, a page with replaceable_by_customized_ads="1" in an issue that
                    // has richie_ad_slot_name set returns null. The same page in an issue without
                    // an ad slot is kept.
                    return (!isRichieAd || !hasAdSlotInTheIssue) ?  page : null;
                }
            }
            xmlPullParser.next();
        }
        if (xmlPullParser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new XMLParsingException("Unexpected page parsing end reached");
        }
        return null;
    }

    /**
     * Creates the platform pull parser with namespaces off and a null encoding, which lets the
     * parser detect the encoding itself. nextTag moves to the root start tag. Any exception is
     * logged and turned into a null result. The stream is closed in every case, so the caller must
     * not reuse it.
     */
    private Issue parsePrivate(InputStream in) throws XmlPullParserException, IOException, XMLParsingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return parseIssueWithParser(parser);
        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                Log.error("Closing issue InputStream failed with exception", e);
            }
        }
        return null;
    }

    /**
     * Reads the element's text and leaves the cursor on its end tag. For example,
     * "<title>Hi</title>" gives "Hi", and "<title/>" gives "" with the cursor already on the end
     * tag. If the first child is an element rather than text, it returns "" with the cursor on
     * that child's start tag.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * This is the only public entry point. It returns null when the XML cannot be read or the
     * issue attributes fail validation, and it always closes the stream it is given.
     */
    public Issue parse(InputStream inputStream) throws XMLParsingException {
        try {
            return parsePrivate(inputStream);
        } catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
            throw new XMLParsingException("XML parsing error", e);
        }
    }

    // Accepts "true" or any positive integer
    private boolean parseBoolean(String booleanString) {
        // Boolean.parseBoolean ignores case, so "TRUE" counts. For example, "1" and "7" give true,
        // while "0", "-3", "yes" and "false" give false, with the NumberFormatException for "yes"
        // and "false" swallowed.
        if(booleanString==null) {
            return false;
        }
        try {
            if(Boolean.parseBoolean(booleanString)) {
                return true;
            } else if(Integer.parseInt(booleanString)>0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

}
