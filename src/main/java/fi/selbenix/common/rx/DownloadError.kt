/*
 * Exception that records which URL failed, wrapping the underlying cause.
 */
package fi.selbenix.common.rx

import java.net.URL

class DownloadError(val url: URL, cause: Throwable): Exception(cause)
