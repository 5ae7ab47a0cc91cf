/*
 * Callbacks for sign-in: one receives the chosen catalog entry, the other asks to show login.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public interface SignInCallbacks {
    void onSignIn(CatalogEntry catalogEntry);

    void showLogin();
}
