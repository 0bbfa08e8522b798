/*
 * Activity that drives Google Play Games achievements for two fixed achievements whose IDs come
 * from string resources. onCreate registers the result launcher and creates the achievements
 * client. Each other method relies on one of these two, so none of them may be called before
 * onCreate has run. The plain unlock, increment and setSteps calls are fire-and-forget, while the
 * Immediate variants and loadAchievements attach listeners that log the outcome. showAchievements
 * fetches the built-in achievements screen and opens it through the registered launcher.
 */
package com.weltara.sdk.googleplaygames;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.privotix.unityplugin.MUFGooglePlayGame.R;

public class GooglePlayGamesUpgradeActivity extends AppCompatActivity {
    private static final String TAG = "GooglePlayGamesUpgradeActivity";
    private static final int RC_ACHIEVEMENT_UI = 9002;
    /**
     * Created once in onCreate and shared by the load, unlock, increment and setSteps methods; it
     * is null until then.
     */
    private AchievementsClient achievementsClient;
    /**
     * Registered in onCreate; showAchievements opens the achievements screen through it.
     */
    private ActivityResultLauncher<Intent> achievementLauncher;

    private void initAchievementLauncher() {
        // Uses the generic StartActivityForResult contract, and the callback ignores whatever the
        // achievements screen returns.
        achievementLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // 可在这里处理 Google 返回的结果（一般只需要检查是否结束）
                }
        );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity result API accepts registration only before the activity reaches STARTED,
        // so registering here, before anything can call showAchievements, avoids an
        // IllegalStateException.
        initAchievementLauncher(); // ← 必须先注册

        achievementsClient = PlayGames.getAchievementsClient(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 加载成就列表, 并逐项输出 ID、状态、类型和当前步数.
     */
    public void loadAchievements() {
        // The argument true forces a fresh load from the server instead of cached data. The result
        // arrives asynchronously, so this method returns before anything is logged.
        achievementsClient.load(true)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> data) {
                        AchievementBuffer buffer = data.get();
                        try {
                            // State and type are logged as raw integer constants, not as names.
                            for (Achievement achievement : buffer) {
                                String id = achievement.getAchievementId();
                                int state = achievement.getState();      // UNLOCKED / REVEALED / HIDDEN
                                int type = achievement.getType();        // STANDARD / INCREMENTAL
                                int currentSteps = achievement.getCurrentSteps();
                                Log.d("GPG", "ID: " + id +
                                        " State: " + state +
                                        " Type: " + type +
                                        " CurrentSteps: " + currentSteps
                                );
                            }
                        } finally {
                            // The AchievementBuffer must be released once iteration ends, and
                            // finally ensures this even if a getter throws mid-loop.
                            buffer.release();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("GPG", "loadAchievements failed", e);
                    }
                });
    }
    /**
     * 通过 AchievementsClient 获取成就界面的 intent 并打开.
     */
    public void showAchievements() {
        // Fetches the intent asynchronously and hands it to the launcher registered in onCreate; a
        // failure is only logged, so the caller gets no signal when the screen cannot open.
        PlayGames.getAchievementsClient(this).getAchievementsIntent()
                .addOnSuccessListener(intent -> achievementLauncher.launch(intent))  // ✅ 用 Launcher 启动
                .addOnFailureListener(e -> {
                    Log.e(TAG, "showAchievements.Failure: " + e);
                });
    }

    /**
     * 解锁成就.
     *
     * 您可以通过解锁成就来识别用户达到了某个游戏目标.
     * 例如, 当用户首通第一个关卡时, 即可解锁成就.
     */
    public void unlockAchievement() {
        // Fire-and-forget: no Task listener is attached, so the outcome is not observed here.
        achievementsClient.unlock(getString(R.string.achievementCampaignForerunner));      // 调用 Google Play 游戏 API 成就解锁方法.
    }

    /**
     * 渐进成就.
     *
     * 您可以通过渐进成就来实现逐步达成的游戏目标--他们会有一个需要达成的总数值.
     * 例如, 当用户总共击败5个首领后, 成就得以解锁.
     */
    public void incrementAchievement(int increment) {
        // Adds increment to the current steps. For example, at 3 of 5 steps, increment(2) reaches 5 and
        // unlocks the achievement.
        achievementsClient.increment(getString(R.string.achievementCampaignConqueror), increment);   // 调用 Google Play 游戏 API 成就增长方法.
    }

    /**
     * 解锁成就立即同步方式.
     * 您可以通过解锁成就来识别用户达到了某个游戏目标.
     * 例如, 当用户首通第一个关卡时, 即可解锁成就.
     */
    public void unlockAchievementImmediate() {
        // Unlike unlockAchievement, this waits for the server round trip and logs success or
        // failure.
        achievementsClient.unlockImmediate(getString(R.string.achievementCampaignForerunner))
                .addOnSuccessListener(v -> Log.d("GPG", "已解锁"))
                .addOnFailureListener(e -> Log.e("GPG", "解锁失败", e));
    }

    /**
     * 累积成就立即同步方式.
     * 您可以通过渐进成就来实现逐步达成的游戏目标--他们会有一个需要达成的总数值.
     * 例如, 当用户总共击败5个首领后, 成就得以解锁.
     */
    public void incrementAchievementImmediate(int increment) {
        // The Boolean is true once the achievement is unlocked; false only means more steps are
        // still needed, and nothing is logged for it.
        achievementsClient.incrementImmediate(getString(R.string.achievementCampaignConqueror), increment)
                .addOnSuccessListener(success -> {
                    if (success) {
                        Log.d("GPG", "成就已解锁！");
                    }
                });
    }

    /**
     * 设置成就步数
     * 您可以通过渐进成就来实现逐步达成的游戏目标--他们会有一个需要达成的总数值.
     * 当达到这个步骤之后，渐进成果就达成了。
     */
    public void setStepsAchievement(int steps) {
        // Sets an absolute step count rather than adding to it. At 3 of 5 steps, setSteps(5)
        // unlocks the achievement, while setSteps(2) leaves it at 3 because steps are not lowered.
        achievementsClient.setSteps(getString(R.string.achievementCampaignConqueror), steps);
    }

    /**
     * 设置成就步数立即同步
     * 您可以通过渐进成就来实现逐步达成的游戏目标--他们会有一个需要达成的总数值.
     * 当达到这个步骤之后，渐进成果就达成了。
     */
    public void setStepsAchievementImmediate(int steps) {
        // Same as setStepsAchievement but waits for the server; success is true when the
        // achievement ends up unlocked.
        achievementsClient.setStepsImmediate(getString(R.string.achievementCampaignConqueror), steps)
                .addOnSuccessListener(success -> {
                    if (success) {
                        Log.d("GPG", "成就立即解锁");
                    }
                });
    }
}
