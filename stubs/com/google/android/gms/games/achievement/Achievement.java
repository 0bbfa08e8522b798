/* Stand-in for a Play Games achievement (com.google.android.gms.games.achievement.Achievement). */
package com.google.android.gms.games.achievement;

public final class Achievement {
    /**
     * STATE_HIDDEN, which Play Games also defines, is missing here.
     */
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mAchievementId;
    private final int mState;
    private final int mType;
    private final int mCurrentSteps;

    public Achievement(String achievementId, int state, int type, int currentSteps) {
        mAchievementId = achievementId;
        mState = state;
        mType = type;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public int getState() {
        return mState;
    }

    public int getType() {
        return mType;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
