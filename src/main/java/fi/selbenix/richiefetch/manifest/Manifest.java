package fi.selbenix.richiefetch.manifest;

import java.util.List;

/**
 * The list of files that make up a download.
 */
public class Manifest {
    private final List<ManifestFile> mFiles;

    public Manifest(List<ManifestFile> files) {
        // The list is kept as given, not copied, so changes to it show through getFiles.
        mFiles = files;
    }

    public List<ManifestFile> getFiles() {
        return mFiles;
    }
}
