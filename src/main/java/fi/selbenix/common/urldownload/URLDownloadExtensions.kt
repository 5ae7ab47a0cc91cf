/*
 * Adds helpers that turn ContentType values into request settings.
 */
package fi.selbenix.common.urldownload

fun URLDownload.setAccept(contentType: ContentType) =
    setRequestHeader("Accept", contentType.typeName)

/**
 * This sets the download's contentType property rather than a request header.
 */
fun URLDownload.setContentType(contentType: ContentType) {
    this.contentType = contentType.typeName
}

fun URLDownload.setIfNoneMatch(etag: String?) {
    setRequestHeader("If-None-Match", etag)
}
