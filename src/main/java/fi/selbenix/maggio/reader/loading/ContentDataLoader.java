/*
 * Reads a gzip-compressed JSON file and turns it into a ContentData holding a list of tappable
 * link areas and an optional crossword model. loadContentData drives the work: readGzippedFile
 * inflates and parses the file, each entry of the "links" array goes through parseLink and then
 * parseRect, and the "feat" object is mapped by Gson in parseCrosswords. Every step reports
 * failure by returning null rather than throwing, and bad link entries are logged and skipped so
 * the rest still load.
 */
package fi.selbenix.maggio.reader.loading;

import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.ContentDataLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader {
    /**
     * Returns null when the file can't be read or parsed, and also when it has neither a "links"
     * key nor a "crosswords" key inside "feat".
     */
    public ContentData loadContentData(File path) {
        JSONObject json = readGzippedFile(path);
        if (json == null) {
            return null;
        }

        boolean linksExist = json.has("links");
        // The crosswords key only decides whether the file is worth loading; parsing below maps
        // the whole "feat" object.
        boolean crosswordsExist = json.has("feat") && json.optJSONObject("feat").has("crosswords");

        if (!linksExist && !crosswordsExist) {
            return null;
        }

        // Stays null when "links" is missing or empty, so ContentData can receive null links
        // alongside a crossword.
        ArrayList<ContentDataLink> links = null;
        JSONArray linksArray = json.optJSONArray("links");
        if (linksArray != null && linksArray.length() > 0) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                ContentDataLink link = parseLink(linksArray.optJSONObject(i));
                if (link != null) {
                    links.add(link);
                } else {
                    Log.warn("Invalid link in JSON at path '" + path + "', JSON: '" + linksArray + "', index " + i + ".");
                }
            }
        }

        // When "feat" is absent, optJSONObject gives null and parseCrosswords returns null, so the
        // result may carry links only.
        CrosswordsPageModel crossword = parseCrosswords(json.optJSONObject("feat"));
        return new ContentData(links, crossword);
    }
    /**
     * Inflates the whole file into memory as text and parses it as one JSON object; any I/O, gzip
     * or JSON error is logged and yields null.
     */
    private static JSONObject readGzippedFile(File path) {
        JSONObject contentDataJson = null;
        try {
            // The compressed file size is only a starting capacity; the writer grows as the
            // inflated text is appended.
            StringWriter writer = new StringWriter((int)path.length());
            InputStreamReader reader = new InputStreamReader(new GZIPInputStream(new FileInputStream(path)));
            char[] buffer = new char[10240];
            while (true) {
                int charactersRead = reader.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (charactersRead <= 0) {
                    break;
                }
                writer.write(buffer, 0, charactersRead);
            }
            String gzipStringContents = writer.toString();

            reader.close();
            writer .close();
            contentDataJson = new JSONObject(gzipStringContents);
        } catch (Exception e) {
            Log.warn(e);
        }
        return contentDataJson;
    }

    private CrosswordsPageModel parseCrosswords(JSONObject contentDataJson) {
        CrosswordsPageModel crosswordsPageModel = null;
        if (contentDataJson == null) {
            return null;
        }
        // Gson fills the model from the "feat" object's fields; a mapping failure gives null
        // instead of an exception.
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<CrosswordsPageModel>() {
        }.getType();
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(contentDataJson.toString());
        try {
            crosswordsPageModel = gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            return null;
        }
        return crosswordsPageModel;
    }

    /**
     * Expects "r" to hold the rectangle array and "u" the URL string; returns null on any missing
     * or invalid part, and the caller logs and skips that entry.
     */
    public ContentDataLink parseLink(JSONObject linkJson) {
        JSONArray rectArray = linkJson.optJSONArray("r");
        if (rectArray == null) {
            Log.warn("Link JSON is missing rect '" + linkJson + "'.");
            return null;
        }

        String linkURLString = linkJson.optString("u");
        if (linkURLString == null) {
            Log.warn("Link JSON is missing URL '" + linkJson + "'.");
            return null;
        }

        RectF linkRect = parseRect(rectArray);
        if (linkRect == null) {
            return null;
        }

        URL linkURL = null;
        try {
            linkURL = new URL(linkURLString);
        } catch (MalformedURLException e) {
            Log.warn("Malformed URL '" + linkURLString + "'.");
            return null;
        }

        ContentDataLink contentDataLink = new ContentDataLink();
        contentDataLink.setArea(linkRect);
        contentDataLink.setURL(linkURL);
        return contentDataLink;
    }

    /**
     * Reads [x, y, width, height] and converts it to left, top, right, bottom; for example [10,
     * 20, 100, 50] gives RectF(10, 20, 110, 70).
     */
    public RectF parseRect(JSONArray array) {
        RectF result = null;

        if (array == null) {
            return null;
        }

        if (array.length() != 4) {
            Log.warn("Expected 4 values, array is: '" + array + "'.");
            return null;
        }

        for (int i = 0; i < 4; i++) {
            double value = array.optDouble(i, -1);
            // x and y must be zero or more, width and height strictly positive; a missing or
            // non-numeric value defaults to -1 and is rejected.
            if (value == -1 || value < 0 || (i >= 2 && value <= 0)) {
                Log.warn("Invalid value at index " + i + ", array is: '" + array + "'.");
                return null;
            }
        }

        float x = (float)array.optDouble(0);
        float y = (float)array.optDouble(1);
        float width = (float)array.optDouble(2);
        float height = (float)array.optDouble(3);
        result = new RectF(x, y, x + width, y + height);

        return result;
    }
}
