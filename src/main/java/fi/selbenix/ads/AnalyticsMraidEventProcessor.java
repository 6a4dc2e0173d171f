/*
 * Turns ad notification JSON into analytics events and passes them to the logger with the current
 * timestamp. Notifications without an ad identifier are ignored. The notification type picks the
 * event name: open-URL becomes click, custom script events take their name path from the payload,
 * and any other type is used as the name. Only the ad identifier, duration and url are copied into
 * the parameters. Page changes in native multipage ads are built into the same shape. Any error is
 * logged and the event is dropped.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {

    static final String AD_IDENTIFIER_KEY = "adIdentifier";
    static final String NAME_KEY = "name";
    static final String PARAMETERS_KEY = "parameters";

    private final IAnalyticsLogger mAnalyticsUploader;

    public AnalyticsMraidEventProcessor(final IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * Parameters are added only if at least one of the three fields exists. For example, a
     * notification with only adIdentifier gives {name, parameters:{adIdentifier}}.
     */
    private JSONObject createEventInfo(final @NonNull JSONObject notification, final @NonNull JSONArray name) throws JSONException {

        JSONObject eventInfo = new JSONObject();
        eventInfo.put(NAME_KEY, name);

        JSONObject additionalInfo = new JSONObject();

        if (notification.has(AD_IDENTIFIER_KEY)) {
            additionalInfo.put(AD_IDENTIFIER_KEY, notification.getString(AD_IDENTIFIER_KEY));
        }

        if (notification.has("duration")) {
            additionalInfo.put("duration", notification.getDouble("duration"));
        }

        if (notification.has("url")) {
            additionalInfo.put("url", notification.getString("url"));
        }

        if (additionalInfo.length() > 0) {
            eventInfo.put(PARAMETERS_KEY, additionalInfo);
        }

        return eventInfo;
    }

    private void processAnalyticsNotification(final @NonNull JSONObject notification, final @NonNull String name) {
        try {
            JSONArray eventName = new JSONArray();
            eventName.put(name);
            JSONObject eventInfo = createEventInfo(notification, eventName);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void processCustomAnalyticsNotification(final @NonNull JSONObject notification) {
        try {
            // A notification without a payload records nothing. A payload without event_name_path
            // throws, and the exception is caught below.
            if (notification.has("payload")) {

                JSONArray eventNamePath = notification.getJSONObject("payload").getJSONArray("event_name_path");
                JSONArray eventName = new JSONArray();

                // Setting index 0 on the empty array puts "script" first, with the path appended
                // after it: a path of ["video","start"] becomes ["script","video","start"].
                eventName.put(0, "script");

                for (int i = 0; i < eventNamePath.length(); ++i) {
                    eventName.put(eventNamePath.get(i));
                }

                JSONObject eventInfo = createEventInfo(notification, eventName);

                mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    public void processAnalyticsEvent(final @NonNull JSONObject notification) {
        if (!notification.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            String notificationType = notification.getString("notificationType");

            Log.debug("Received notification of type: " + notificationType);

            // An unknown type is not rejected; the type string itself becomes the one-element
            // event name.
            switch (notificationType) {
                case "fi.selbenix.openUrlNotification":
                    processAnalyticsNotification(notification, "click");
                    break;
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(notification);
                    break;
                default:
                    processAnalyticsNotification(notification, notificationType);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    public void processNativePageChangeEvent(final int pageIndex, final @NonNull String adID) {
        try {
            JSONArray eventName = new JSONArray();
            eventName.put("richie_internal");
            eventName.put("multipage");
            eventName.put("page");
            // pageIndex is zero-based but the name is one-based: index 0 gives
            // ["richie_internal","multipage","page","1"].
            eventName.put("" + (pageIndex + 1));

            JSONObject notification = new JSONObject();
            notification.put(AD_IDENTIFIER_KEY, adID);

            JSONObject eventInfo = createEventInfo(notification, eventName);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
