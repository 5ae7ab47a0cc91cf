/*
 * Holds one orientation of a page: the image file reference, page size, optional original size,
 * thumbnails, HTML overlays, links and crosswords, along with two processing flags. The JSON
 * constructor and jsonRepresentationInternal round-trip every field except the owning page, so
 * after loading, setPage must be called, and setContentData supplies links and crosswords. When
 * either processing flag changes to true, a callback is posted to the main thread for each weakly
 * held listener. Listener registration and removal must happen on the main thread.
 */
package fi.selbenix.maggio.reader.model;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageOrientation extends BaseModel {

    /**
     * Back-reference to the owning page. It is neither written nor read as JSON, and toString
     * dereferences it without a null check.
     */
    private Page mPage;

    private Orientation mOrientation;

    private PageFileReference mPageFileReference;
    
    private Size mPageSize;

    /**
     * The three lists and the crosswords stay null when absent from the JSON; because
     * serialization omits null and empty lists, an empty list comes back as null after a round
     * trip.
     */
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    
    private ArrayList<Thumbnail> mThumbnails;

    private ArrayList<ContentDataLink> mLinks;

    private CrosswordsPageModel mCrosswords;
    
    /**
     * Both flags are persisted, and only a change from false to true notifies listeners.
     */
    private boolean mLargeImageProcessed;
    
    private boolean mThumbnailsProcessed;

    private Size mOriginalPageSize;

    /**
     * Weak references, so registering does not keep a listener alive. The list is created lazily
     * and reset to null by removeListener once it empties.
     */
    private ArrayList<WeakReference<Listener>> mListeners;

    public interface Listener {
        public void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation);

        public void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation);
    }

    /**
     * Adds only if the same instance is not already registered, then prunes cleared references;
     * the i-- keeps the element that shifts into the removed slot from being skipped.
     */
    public void addListener(Listener listener) {
        Assertions.assertMainThread();

        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }
        if (mListeners == null) {
            mListeners = new ArrayList<WeakReference<Listener>>();
        }

        if (!hasListener(listener)) {
            mListeners.add(new WeakReference<Listener>(listener));
        }

        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i).get() == null) {
                mListeners.remove(i);
                i--;
            }
        }
    }

    /**
     * Compares by identity rather than equals; a cleared reference never matches because the
     * listener argument is non-null.
     */
    private boolean hasListener(Listener listener) {
        if (mListeners == null) {
            return false;
        }

        for (WeakReference<Listener> item : mListeners) {
            if (item.get() == listener) {
                return true;
            }
        }

        return false;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        // Orientation, file reference and page size are written unconditionally, so they must be
        // set before serializing or this throws NullPointerException; these keys match
        // requiredJSONKeys.
        JSONObject json = super.jsonRepresentationInternal();

        json.put("orientation", mOrientation.toInt());
        json.put("pageFileReference", mPageFileReference.jsonRepresentation());
        json.put("pageSize", mPageSize.jsonRepresentation());
        json.put("largeImageProcessed", mLargeImageProcessed);
        json.put("thumbnailsProcessed", mThumbnailsProcessed);

        // The original size is optional and only written when set.
        BaseModel baseModel = mOriginalPageSize;
        if (baseModel != null) {
            json.put("originalPageSize", baseModel.jsonRepresentation());
        }

        // A null or empty list writes no key at all.
        if ((mThumbnails != null) && (mThumbnails.size() > 0)) {
            JSONArray jsonArray = new JSONArray();
            for (Thumbnail thumbnail : mThumbnails) {
                jsonArray.put(thumbnail.jsonRepresentation());
            }
            json.put("thumbnails", jsonArray);
        }

        if ((mHtmlOverlays != null) && (mHtmlOverlays.size() > 0)) {
            JSONArray jsonArray = new JSONArray();
            for (HtmlOverlay htmlOverlay : mHtmlOverlays) {
                jsonArray.put(htmlOverlay.jsonRepresentation());
            }
            json.put("htmlOverlays", jsonArray);
        }

        if ((mLinks != null) && (mLinks.size() > 0)) {
            JSONArray jsonArray = new JSONArray();
            for (ContentDataLink link : mLinks) {
                jsonArray.put(link.jsonRepresentation());
            }
            json.put("links", jsonArray);
        }

        // Only the list from getCrosswords is written; Gson turns it into a string that is
        // re-parsed into a JSONArray so it nests as JSON rather than as a quoted string.
        if (mCrosswords != null) {
            Gson gson = new GsonBuilder().create();
            JSONArray jsonArrayCrosswords = new JSONArray(gson.toJson(mCrosswords.getCrosswords()));
            json.put("crosswords", jsonArrayCrosswords);
        }

        return json;
    }

    /**
     * Besides removing the given listener, this also drops any cleared references it passes.
     */
    public void removeListener(Listener listener) {
        Assertions.assertMainThread();

        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }

        if (mListeners == null) {
            return;
        }

        for (int i = 0; i < mListeners.size(); i++) {
            WeakReference<Listener> reference = mListeners.get(i);
            if (reference.get() == null) {
                mListeners.remove(i);
                i--;
            } else if (reference.get() == listener) {
                mListeners.remove(reference);
            }
        }

        // Resetting to null lets addListener recreate the list on its next call.
        if (mListeners.size() == 0) {
            mListeners = null;
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // The optional keys (originalPageSize, thumbnails, htmlOverlays, links, crosswords) are
        // not listed, because the constructor checks each of them with has().
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("orientation");
        keys.add("pageFileReference");
        keys.add("pageSize");
        keys.add("largeImageProcessed");
        keys.add("thumbnailsProcessed");
        return keys;
    }

    /**
     * A null argument leaves the current links and crosswords untouched; otherwise both are
     * replaced by the content data's values, even when those are null.
     */
    public void setContentData(ContentData contentData) {
        if (contentData != null) {
            mLinks = contentData.getLinks();
            mCrosswords = contentData.getCrosswords();
        }
    }

    public void setLargeImageProcessed(boolean largeImageProcessed) {
        // Because of this return, setting true twice posts only one notification, and setting
        // false notifies nobody.
        if (mLargeImageProcessed == largeImageProcessed) {
            return;    // Prevent unnecessary assignments
        }

        mLargeImageProcessed = largeImageProcessed;
        if (isLargeImageProcessed()) {
            // Posting to the main looper runs the callbacks on the main thread, after this method
            // returns, even when the flag is set from another thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             if (mListeners != null) {
                                                                 // Iterates over a copy so a callback may add or
                                                                 // remove listeners; references found cleared are
                                                                 // removed from the live list.
                                                                 ArrayList<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>(mListeners);
                                                                 for (int i = 0; i < listeners.size(); i++) {
                                                                     WeakReference<Listener> reference = listeners.get(i);
                                                                     Listener listener = reference.get();
                                                                     if (listener != null) {
                                                                         listener.onPageOrientationLargeImageProcessed(PageOrientation.this);
                                                                     } else if (mListeners != null) {
                                                                         mListeners.remove(reference);
                                                                     }
                                                                 }
                                                             }
                                                         }
                                                     }
            );
        }
    }

    /**
     * Same notification scheme as setLargeImageProcessed, but for the thumbnails flag and
     * callback.
     */
    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        if (mThumbnailsProcessed == thumbnailsProcessed) {
            return;    // Prevent unnecessary assignments
        }

        mThumbnailsProcessed = thumbnailsProcessed;
        if (areThumbnailsProcessed()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             if (mListeners != null) {
                                                                 ArrayList<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>(mListeners);
                                                                 for (int i = 0; i < listeners.size(); i++) {
                                                                     WeakReference<Listener> reference = listeners.get(i);
                                                                     Listener listener = reference.get();
                                                                     if (listener != null) {
                                                                         listener.onPageOrientationThumbnailsProcessed(PageOrientation.this);
                                                                     } else if (mListeners != null) {
                                                                         mListeners.remove(reference);
                                                                     }
                                                                 }
                                                             }
                                                         }
                                                     }
            );
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("PageOrientation@" + Integer.toHexString(super.hashCode()) + "{");
        // Requires setPage to have been called.
        sb.append(" page.indexInIssue=" + getPage().getIndexInIssue());
        if (getPage().getAdID() != null) sb.append(", adID='" + getPage().getAdID() + "'");

        sb.append(", orientation=" + mOrientation);
        if (getPageFileReference() != null) sb.append(", filePath='" + getPageFileReference().getFilePath() + "'");

        sb.append(" }");
        return sb.toString();
    }

    public PageOrientation() {
        // Default constructor
    }

    /**
     * Required keys are read with get methods, which throw JSONException when a key is missing;
     * optional keys are guarded by has().
     */
    public PageOrientation(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mOrientation = Orientation.fromInt(json.getInt("orientation"));
        mPageFileReference = new PageFileReference(json.getJSONObject("pageFileReference"));
        mPageSize = new Size(json.getJSONObject("pageSize"));
        mLargeImageProcessed = json.getBoolean("largeImageProcessed");
        mThumbnailsProcessed = json.getBoolean("thumbnailsProcessed");

        if (json.has("originalPageSize")) {
            mOriginalPageSize = new Size(json.getJSONObject("originalPageSize"));
        }

        if (json.has("thumbnails")) {
            ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

            JSONArray thumbnailsJsonArray = json.getJSONArray("thumbnails");
            List<JSONObject> thumbnailsJSONArray = jsonObjectArray(thumbnailsJsonArray);
            for (JSONObject thumbnailJson : thumbnailsJSONArray) {
                thumbnails.add(new Thumbnail(thumbnailJson));
            }

            mThumbnails = thumbnails;
        }

        if (json.has("htmlOverlays")) {
            ArrayList<HtmlOverlay> htmlOverlays = new ArrayList<HtmlOverlay>();

            JSONArray htmlOverlaysJsonArray = json.getJSONArray("htmlOverlays");
            List<JSONObject> htmlOverlaysJSONArray = jsonObjectArray(htmlOverlaysJsonArray);
            for (JSONObject htmlOverlayJson : htmlOverlaysJSONArray) {
                htmlOverlays.add(new HtmlOverlay(htmlOverlayJson));
            }

            mHtmlOverlays = htmlOverlays;
        }

        if (json.has("links")) {
            ArrayList<ContentDataLink> links = new ArrayList<ContentDataLink>();

            JSONArray linksJsonArray = json.getJSONArray("links");
            List<JSONObject> linksJSONArray = jsonObjectArray(linksJsonArray);
            for (JSONObject linkJson : linksJSONArray) {
                links.add(new ContentDataLink(linkJson));
            }

            mLinks = links;
        }

        // The whole page JSON, not just the crosswords array, is converted to a Gson tree and
        // mapped onto CrosswordsPageModel.
        if (json.has("crosswords")) {
            Gson gson = new GsonBuilder().create();
            TypeToken<CrosswordsPageModel> typeToken = new TypeToken<CrosswordsPageModel>() {
            };
            Type type = typeToken.getType();

            JsonParser parser = new JsonParser();
            JsonObject o = (JsonObject) parser.parse(json.toString());
            try {
                mCrosswords = gson.fromJson(o, type);
            } catch (Exception e) {
                Log.debug("Error parsing crosswords: " + e);
                mCrosswords = null;
            }
        }
    }
    
    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public CrosswordsPageModel getCrosswords() {
        return mCrosswords;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public ArrayList<ContentDataLink> getLinks() {
        return mLinks;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }
    
    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public Page getPage() {
        return mPage;
    }
    
    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }
    
    public Size getPageSize() {
        return mPageSize;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }
    
    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }
}
