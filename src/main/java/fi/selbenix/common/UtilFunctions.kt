package fi.selbenix.common

// Runs the block and returns null instead of throwing, optionally logging the exception
fun <T> tryCatch(logOnError: Boolean = true, block: () -> T): T? {
    // Only Exception is caught, so Errors still propagate; a block that legitimately returns null
    // looks the same as a failure.
    return try {
        block()
    } catch (e: Exception) {
        if (logOnError) {
            Log.warn(e)
        }
        null
    }
}
