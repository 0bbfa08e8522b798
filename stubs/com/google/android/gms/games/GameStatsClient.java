/*
 * Stand-in for Play Games game stats (com.google.android.gms.games.GameStatsClient): nothing goes
 * to a network; recorded events wait in memory until an upload is requested, and each record and
 * upload is printed on stdout, one line each.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.ArrayList;
import java.util.List;

public class GameStatsClient {
    static final GameStatsClient INSTANCE = new GameStatsClient();

    private final List<PlayerGameEvent> mPending = new ArrayList<>();

    private GameStatsClient() {
    }

    public synchronized void recordEvent(PlayerGameEvent event) {
        mPending.add(event);
        System.out.println("PlayGames game stats recorded: " + event);
    }

    public synchronized void requestEventsUpload() {
        System.out.println("PlayGames game stats uploaded: " + mPending.size() + " events");
        mPending.clear();
    }
}
