/*
 * Binds the m_push_notification_topic_setting layout: a description TextView and an
 * android.widget.Switch, found by ID beneath a LinearLayout root. inflate builds the tree and
 * passes its root to bind. bind looks up both children in order and creates the binding only if
 * both are present.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MPushNotificationTopicSettingBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView pushNotificationTopicDescription;

    /**
     * A view under this ID that is not a Switch or a subclass of it makes bind throw
     * ClassCastException.
     */
    @NonNull
    public final Switch pushNotificationTopicSwitch;

    private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView,
            @NonNull TextView pushNotificationTopicDescription,
            @NonNull Switch pushNotificationTopicSwitch) {
        this.rootView = rootView;
        this.pushNotificationTopicDescription = pushNotificationTopicDescription;
        this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
        // This has the same effect as inflating with a null parent and attachToParent false, so
        // the caller must add getRoot() to a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        // A break leaves this block with id set to the ID whose lookup returned null. The block
        // cannot finish normally, because it ends in a return.
        missingId: {
            id = R.id.push_notification_topic_description;
            TextView pushNotificationTopicDescription = ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationTopicDescription == null) {
                break missingId;
            }

            id = R.id.push_notification_topic_switch;
            Switch pushNotificationTopicSwitch = ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationTopicSwitch == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout's root is not a LinearLayout.
            return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
                    pushNotificationTopicDescription, pushNotificationTopicSwitch);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
