/*
 * Binds the m_photo_gallery_item layout: a PhotoView from the uk.co.senab.photoview library, a
 * caption TextView and a FrameLayout container. inflate builds the tree and sends its root to
 * bind. bind searches beneath the root for each child and throws on the first one that is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

import uk.co.senab.photoview.PhotoView;

public final class MPhotoGalleryItemBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final PhotoView mGalleryPhoto;

    @NonNull
    public final TextView mGalleryPhotoCaption;

    @NonNull
    public final FrameLayout mGalleryPhotoCaptionContainer;

    private MPhotoGalleryItemBinding(@NonNull RelativeLayout rootView,
            @NonNull PhotoView mGalleryPhoto, @NonNull TextView mGalleryPhotoCaption,
            @NonNull FrameLayout mGalleryPhotoCaptionContainer) {
        this.rootView = rootView;
        this.mGalleryPhoto = mGalleryPhoto;
        this.mGalleryPhotoCaption = mGalleryPhotoCaption;
        this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes are not turned into layout parameters,
        // so its size depends on whichever container adds it later.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPhotoGalleryItemBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.m_gallery_photo;
            // The lookup result is implicitly cast to PhotoView, so a different view class with
            // this ID throws ClassCastException rather than taking the null path.
            PhotoView mGalleryPhoto = ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhoto == null) {
                break missingId;
            }

            id = R.id.m_gallery_photo_caption;
            TextView mGalleryPhotoCaption = ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhotoCaption == null) {
                break missingId;
            }

            id = R.id.m_gallery_photo_caption_container;
            FrameLayout mGalleryPhotoCaptionContainer = ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhotoCaptionContainer == null) {
                break missingId;
            }

            // This is reached only when all three lookups returned non-null. The root cast throws
            // ClassCastException if the layout's root is not a RelativeLayout.
            return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
                    mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
        }
        // id holds the ID of the lookup that failed. For example, it is m_gallery_photo_caption
        // when the photo was found but the caption was not, and the third lookup is then skipped.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
