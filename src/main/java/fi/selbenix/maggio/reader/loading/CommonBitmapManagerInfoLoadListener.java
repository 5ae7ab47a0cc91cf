package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.model.Issue;

/**
 * Told when the common bitmap store info of a natively rendered issue has been loaded.
 */
public interface CommonBitmapManagerInfoLoadListener {
    void loadedCommonBitmapManagerInfoForIssue(Issue issue);

    /**
     * Lets the caller check whether that info has been loaded already.
     */
    boolean isCommonBitmapManagerLoaded();
}
