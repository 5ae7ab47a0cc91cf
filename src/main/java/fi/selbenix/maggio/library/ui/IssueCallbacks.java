/*
 * Contract the hosting activity must implement. The downloaded-issues fragment checks for it on
 * attach and forwards non-delete-mode issue clicks through onIssueSelected.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public interface IssueCallbacks {
    void onIssueSelected(@NonNull CatalogEntry catalogEntry, @Nullable View transitionView, int position);

    void onBookmarkSelected(@Nullable String articleGuid, int position);
}
