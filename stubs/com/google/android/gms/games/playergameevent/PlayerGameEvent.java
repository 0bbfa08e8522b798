/* Stand-in for a Play Games game-stats event (com.google.android.gms.games.playergameevent.PlayerGameEvent): a name and properties. */
package com.google.android.gms.games.playergameevent;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayerGameEvent {
    private final String mName;
    private final Map<String, Long> mProperties;

    private PlayerGameEvent(String name, Map<String, Long> properties) {
        mName = name;
        mProperties = properties;
    }

    @Override
    public String toString() {
        return mName + " " + mProperties;
    }

    public static final class Builder {
        private final String mName;
        private final Map<String, Long> mProperties = new LinkedHashMap<>();

        public Builder(String name) {
            mName = name;
        }

        public Builder addProperty(String key, long value) {
            mProperties.put(key, value);
            return this;
        }

        public PlayerGameEvent build() {
            return new PlayerGameEvent(mName, new LinkedHashMap<>(mProperties));
        }
    }
}
