/*
 * Stand-in for fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding, the view
 * binding of the book library UI's miniplayer layout (booklibraryui_miniplayer), a library not in
 * this tree: only the root view is used.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import java.util.Objects;

public final class BooklibraryuiMiniplayerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private BooklibraryuiMiniplayerBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding bind(@NonNull View rootView) {
    Objects.requireNonNull(rootView, "rootView");
    return new BooklibraryuiMiniplayerBinding(rootView);
  }
}
