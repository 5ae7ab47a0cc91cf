/*
 * Declares a loader of catalog entries that can be refreshed, paused and resumed, and that reports
 * loaded entries to a listener set through setListener.
 */
package fi.selbenix.maggio.library.loader;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.List;

public interface IssueLoader {

    void refresh();

    void pause();

    void resume();

    void setListener(final IssueLoaderListener listener);

    interface IssueLoaderListener {

        void onIssuesLoaded(final IssueLoader loader, final List<CatalogEntry> issues);

    }

}
