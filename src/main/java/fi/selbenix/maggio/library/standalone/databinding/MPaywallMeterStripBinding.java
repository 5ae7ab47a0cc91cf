/*
 * Binds the m_paywall_meter_strip layout: a separator view, a button and a text view found by ID,
 * plus the strip container, which is the root itself. inflate creates the tree and forwards its
 * root to bind. bind checks the three looked-up children in order and throws on the first missing
 * one rather than return a binding with gaps.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MPaywallMeterStripBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final View mPaywallMeterSeparator;

    /**
     * This is the same object that getRoot returns, so a change made through either reference
     * affects both.
     */
    @NonNull
    public final LinearLayout mPaywallMeterStrip;

    @NonNull
    public final Button mPaywallMeterStripButton;

    @NonNull
    public final TextView mPaywallMeterStripText;

    private MPaywallMeterStripBinding(@NonNull LinearLayout rootView,
            @NonNull View mPaywallMeterSeparator, @NonNull LinearLayout mPaywallMeterStrip,
            @NonNull Button mPaywallMeterStripButton, @NonNull TextView mPaywallMeterStripText) {
        this.rootView = rootView;
        this.mPaywallMeterSeparator = mPaywallMeterSeparator;
        this.mPaywallMeterStrip = mPaywallMeterStrip;
        this.mPaywallMeterStripButton = mPaywallMeterStripButton;
        this.mPaywallMeterStripText = mPaywallMeterStripText;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPaywallMeterStripBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.m_paywall_meter_separator;
            // The separator is typed as a plain View, so any view class under this ID is accepted.
            View mPaywallMeterSeparator = ViewBindings.findChildViewById(rootView, id);
            if (mPaywallMeterSeparator == null) {
                break missingId;
            }

            // This is not searched for: the root is taken as the strip. The cast throws
            // ClassCastException when the root is not a LinearLayout, after the separator lookup
            // but before the button and text lookups.
            LinearLayout mPaywallMeterStrip = (LinearLayout) rootView;

            id = R.id.m_paywall_meter_strip_button;
            Button mPaywallMeterStripButton = ViewBindings.findChildViewById(rootView, id);
            if (mPaywallMeterStripButton == null) {
                break missingId;
            }

            id = R.id.m_paywall_meter_strip_text;
            TextView mPaywallMeterStripText = ViewBindings.findChildViewById(rootView, id);
            if (mPaywallMeterStripText == null) {
                break missingId;
            }

            return new MPaywallMeterStripBinding((LinearLayout) rootView,
                    mPaywallMeterSeparator, mPaywallMeterStrip, mPaywallMeterStripButton,
                    mPaywallMeterStripText);
        }
        // getResourceName throws Resources.NotFoundException if the ID cannot be resolved against
        // the root's resources, and that exception replaces the NullPointerException below.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
