/*
 * Shows up to two fading splash layouts, then starts MobaGameUnityActivity with this activity's
 * intent and finishes itself. SetRunningSplashValue(true) is called on every onCreate, and
 * GetRunningSplashValue is read first. When it is already true, no splash is shown and Unity
 * starts after 10 ms. Otherwise the first splash, if enabled by a boolean resource, fades in and
 * out through this class's own listener. The optional second splash appears at 1500 ms with its
 * own listener, and Unity starts at 1500 ms, or at 3000 ms when the second splash is used.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.weltara.sdk.Utile;

import java.util.Timer;
import java.util.TimerTask;

// Custom splash screen shown before the Unity activity starts
public class MobaGameSplashActivity extends Activity implements Animation.AnimationListener
{
    private static final String TAG = "MobaGameSplashActivity";
    /**
     * Only the exception log in setFullScreenWindowsAndroidP checks this flag.
     */
    private static boolean DEBUG = true;

    /**
     * Reassigned on every onCreate. It is used by the second-splash TimerTask to post work to the
     * UI thread.
     */
    private static MobaGameSplashActivity mStaticActivity;

    /**
     * First-splash fade pair. onAnimationEnd compares by identity against these two to decide
     * between chaining the fade-out and hiding the view.
     */
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;

    /**
     * Second-splash fade pair, handled by the anonymous listener in ShowNextSplashScreen and not
     * by this class's onAnimationEnd.
     */
    private Animation mNextAnimationFadeIn = null;
    private Animation mNextAnimationFadeOut = null;

    /**
     * Set to null once its fade-out ends, which turns later end events for it into no-ops.
     */
    private View mViewSlpash = null;
    private View mNextViewSlpash = null;

    /**
     * Opened on the "loading_animation" file. Its "__is_first__" int stays 0 until the first
     * splash shown ever writes 1.
     */
    SharedPreferences mSharedPreferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mStaticActivity = this;

        Log.d(TAG, "onCreate MobaGameSplashActivity");

        // Reads the value that this method sets to true below via SetRunningSplashValue, so a
        // second onCreate in the same process takes the fast path.
        boolean splashHasRun = MobaGameMainActivity.GetRunningSplashValue();

        Log.d(TAG, "unityIsRunning:" + splashHasRun);

        if (splashHasRun)
        {
            // Nothing is shown on this path, so the handoff waits only 10 ms.
            StartUnityActivity(10);
        }
        else
        {
            boolean showSplash = getResources().getBoolean(R.bool.show_splash);

            if (showSplash)
            {
                ShowSplashScreen();
            }

            // Read independently of show_splash, so the second splash can appear even when the
            // first one is disabled.
            boolean isShowNextSplashScreen = getResources().getBoolean(R.bool.show_next_splash);

            if (isShowNextSplashScreen)
            {
                // The second splash appears 1500 ms after onCreate and schedules Unity 1500 ms
                // later, about 3000 ms in total. Without it, Unity starts at 1500 ms.
                new Timer().schedule(new TimerTask()
                {
                    public void run()
                    {
                        // TimerTask runs on the Timer's background thread, so the view work is
                        // posted to the UI thread.
                        mStaticActivity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                ShowNextSplashScreen();

                                StartUnityActivity(1500);
                            }
                        });
                    }
                }, 1500);
            }
            else
            {
                StartUnityActivity(1500);
            }
        }

        // Set after both branches, so any later onCreate in this process skips the splash.
        MobaGameMainActivity.SetRunningSplashValue(true);

        // Has effect only on API 28 and above; earlier versions keep the default window.
        setFullScreenWindowsAndroidP(this);

        if(Utile.isDebug())
        {
            Utile.LogDebug(TAG, "onCreate, end");
        }

        MobaCrashlyHandler.getInstance().init(this);
    }

    /**
     * Waits delay milliseconds on a new Timer thread. It then starts MobaGameUnityActivity on the
     * UI thread with this activity's intent and finishes the splash.
     */
    void StartUnityActivity(int delay)
    {
        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        MobaGameSplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The timer can fire after the user or the system has already
                                // finished this activity; the launch is skipped in that case.
                                if(isFinishing() || isDestroyed()) {
                                    Log.d(TAG, "Skip Unity start from finished Splash");
                                    return;
                                }
                                MobaGameMainActivity.SendTag2ActivityWithIntent(MobaGameSplashActivity.this, 400, MobaGameUnityActivity.class, MobaGameSplashActivity.this.getIntent());
                                MobaGameSplashActivity.this.finish();
                            }
                        });
                    }
                },
                delay
        );
    }

    /**
     * Inflates splash_screen over the current content, centered at the top, and starts its
     * fade-in. onAnimationEnd then chains the fade-out and hides the view.
     */
    void ShowSplashScreen()
    {
        if (Utile.isDebug())
        {
            Log.d(TAG, "ShowSplashScreen");
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;

        LayoutInflater inflater = getLayoutInflater();
        View loadingView = inflater.inflate(R.layout.splash_screen, null);
        addContentView(loadingView, params);

        // Drops any animation still running on an earlier splash view before the reference is
        // replaced.
        if (mViewSlpash != null) {
            mViewSlpash.clearFocus();
            mViewSlpash.clearAnimation();
        }

        // Looked up from the whole activity after addContentView, so the inflated layout must
        // contain this id or the next line throws.
        mViewSlpash = findViewById(R.id.my_relative_layout_id);
        mViewSlpash.setAlpha(1.0f);

        mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        mSharedPreferences = getSharedPreferences("loading_animation", MODE_PRIVATE);
        Log.d(TAG, "mSharedPreferences.__is_first__" + mSharedPreferences.getInt("__is_first__", 0));
        // A non-zero value means a splash was shown on an earlier launch, so the short fade_out is
        // used. On the very first launch, fade_out_long is used and 1 is stored.
        if (0 != mSharedPreferences.getInt("__is_first__", 0)) {
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        } else {
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_long);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("__is_first__", 1);
            editor.apply();
        }

        mViewSlpash.startAnimation(mAnimationFadeIn);
        // This activity listens to both animations; onAnimationEnd tells them apart by reference.
        mAnimationFadeIn.setAnimationListener(this);
        mAnimationFadeOut.setAnimationListener(this);

        mViewSlpash.bringToFront();
    }

    /**
     * Follows the same steps as ShowSplashScreen for splash_next_screen. It uses its own fade pair
     * and an anonymous listener, so its end events never reach this class's onAnimationEnd.
     */
    void ShowNextSplashScreen()
    {
        if (Utile.isDebug())
        {
            Log.d(TAG, "ShowSplashScreen Child");
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;

        LayoutInflater inflater = getLayoutInflater();
        View loadingView = inflater.inflate(R.layout.splash_next_screen, null);
        addContentView(loadingView, params);

        mNextViewSlpash = findViewById(R.id.my_next_relative_layout_id);
        mNextViewSlpash.setAlpha(1.0f);

        mNextAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        mSharedPreferences = getSharedPreferences("loading_animation", MODE_PRIVATE);
        // apply updates the in-memory preferences at once. On a first launch where the first
        // splash already ran, this reads 1 and picks the short fade_out.
        if (0 != mSharedPreferences.getInt("__is_first__", 0)) {
            mNextAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        } else {
            mNextAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_long);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("__is_first__", 1);
            editor.apply();
        }

        mNextViewSlpash.startAnimation(mNextAnimationFadeIn);

        Animation.AnimationListener extraAnimationListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (Utile.isDebug())
                {
                    Log.d(TAG, "extraAnimationListener:" + animation.toString());
                }

                // Null after the fade-out has ended, so any further events are ignored.
                if(mNextViewSlpash != null)
                {
                    if (animation == mNextAnimationFadeIn)
                    {
                        mNextViewSlpash.startAnimation(mNextAnimationFadeOut);
                    }
                    else if (animation == mNextAnimationFadeOut)
                    {
                        mNextViewSlpash.setVisibility(View.INVISIBLE);

                        mNextViewSlpash = null;
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        mNextAnimationFadeIn.setAnimationListener(extraAnimationListener);
        mNextAnimationFadeOut.setAnimationListener(extraAnimationListener);
        mNextViewSlpash.bringToFront();
    }

    // Android P 全屏适配
    public static void setFullScreenWindowsAndroidP(Activity activity)
    {
        // layoutInDisplayCutoutMode was added in API 28, so the whole block is limited to that
        // level and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            try
            {
                Window window = activity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // SHORT_EDGES lets the window's content extend into a display cutout on the short
                // edges.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
                View decorView = window.getDecorView();

                // The LAYOUT flags lay content out behind the status and navigation bars, while
                // FULLSCREEN and HIDE_NAVIGATION hide those bars.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                decorView.setSystemUiVisibility(flags);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            catch(Exception e)
            {
                if(DEBUG) Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + e.toString());
            }
        }
    }

    public void onAnimationStart(Animation animation)
    {
    }

    /**
     * Handles only the first splash: the end of the fade-in starts the fade-out, and the end of
     * the fade-out hides the view and clears the reference.
     */
    public void onAnimationEnd(Animation animation)
    {
        if (Utile.isDebug())
        {
            Log.d(TAG,  "onAnimationEnd:" + animation.toString());
        }

        if (mViewSlpash != null)
        {
            if (animation == mAnimationFadeIn)
            {
                mViewSlpash.startAnimation(mAnimationFadeOut);
            }
            else if (animation == mAnimationFadeOut)
            {
                mViewSlpash.setVisibility(View.INVISIBLE);

                mViewSlpash = null;
            }
        }
    }

    public void onAnimationRepeat(Animation animation)
    {

    }
}
