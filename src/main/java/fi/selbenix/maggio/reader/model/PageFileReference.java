/*
 * Holds the type and relative paths of one page orientation's files and converts them to and from
 * JSON. The JSON constructor requires "type" and reads every path as optional, leaving null where
 * a key is absent. jsonRepresentationInternal writes the type's enum name and only the non-null
 * paths, so a written object reads back with the same values.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files of one page orientation: the page image (or MDF file) with its type, and the optional
 * content data, bitmap store and text store files. Paths are relative to the issue base path.
 */
public class PageFileReference extends BaseModel {

    /**
     * Each constant carries the lower-case extension that typeFromFileExtension matches against;
     * UNKNOWN has none, so it is never matched by extension.
     */
    public enum PageFileReferenceType {
        UNKNOWN(null),
        JPEG("jpg"),
        PNG("png"),
        AVIF("avif"),
        MDF("mdf");

        private final String mFileExtension;

        PageFileReferenceType(String fileExtension) {
            mFileExtension = fileExtension;
        }

        public String getFileExtension() {
            return mFileExtension;
        }
    }

    private PageFileReferenceType mType = PageFileReferenceType.UNKNOWN;
    private String mFilePath;
    private String mContentDataPath;
    private String mMdfPath;
    private String mBitmapStorePath;
    private String mTextStorePath;

    public PageFileReference() { }

    public PageFileReference(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // Throws JSONException when "type" is missing and IllegalArgumentException when its text
        // is not exactly a constant name such as "JPEG"; the key holds the enum name, not the
        // extension.
        mType = PageFileReferenceType.valueOf(json.getString("type"));
        // An absent path key leaves its field null rather than an empty string.
        mFilePath = json.optString("filePath", null);
        mContentDataPath = json.optString("contentDataPath", null);
        mMdfPath = json.optString("mdfPath", null);
        mBitmapStorePath = json.optString("bitmapStorePath", null);
        mTextStorePath = json.optString("textStorePath", null);
    }

    /**
     * The type for a file name extension, case-insensitively; "jpg" and "jpeg" are JPEG. An
     * unknown or missing extension gives UNKNOWN.
     */
    public static PageFileReferenceType typeFromFileExtension(String extension) {
        if (extension == null) {
            return PageFileReferenceType.UNKNOWN;
        }
        // Locale.US keeps the lower-casing independent of the device locale, so "JPG" always
        // becomes "jpg".
        String lowerCaseExtension = extension.toLowerCase(Locale.US);
        // Needed because the JPEG constant stores "jpg", so the loop alone would give UNKNOWN for
        // "jpeg".
        if (lowerCaseExtension.equals("jpeg")) {
            return PageFileReferenceType.JPEG;
        }
        // Example: "PNG" lower-cases to "png" and matches PNG; "tiff" matches nothing and falls
        // through to UNKNOWN.
        for (PageFileReferenceType type : PageFileReferenceType.values()) {
            if (lowerCaseExtension.equals(type.getFileExtension())) {
                return type;
            }
        }
        return PageFileReferenceType.UNKNOWN;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // Written even when the type is UNKNOWN, because the JSON constructor requires the key.
        json.put("type", mType.name());
        // Null paths are left out, and they read back as null.
        if (mFilePath != null) json.put("filePath", mFilePath);
        if (mContentDataPath != null) json.put("contentDataPath", mContentDataPath);
        if (mMdfPath != null) json.put("mdfPath", mMdfPath);
        if (mBitmapStorePath != null) json.put("bitmapStorePath", mBitmapStorePath);
        if (mTextStorePath != null) json.put("textStorePath", mTextStorePath);
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        // Matches the key that the JSON constructor reads with getString.
        keys.add("type");
        return keys;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    @Override
    public String toString() {
        return "PageFileReference{type=" + mType + ", filePath='" + mFilePath + "'}";
    }
}
