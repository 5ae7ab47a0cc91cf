/*
 * Merges the "issues" arrays of several JSON files into one object, {"issues":[...]}, written to
 * the given stream. Calls must go open, then append once per file, then close. Calling append or
 * close before open throws IllegalStateException, and so does calling open twice. Only the
 * "issues" key of each input is kept.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.stream.JsonWriter
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

class FeedConsolidator(private val outputStream: OutputStream) {

    /**
     * Null while the consolidator is not open.
     */
    private var writer: JsonWriter? = null
    private val gson: Gson = GsonProvider.getDefaultGson()

    @Throws(IOException::class)
    fun append(file: File) {
        val writer = writer ?: throw IllegalStateException("open() has not been called")

        // Each file is read as UTF-8, and its top level must be a JSON object or beginObject
        // throws.
        val reader = gson.newJsonReader(InputStreamReader(FileInputStream(file), "UTF-8"))
        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.nextName() == "issues") {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Each element is parsed to a tree and written back as compact JSON, so files
                    // holding [1,2] and [3] give {"issues":[1,2,3]}.
                    writer.jsonValue(JsonParser.parseReader(reader).toString())
                }
                reader.endArray()
            } else {
                // Other keys are skipped, including any nested content they hold.
                reader.skipValue()
            }
        }
        reader.endObject()
        reader.close()
    }

    @Throws(IOException::class)
    fun close() {
        val writer = writer ?: throw IllegalStateException("open() has not been called")
        writer.endArray()
        writer.endObject()
        // Closing the JsonWriter also closes the OutputStreamWriter and the underlying output
        // stream.
        writer.close()
        // Clearing the field lets open pass its check again.
        this.writer = null
    }

    @Throws(IOException::class)
    fun open() {
        if (this.writer != null) {
            throw IllegalStateException("consolidator is already open")
        }
        // No charset is given, so the platform default charset is used.
        val writer = gson.newJsonWriter(OutputStreamWriter(outputStream))
        // Escaping applies to strings the writer encodes itself; values passed through jsonValue
        // are written as given.
        writer.setHtmlSafe(true)
        writer.beginObject()
        writer.name("issues")
        writer.beginArray()
        this.writer = writer
    }
}
