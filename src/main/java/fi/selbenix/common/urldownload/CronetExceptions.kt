package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/**
 * The server answered 416: the requested range starts at or past the end of the resource.
 */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)

/**
 * A connect, read or call timeout of the download ran out and the request was canceled.
 */
class TimeoutException : CronetException("Request timed out", null)
