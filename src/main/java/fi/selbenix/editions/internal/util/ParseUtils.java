package fi.selbenix.editions.internal.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;

import java.io.IOException;

/**
 * Static JSON helpers; the opt* readers consume exactly one value token so the reader stays
 * aligned with the stream.
 */
public class ParseUtils {

  public static Gson newGson() {
    GsonBuilder builder = new GsonBuilder();
    GsonSetupKt.registerTypeAdapters(builder);
    return builder.create();
  }

  public static int optInt(JsonReader jsonReader, int defaultValue) throws IOException {
    // A JSON null must still be consumed with nextNull, otherwise the next read would fail on the
    // leftover null token.
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return defaultValue;
    } else {
      // Throws if the token is not a number, or a numeric string that fits an int; only null maps
      // to the default.
      return jsonReader.nextInt();
    }
  }

  public static String optString(JsonReader jsonReader, String defaultValue) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return defaultValue;
    } else {
      return jsonReader.nextString();
    }
  }

  /**
   * Parses a JSON string into an object of the given class.
   *
   * @param <T> The type to parse into.
   * @param data JSON string.
   * @param clazz Class of T.
   * @return {@code T} if parsed successfully, {@code null} otherwise.
   */
  public static <T> T parseFromJSON(final String data,
                                    final Class<T> clazz) {
    // Any failure, including malformed JSON, is logged and turned into null, so callers must
    // null-check the result.
    try {
      // A fresh Gson per call keeps the registered type adapters but costs a builder setup each
      // time.
      Gson gson = newGson();
      return gson.fromJson(data, clazz);
    } catch (final Exception exception) {
      Log.error(exception);
      return null;
    }
  }

  private ParseUtils() {
    // Static helper class
  }
}
