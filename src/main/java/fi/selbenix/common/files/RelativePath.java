/*
 * Value type pairing a root identifier with a path relative to that root, plus an absolute path
 * that may be filled in later. It converts to and from a two-entry string map that omits the
 * absolute path.
 */
package fi.selbenix.common.files;

import java.util.HashMap;

/**
 *
 * Represents the relative and absolute parts of a path.
 *
 */

@SuppressWarnings("unused")
public class RelativePath {

    private final String ROOT_ID_KEY = "rootIdentifier";
    private final String RELATIVE_PATH_KEY = "relativePath";

    private final String mRootIdentifier;
    private final String mRelativePath;
    private String mAbsolutePath;

    public RelativePath(HashMap<String, String> relativePath) {

        mRootIdentifier = relativePath.get(ROOT_ID_KEY);
        mRelativePath = relativePath.get(RELATIVE_PATH_KEY);

    }

    public RelativePath(String rootIdentifier, String relativePath, String absolutePath) {
        mRootIdentifier = rootIdentifier;
        mRelativePath = relativePath;
        mAbsolutePath = absolutePath;
    }

    /**
     * Equality looks only at root identifier and relative path, so two instances with different
     * absolute paths are equal; hashCode combines the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        RelativePath relativePath = (RelativePath) obj;
        return relativePath.mRootIdentifier.equals(mRootIdentifier) && relativePath.mRelativePath.equals(mRelativePath);
    }

    @Override
    public int hashCode() {
        return (mRootIdentifier.hashCode() ^ mRelativePath.hashCode());
    }

    public String absolutePath() {
        return mAbsolutePath;
    }

    public String relativePath() {
        return mRelativePath;
    }

    public void setAbsolutePath(String absolutePath) {
        mAbsolutePath = absolutePath;
    }

    /**
     * Holds no absolute path, so a round trip through the map constructor yields an equal object
     * whose absolute path must be set again.
     */
    public HashMap<String, String> dictionaryRepresentation() {

        HashMap<String, String> relativePath = new HashMap<>();
        relativePath.put(ROOT_ID_KEY, mRootIdentifier);
        relativePath.put(RELATIVE_PATH_KEY, mRelativePath);

        return relativePath;

    }

}
