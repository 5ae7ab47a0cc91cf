package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Gives a manifest, from the network or from memory. The completion gets null on failure, and
 * whether the manifest came from a download.
 */
public interface ManifestProvider {
    void start(Completion completion);

    void cancel();

    interface Completion {
        /**
         * downloadedRemoteManifest is false when the manifest came from memory rather than the
         * network.
         */
        void onComplete(Manifest manifest, boolean downloadedRemoteManifest);
    }
}
