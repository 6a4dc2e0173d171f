/*
 * Turns the m_fragment_push_notification_settings_ui layout into a typed holder for a Button, an
 * inner LinearLayout, a SwitchCompat, a TextView and a RecyclerView. inflate creates the tree and
 * passes it to bind, which resolves those children in a fixed order and throws a
 * NullPointerException naming the first one missing. Of the six view fields, one is not looked up
 * at all: the dark background is the root view itself, so the holder exposes the same LinearLayout
 * twice.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentPushNotificationSettingsUiBinding implements ViewBinding {
    public final Button mPushNotificationSettingsCloseButton;
    /**
     * Same object as rootView; see the cast in bind.
     */
    public final LinearLayout mPushNotificationSettingsUiDarkBackground;
    /**
     * Found by id among the root's children, so it is not the object getRoot() returns.
     */
    public final LinearLayout mPushNotificationSettingsUiRoot;
    public final SwitchCompat pushNotificationsUiMasterSwitch;
    public final TextView pushNotificationsUiTopicsDescription;
    public final RecyclerView pushNotificationsUiTopicsList;
    private final LinearLayout rootView;

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentPushNotificationSettingsUiBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    private MFragmentPushNotificationSettingsUiBinding(LinearLayout rootView, Button mPushNotificationSettingsCloseButton, LinearLayout mPushNotificationSettingsUiDarkBackground, LinearLayout mPushNotificationSettingsUiRoot, SwitchCompat pushNotificationsUiMasterSwitch, TextView pushNotificationsUiTopicsDescription, RecyclerView pushNotificationsUiTopicsList) {
        this.rootView = rootView;
        this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
        this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
        this.mPushNotificationSettingsUiRoot = mPushNotificationSettingsUiRoot;
        this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
        this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
        this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
    }

    public static MFragmentPushNotificationSettingsUiBinding bind(View rootView) {
        // id always holds the view looked up last, so the error names the missing one
        int id = R.id.m_push_notification_settings_close_button;
        Button mPushNotificationSettingsCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
        if (mPushNotificationSettingsCloseButton != null) {
            // the root view doubles as the dark background
            LinearLayout mPushNotificationSettingsUiDarkBackground = (LinearLayout) rootView;
            id = R.id.m_push_notification_settings_ui_root;
            LinearLayout mPushNotificationSettingsUiRoot = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mPushNotificationSettingsUiRoot != null) {
                id = R.id.push_notifications_ui_master_switch;
                SwitchCompat pushNotificationsUiMasterSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
                if (pushNotificationsUiMasterSwitch != null) {
                    id = R.id.push_notifications_ui_topics_description;
                    TextView pushNotificationsUiTopicsDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (pushNotificationsUiTopicsDescription != null) {
                        id = R.id.push_notifications_ui_topics_list;
                        RecyclerView pushNotificationsUiTopicsList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                        if (pushNotificationsUiTopicsList != null) {
                            // The background local is passed both as the root and as the dark
                            // background field, so getRoot() and
                            // mPushNotificationSettingsUiDarkBackground return one object.
                            return new MFragmentPushNotificationSettingsUiBinding(mPushNotificationSettingsUiDarkBackground, mPushNotificationSettingsCloseButton, mPushNotificationSettingsUiDarkBackground, mPushNotificationSettingsUiRoot, pushNotificationsUiMasterSwitch, pushNotificationsUiTopicsDescription, pushNotificationsUiTopicsList);
                        }
                    }
                }
            }
        }
        // Example: with the close button and inner root present but no master switch, id holds
        // R.id.push_notifications_ui_master_switch and the message names that resource; the
        // description and list are never looked up.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static MFragmentPushNotificationSettingsUiBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params; attaching happens
        // below, and attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
