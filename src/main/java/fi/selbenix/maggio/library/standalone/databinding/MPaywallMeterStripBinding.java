/*
 * Inflates or binds the m_paywall_meter_strip layout and keeps its LinearLayout root, exposed a
 * second time as mPaywallMeterStrip, plus a separator, a button and a text view. Both inflate
 * overloads end in bind. bind finds the children by id in a fixed order and takes the strip from
 * the root by cast.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MPaywallMeterStripBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as plain View, so any view class under this id binds.
     */
    @NonNull
    public final View mPaywallMeterSeparator;

    /**
     * The same object as rootView, because the strip is the layout root.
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

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false leave the strip detached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params, and attaching follows below.
        View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
        // A true flag needs a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPaywallMeterStripBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        // A missing separator is reported first, then the button, then the text.
        missingId: {
            id = R.id.m_paywall_meter_separator;
            View mPaywallMeterSeparator = ViewBindings.findChildViewById(rootView, id);
            if (mPaywallMeterSeparator == null) {
                break missingId;
            }

            // The root cast comes after the separator lookup. A layout with no separator therefore
            // reports the missing id, while a layout that has one but the wrong root type throws
            // ClassCastException here.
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
        // id holds the lookup that failed, and its resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
