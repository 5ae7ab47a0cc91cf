/*
 * Static access to the optional book library controller held by Provider. It reports whether a
 * controller is present, returns it or null, and offers a reactive variant of the presence check.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.rxjava.Single;

public class BooksGateway {
    public static BookLibraryController bookLibraryController() {
        // When no controller is present, the result is null, so callers must check for it or call
        // hasBookLibraryController first.
        if (hasBookLibraryController()) {
            //noinspection ConstantConditions
            return (BookLibraryController) Provider.INSTANCE.getBookLibraryController().get().getValue();
        }
        return null;
    }

    public static boolean hasBookLibraryController() {
        // Presence requires three things: the holder has been set, it returns a non-null Optional,
        // and that Optional has a value.
        if (!Provider.INSTANCE.getBookLibraryController().isSet()) {
            return false;
        }
        Optional<BookLibraryController> optional = Provider.INSTANCE.getBookLibraryController().get();
        if (optional == null) {
            return false;
        }

        return optional.getHasValue();
    }

    public static Single<Boolean> hasBookLibraryControllerSingle() {
        // The emitted value itself is ignored, and each emission is mapped to a fresh synchronous
        // presence check.
        return Provider.INSTANCE.getBookLibraryController().getSingle().map(x -> BooksGateway.hasBookLibraryController());
    }
}
