/*
 * Exception whose message is a required non-null String instead of Throwable's nullable message.
 */
package fi.selbenix.maggio.reader.loading

class DownloadErrorException(override val message: String) : Exception()
