/* Stand-in for AIHelp's net.aihelp.config.UserConfig: the user's name, server, tags and custom data, kept as JSON. */
package net.aihelp.config;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConfig {
    private final String mJson;

    private UserConfig(String json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson;
    }

    public static class Builder {
        private final JSONObject mJson = new JSONObject();

        public Builder setUserName(String userName) {
            return put("userName", userName);
        }

        public Builder setServerId(String serverId) {
            return put("serverId", serverId);
        }

        public Builder setUserTags(String userTags) {
            return put("userTags", userTags);
        }

        public Builder setCustomData(String customData) {
            return put("customData", customData);
        }

        private Builder put(String key, String value) {
            try {
                mJson.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public UserConfig build() {
            return new UserConfig(mJson.toString());
        }
    }
}
