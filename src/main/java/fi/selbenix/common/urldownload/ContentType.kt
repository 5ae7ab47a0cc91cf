/*
 * Maps each supported request body kind to the MIME type string sent as its content type.
 */
package fi.selbenix.common.urldownload

enum class ContentType {
    JSON,
    FORM;

    val typeName: String
        get() {
            return when (this) {
                JSON -> "application/json"
                FORM -> "application/x-www-form-urlencoded"
            }
        }
}
