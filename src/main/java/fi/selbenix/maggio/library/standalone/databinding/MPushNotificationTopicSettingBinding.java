/*
 * Binds the m_push_notification_topic_setting layout to its description TextView and a
 * SwitchCompat, under a LinearLayout root. inflate creates the view tree and hands its root to
 * bind; bind finds the two children by id in order and either returns a holder with both set or
 * throws naming the first id it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPushNotificationTopicSettingBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView pushNotificationTopicDescription;

    @NonNull
    public final SwitchCompat pushNotificationTopicSwitch;

    /**
     * Private so the only way in is bind, which guarantees both references are non-null.
     */
    private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView,
            @NonNull TextView pushNotificationTopicDescription,
            @NonNull SwitchCompat pushNotificationTopicSwitch) {
        this.rootView = rootView;
        this.pushNotificationTopicDescription = pushNotificationTopicDescription;
        this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching keeps the returned root as the layout's own LinearLayout;
        // the parent only feeds layout params here.
        View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
        // attachToParent true requires a non-null parent, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // Description is checked before the switch; if both are missing, the message names
        // push_notification_topic_description because the block exits at the first null.
        missingId: {
            id = R.id.push_notification_topic_description;
            TextView pushNotificationTopicDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationTopicDescription == null) {
                break missingId;
            }

            id = R.id.push_notification_topic_switch;
            SwitchCompat pushNotificationTopicSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationTopicSwitch == null) {
                break missingId;
            }

            // Cast succeeds only when the layout root is a LinearLayout, otherwise
            // ClassCastException is thrown after both lookups have passed.
            return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
                    pushNotificationTopicDescription, pushNotificationTopicSwitch);
        }
        // Builds the message from the resource name of the failed id, e.g. the full name of
        // push_notification_topic_switch when only the switch is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
