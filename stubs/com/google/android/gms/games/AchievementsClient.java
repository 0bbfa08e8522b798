/*
 * Stand-in for Play Games achievements (com.google.android.gms.games.AchievementsClient): nothing
 * goes to a network; the player's achievements are kept in memory and every change is printed on
 * stdout, one line each. The stand-in knows no achievement's total of steps, so steps are counted
 * (never backwards) but only unlock() unlocks.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    /**
     * These are kept per process and lost when it ends; Play Games keeps achievements with the
     * player's account.
     */
    private static final Set<String> sUnlocked = new LinkedHashSet<>();
    private static final Map<String, Integer> sSteps = new HashMap<>();

    public void unlock(String id) {
        unlockImmediate(id);
    }

    public Task<Void> unlockImmediate(String id) {
        synchronized (sSteps) {
            sUnlocked.add(id);
        }
        System.out.println("PlayGames achievement " + id + " unlocked");
        return done(null);
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        synchronized (sSteps) {
            return setStepsImmediate(id, sSteps.getOrDefault(id, 0) + numSteps);
        }
    }

    public void setSteps(String id, int numSteps) {
        setStepsImmediate(id, numSteps);
    }

    /** True when the achievement is unlocked. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        int steps;
        synchronized (sSteps) {
            steps = Math.max(sSteps.getOrDefault(id, 0), numSteps);
            sSteps.put(id, steps);
        }
        System.out.println("PlayGames achievement " + id + " steps " + steps);
        return done(sUnlocked.contains(id));
    }

    public Task<Intent> getAchievementsIntent() {
        return done(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }

    /**
     * Lists only achievements this process has touched, and forceReload is ignored; Play Games
     * lists every achievement the game defines.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        synchronized (sSteps) {
            Set<String> ids = new LinkedHashSet<>(sUnlocked);
            ids.addAll(sSteps.keySet());
            for (String id : ids)
                achievements.add(new Achievement(id,
                        sUnlocked.contains(id) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED,
                        sSteps.containsKey(id) ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                        sSteps.getOrDefault(id, 0)));
        }
        return done(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
