/*
 * Builds its nested Size and PageFileReference from their own JSON objects and writes them back
 * through their jsonRepresentation methods. Parsing errors in either child are thrown from this
 * constructor.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thumbnail image of a page orientation: its size and its file, read from and written back
 * to JSON with the keys "size" and "fileReference".
 */
public class Thumbnail extends BaseModel {

    private Size mSize;
    private PageFileReference mFileReference;

    public Thumbnail() { }

    public Thumbnail(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // A missing or non-object "size" throws JSONException, so every thumbnail parsed from JSON
        // has a size.
        mSize = new Size(json.getJSONObject("size"));
        // The file reference is optional and stays null when absent; when it is present, its own
        // "type" key is required.
        if (json.has("fileReference")) {
            mFileReference = new PageFileReference(json.getJSONObject("fileReference"));
        }
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("size", mSize.jsonRepresentation());
        // Omitted when null, so a thumbnail without a file reads back the same way.
        if (mFileReference != null) json.put("fileReference", mFileReference.jsonRepresentation());
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("size");
        return keys;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    public void setFileReference(PageFileReference fileReference) {
        mFileReference = fileReference;
    }

    @Override
    public String toString() {
        return "Thumbnail{size=" + mSize + ", fileReference=" + mFileReference + '}';
    }
}
