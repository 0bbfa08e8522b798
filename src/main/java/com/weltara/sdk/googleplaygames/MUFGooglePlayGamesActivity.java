/*
 * Activity that can open the Google Play Games achievements screen. onCreate sets the layout and
 * registers a result launcher, and showAchievements fetches the screen's intent and starts it
 * through that launcher. showAchievements therefore depends on onCreate having run first, and a
 * failure to get the intent is only logged.
 */
package com.weltara.sdk.googleplaygames;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.games.PlayGames;
import com.privotix.unityplugin.MUFGooglePlayGame.R;

public class MUFGooglePlayGamesActivity extends AppCompatActivity {

    private ActivityResultLauncher<Intent> achievementLauncher;

    private static final String TAG = "MUFGooglePlayGamesActivity";
    private static final int RC_SIGN_IN = 9003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initAchievementLauncher();
    }

    private void initAchievementLauncher() {
        // The callback ignores the returned result; registering in onCreate meets the rule that
        // launchers be registered before the activity starts.
        achievementLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // 可在这里处理 Google 返回的结果（一般只需要检查是否结束）
                }
        );
    }

    /**
     * 通过 AchievementsClient 获取成就界面的 intent 并打开.
     */
    public void showAchievements() {
        PlayGames.getAchievementsClient(this).getAchievementsIntent()
                .addOnSuccessListener(intent -> achievementLauncher.launch(intent))  // ✅ 用 Launcher 启动
                .addOnFailureListener(e -> {
                    Log.e(TAG, "showAchievements.Failure: " + e);
                });
    }
}
