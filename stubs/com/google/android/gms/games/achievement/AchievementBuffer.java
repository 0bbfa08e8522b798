/* Stand-in for a loaded list of Play Games achievements (com.google.android.gms.games.achievement.AchievementBuffer). */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the real buffer, this one has no getCount or get.
 */
public final class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = new ArrayList<>(achievements);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return mAchievements.iterator();
    }

    public void release() {
        mAchievements.clear();
    }
}
