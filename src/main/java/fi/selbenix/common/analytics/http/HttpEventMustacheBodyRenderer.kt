/*
 * Renders a Mustache template against a binding map, adding the sha256, firstNonNull and jsonArray
 * lambdas before compiling. With shouldJsonify, the bindings are read through JsonificatorContext,
 * so values come out as JSON and missing ones as null; otherwise raw values and empty strings are
 * used. A null template or null bindings, or any exception during rendering, gives null, and
 * exceptions are logged.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.StringReader
import java.io.StringWriter

object HttpEventMustacheBodyRenderer {

  fun renderTemplate(analyticsTemplate: String?, bindings: HashMap<String, Any?>?, shouldJsonify: Boolean = false): String? {
    if (bindings == null || analyticsTemplate == null) {
      return null
    }

    // The lambdas are written into the caller's map, so it is changed, and any entries already
    // under these names are replaced.
    try {
      // Append custom lambdas to the bindings.
      bindings["sha256"] = Mustache.Lambda { frag, out ->
        if (frag != null && out != null) {
          out.write(Helpers.sha256Hash(frag.execute()))
        }
      }
      // Writes the first "||"-separated part that is not "null".
      bindings["firstNonNull"] = Mustache.Lambda { frag, out ->
        if (frag != null && out != null) {
          // E.g. the rendered fragment "null||abc||def" writes "abc"; if every part is "null",
          // "null" is written.
          for (str in frag.execute().split("||")) {
            if (str != "null") {
              out.write(str)
              return@Lambda
            }
          }
          out.write("null")
        }
      }

      bindings["jsonArray"] = Mustache.Lambda { frag, out ->
        if (frag != null && out != null) {
          val str = frag.execute()
          // A section that renders empty, or renders as "null" in JSON mode, becomes an empty JSON
          // array.
          if (str == "null" || str == "") {
            out.write("[]")
          } else {
            out.write(str)
          }
        }
      }

      val nullValue = if (shouldJsonify) "null" else ""
      val context = if (shouldJsonify) JsonificatorContext(bindings) else bindings
      // HTML escaping is off so JSON quotes stay intact, and strictSections(false) lets a missing
      // section name render as empty rather than throw.
      val template = Mustache.compiler().escapeHTML(false).strictSections(false).defaultValue(nullValue).compile(StringReader(analyticsTemplate))
      val output = StringWriter()

      template.execute(context, output)

      return output.toString()
    } catch (e: Exception) {
      Log.error(e)
      return null
    }
  }
}
