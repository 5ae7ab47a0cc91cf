package fi.selbenix.maggio.library

import fi.selbenix.richiefetch.download.ManifestDownload

// One Runnable shared by several call sites; classId selects the task to run.
class MaggioStandaloneAppRunnable(
    @JvmField val target: Any?,
    @JvmField val classId: Int
) : Runnable {
    override fun run() {
        // Any classId other than 0 is treated as a ManifestDownload, so an unknown id fails with a
        // cast exception rather than being ignored.
        when (classId) {
            0 -> MaggioStandaloneApp.runDeferred(target as MaggioStandaloneApp)
            else -> ManifestDownload.runDeferred(target as ManifestDownload)
        }
    }
}
