/*
 * Binds the m_photo_gallery layout: a close button, a count TextView, an androidx Toolbar and a
 * CustomViewPager, all found by ID beneath the root. inflate produces the view tree and passes its
 * root to bind. bind performs the four lookups in a fixed order and only then calls the private
 * constructor, so a caller gets either all four references or an exception.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;

public final class MPhotoGalleryBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button mPhotoGalleryCloseButton;

    @NonNull
    public final TextView mPhotoGalleryCountIndicator;

    /**
     * This is the appcompat Toolbar, not android.widget.Toolbar. A platform toolbar under this ID
     * would fail the implicit cast in bind.
     */
    @NonNull
    public final Toolbar mPhotoGalleryToolbar;

    @NonNull
    public final CustomViewPager mPhotoGalleryViewPager;

    private MPhotoGalleryBinding(@NonNull RelativeLayout rootView,
            @NonNull Button mPhotoGalleryCloseButton,
            @NonNull TextView mPhotoGalleryCountIndicator, @NonNull Toolbar mPhotoGalleryToolbar,
            @NonNull CustomViewPager mPhotoGalleryViewPager) {
        this.rootView = rootView;
        this.mPhotoGalleryCloseButton = mPhotoGalleryCloseButton;
        this.mPhotoGalleryCountIndicator = mPhotoGalleryCountIndicator;
        this.mPhotoGalleryToolbar = mPhotoGalleryToolbar;
        this.mPhotoGalleryViewPager = mPhotoGalleryViewPager;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_photo_gallery, parent, false);
        if (attachToParent) {
            // This is reached only with attachToParent true, where parent must be non-null. The
            // root keeps the layout parameters the inflater built from parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPhotoGalleryBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        // Every break exits to the same error path, and reaching the return requires all four
        // lookups to succeed.
        missingId: {
            id = R.id.m_photo_gallery_close_button;
            Button mPhotoGalleryCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryCloseButton == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_count_indicator;
            TextView mPhotoGalleryCountIndicator = ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryCountIndicator == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_toolbar;
            Toolbar mPhotoGalleryToolbar = ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryToolbar == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_view_pager;
            CustomViewPager mPhotoGalleryViewPager = ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryViewPager == null) {
                break missingId;
            }

            return new MPhotoGalleryBinding((RelativeLayout) rootView, mPhotoGalleryCloseButton,
                    mPhotoGalleryCountIndicator, mPhotoGalleryToolbar, mPhotoGalleryViewPager);
        }
        // Example: a layout missing only m_photo_gallery_view_pager passes three checks and breaks
        // on the fourth, with id still set to that ID, so the message names it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
