/* Stand-in for Google Play Games Services v2's entry point (com.google.android.gms.games.PlayGames): hands out the clients. */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    /**
     * The activity is ignored here, unlike Play Games.
     */
    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static GameStatsClient getGameStatsClient(Activity activity) {
        return GameStatsClient.INSTANCE;
    }

    public static EventsClient getEventsClient(Activity activity) {
        return new EventsClient();
    }
}
