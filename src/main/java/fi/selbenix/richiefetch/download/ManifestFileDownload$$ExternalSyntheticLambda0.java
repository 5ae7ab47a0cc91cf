/*
 * Runnable holding a target and an int selector; for selector 0, run casts the target to
 * ManifestFileDownload and calls it, and for any other value run does nothing.
 */
package fi.selbenix.richiefetch.download;

/**
 * Runnable; $r8$classId 0 starts the actual download of the ManifestFileDownload in f$0.
 */
public final class ManifestFileDownload$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;

    public ManifestFileDownload$$ExternalSyntheticLambda0(Object target, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override
    public final void run() {
        switch ($r8$classId) {
            case 0:
                ((ManifestFileDownload) f$0).startActualDownloadBody();
                return;
        }
    }
}
