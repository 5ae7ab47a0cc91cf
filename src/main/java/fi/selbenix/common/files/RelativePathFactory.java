/*
 * Converts between absolute paths under one root directory and RelativePath objects, tagging paths
 * built from absolute strings with the root identifier "Default".
 */
package fi.selbenix.common.files;

import java.io.File;
import java.util.HashMap;

/**
 * Supplies instances of RelativePath
 */
public class RelativePathFactory {

    private final String mRootPath;

    public RelativePathFactory(String rootPath) {

        // Normalizes the root to end in a slash, e.g. "/data" becomes "/data/", so prefix checks
        // don't match siblings such as "/database".
        if (!rootPath.endsWith("/")) {
            mRootPath = rootPath + "/";
        } else {
            mRootPath = rootPath;
        }
    }

    public RelativePath relativePath(String absolutePath) {

        String relativePath;

        // Paths outside the root, including the root itself without its slash, yield null;
        // "/data/a/b.txt" gives "a/b.txt".
        if (absolutePath.startsWith(mRootPath)) {
            relativePath = absolutePath.replace(mRootPath, "");
        } else {
            return null;
        }

        return new RelativePath("Default", relativePath, absolutePath);
    }

    public RelativePath relativePath(HashMap<String, String> relativePathDict) {

        RelativePath relativePath = new RelativePath(relativePathDict);
        String relativePathString = relativePath.relativePath();

        if (relativePathString == null)
            return null;

        String absolutePath = new File(mRootPath, relativePathString).getAbsolutePath();
        relativePath.setAbsolutePath(absolutePath);

        return relativePath;

    }



}
