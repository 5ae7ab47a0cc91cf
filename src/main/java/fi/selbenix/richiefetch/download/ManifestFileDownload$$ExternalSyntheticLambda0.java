package fi.selbenix.richiefetch.download;

import fi.selbenix.maggio.library.assetpacks.AssetPackRequest;
import fi.selbenix.maggio.library.localnews.FeedsUpdateTracker;

/**
 * Runnable shared by three call sites; $r8$classId chooses which target method runs on f$0.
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
        // f$0 must be an instance of the type matching the id, or the cast throws
        // ClassCastException.
        switch ($r8$classId) {
            case 0:
                ((ManifestFileDownload) f$0).startActualDownloadBody();
                return;
            case 1:
                AssetPackRequest.$r8$lambda$aC3YdwI4o_myh53_fVAwDTrYITQ((AssetPackRequest) f$0);
                return;
            // Any id other than 0 or 1 takes this branch.
            default:
                FeedsUpdateTracker.$r8$lambda$mTf6SzXcSWi1b_e_kkiy_ffJ6jE((FeedsUpdateTracker) f$0);
                return;
        }
    }
}
