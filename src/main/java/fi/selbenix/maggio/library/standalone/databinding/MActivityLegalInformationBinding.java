/*
 * Binds the legal information layout, a LinearLayout root holding one text view, to a holder with
 * typed references. Both inflate paths go through bind, which finds the text view by ID or throws
 * naming that ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MActivityLegalInformationBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView legalInformationTextView;

  private MActivityLegalInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView legalInformationTextView) {
    this.rootView = rootView;
    this.legalInformationTextView = legalInformationTextView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MActivityLegalInformationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MActivityLegalInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching while still passing parent for layout parameters. A true
    // attachToParent then adds the root by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.m_activity_legal_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MActivityLegalInformationBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // With a single lookup, the only ID the throw below can report is legalInformationTextView.
    missingId: {
      id = R.id.legalInformationTextView;
      TextView legalInformationTextView = ViewBindings.findChildViewById(rootView, id);
      if (legalInformationTextView == null) {
        break missingId;
      }

      // The cast makes bind fail with ClassCastException for any root that is not a LinearLayout.
      return new MActivityLegalInformationBinding((LinearLayout) rootView,
          legalInformationTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
