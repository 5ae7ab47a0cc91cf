package fi.selbenix.common.urldownload

/**
 * Process-wide switches for the download queues. The debug settings set them by reflection
 * through INSTANCE; they apply to queues created afterwards.
 */
enum class UrlDownloadQueueSettings {
    /**
     * INSTANCE lets reflection reach the setters. The values live in the companion, one copy per
     * process, and volatile makes each change visible to every thread.
     */
    INSTANCE;

    fun setCertificatePinningDisabled(disabled: Boolean) {
        certificatePinningDisabled = disabled
    }

    fun setErrorReportingDisabled(disabled: Boolean) {
        isErrorReportingDisabled = disabled
    }

    companion object {
        @Volatile
        private var certificatePinningDisabled = false

        @JvmStatic
        fun isCertificatePinningDisabled(): Boolean = certificatePinningDisabled

        @Volatile
        var isErrorReportingDisabled = false
            private set
    }
}
