/*
 * Stand-in for Play Games events (com.google.android.gms.games.EventsClient): nothing goes to a
 * network; each event's count is kept in memory and every increment printed on stdout.
 */
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.Map;

public class EventsClient {
    /**
     * Counts live only in this process; Play Games stores them on its servers.
     */
    private static final Map<String, Long> sCounts = new HashMap<>();

    public void increment(String eventId, int incrementAmount) {
        long count;
        synchronized (sCounts) {
            count = sCounts.getOrDefault(eventId, 0L) + incrementAmount;
            sCounts.put(eventId, count);
        }
        System.out.println("PlayGames event " + eventId + " +" + incrementAmount + " = " + count);
    }
}
