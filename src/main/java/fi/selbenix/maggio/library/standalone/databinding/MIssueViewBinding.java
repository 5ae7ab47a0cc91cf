/*
 * Binds the issue view layout, a LinearLayout root with six required children: an image, a loading
 * frame, a name text, a ContentLoadingProgressBar with its progress text, and a selected-issue
 * overlay. inflate builds the tree from R.layout.m_issue_view and passes it to bind, which looks
 * up each id in turn. bind either builds the object with every field set or throws a
 * NullPointerException naming the first absent id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class MIssueViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final FrameLayout mIssueLoadingProgress;

  @NonNull
  public final TextView mName;

  /**
   * mProgress is an AndroidX ContentLoadingProgressBar; this class only holds the reference, so
   * showing or hiding it is left to the caller.
   */
  @NonNull
  public final ContentLoadingProgressBar mProgress;

  @NonNull
  public final TextView mProgressText;

  /**
   * mSelectedIssueOverlay is a LinearLayout distinct from the root LinearLayout; the two share a
   * type, so swapping them in the constructor call would still compile.
   */
  @NonNull
  public final LinearLayout mSelectedIssueOverlay;

  private MIssueViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView mImage,
      @NonNull FrameLayout mIssueLoadingProgress, @NonNull TextView mName,
      @NonNull ContentLoadingProgressBar mProgress, @NonNull TextView mProgressText,
      @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mImage = mImage;
    this.mIssueLoadingProgress = mIssueLoadingProgress;
    this.mName = mName;
    this.mProgress = mProgress;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MIssueViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MIssueViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the root take layout params suited to the parent;
    // attachToParent set to true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.m_issue_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MIssueViewBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Lookups follow alphabetical id order, from m_image through m_selected_issue_overlay, so when
    // m_progress and m_name are both missing the error names m_name.
    missingId: {
      id = R.id.m_image;
      ImageView mImage = ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_issue_loading_progress;
      FrameLayout mIssueLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (mIssueLoadingProgress == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_progress;
      ContentLoadingProgressBar mProgress = ViewBindings.findChildViewById(rootView, id);
      if (mProgress == null) {
        break missingId;
      }

      id = R.id.m_progress_text;
      TextView mProgressText = ViewBindings.findChildViewById(rootView, id);
      if (mProgressText == null) {
        break missingId;
      }

      id = R.id.m_selected_issue_overlay;
      LinearLayout mSelectedIssueOverlay = ViewBindings.findChildViewById(rootView, id);
      if (mSelectedIssueOverlay == null) {
        break missingId;
      }

      return new MIssueViewBinding((LinearLayout) rootView, mImage, mIssueLoadingProgress, mName,
          mProgress, mProgressText, mSelectedIssueOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
