/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage),
 * read from the extras it arrives with: "from", "google.to", "google.message_id", "message_type",
 * "collapse_key", "google.sent_time", "google.ttl", the notification's fields as
 * "gcm.notification.<field>" (localisation args as JSON arrays), and every other key as data.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getTo() {
        return mBundle.getString("google.to");
    }

    public String getMessageId() {
        return mBundle.getString("google.message_id");
    }

    public String getMessageType() {
        return mBundle.getString("message_type");
    }

    public String getCollapseKey() {
        return mBundle.getString("collapse_key");
    }

    public long getSentTime() {
        // A sent time stored as a long reads as 0 here, and a non-numeric string throws
        // NumberFormatException, while the real message returns the long and gives 0 for a bad
        // string.
        return Long.parseLong(mBundle.getString("google.sent_time", "0"));
    }

    public int getTtl() {
        // The time to live is read the same way, as an int.
        return Integer.parseInt(mBundle.getString("google.ttl", "0"));
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key"))
                data.put(key, String.valueOf(mBundle.get(key)));
        }
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith(NOTIFICATION))
                return new Notification();
        }
        return null;
    }

    public class Notification {
        private String get(String field) {
            return mBundle.getString(NOTIFICATION + field);
        }

        private String[] getArgs(String field) {
            try {
                JSONArray array = new JSONArray(get(field));
                String[] args = new String[array.length()];
                for (int i = 0; i < args.length; i++)
                    args[i] = array.getString(i);
                return args;
            } catch (Exception e) {
                return null;
            }
        }

        public String getTitle() { return get("title"); }

        public String getTitleLocalizationKey() { return get("title_loc_key"); }

        public String[] getTitleLocalizationArgs() { return getArgs("title_loc_args"); }

        public String getBody() { return get("body"); }

        public String getBodyLocalizationKey() { return get("body_loc_key"); }

        public String[] getBodyLocalizationArgs() { return getArgs("body_loc_args"); }

        public String getIcon() { return get("icon"); }

        public String getColor() { return get("color"); }

        public String getSound() { return get("sound"); }

        public String getTag() { return get("tag"); }

        public String getClickAction() { return get("click_action"); }

        public Uri getLink() {
            String link = get("link");
            return link == null ? null : Uri.parse(link);
        }
    }
}
