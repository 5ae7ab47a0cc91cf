/*
 * Gson adapter that keeps a JSON value as raw text: read re-serializes any parsed JSON value to a
 * string, and write emits the string unquoted.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class RawJsonAdapter : TypeAdapter<String>() {
  override fun write(writer: JsonWriter?, value: String?) {
    writer?.jsonValue(value)
  }

  override fun read(reader: JsonReader?): String {
    return JsonParser.parseReader(reader).toString()
  }
}
