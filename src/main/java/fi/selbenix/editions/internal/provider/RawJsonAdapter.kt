/*
 * Gson adapter that keeps a JSON value as raw text: read parses any element back to a string, and
 * write emits the string unescaped.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class RawJsonAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader?): String {
        return JsonParser.parseReader(reader).toString()
    }

    override fun write(writer: JsonWriter?, value: String?) {
        writer?.jsonValue(value)
    }
}
