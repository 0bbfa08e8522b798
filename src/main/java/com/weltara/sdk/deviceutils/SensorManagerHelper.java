/*
 * Detects shakes from the accelerometer and, through InstallEasyShowLog, opens a DroidDialog
 * showing a log file when the device is shaken. A helper built with a Context registers itself for
 * accelerometer events. onSensorChanged accepts samples at most every 50 ms, turns each change in
 * acceleration into a speed score, counts strong samples and calls the listener after five. The
 * getInstance singleton has no context and serves only as the entry point; the working helper is
 * kept in the static sensorHelper so that it is installed once.
 */
package com.weltara.sdk.deviceutils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

public class SensorManagerHelper implements SensorEventListener {
    private Context context;
    // 速度阈值，当摇晃速度达到这值后产生作用
    private static final int SPEED_SHRESHOLD = 5000;
    // 两次检测的时间间隔
    private static final int UPTATE_INTERVAL_TIME = 50;
    // 传感器管理器
    private SensorManager sensorManager;
    // 传感器
    private Sensor sensor;
    // 摇晃监听
    private OnShakeListener onShakeListener;
    // 上一次检测时的加速度值
    private float lastX;
    private float lastY;
    private float lastZ;
    // 上次检测时间
    private long lastUpdateTime;
    private long lastShakeUpdateTime;
    private int iShakeCount = 0;

    // 静态摇一摇对象
    private static SensorManagerHelper sensorHelper = null;

    /**
     * Built with the private constructor, so it has no context and start is never run for it.
     */
    private static SensorManagerHelper mInstance = new SensorManagerHelper();
    public static SensorManagerHelper getInstance() {
        return mInstance;
    }



    /**
     * 提供给外部激活此功能，使用静态对象来安装
     */
    public void InstallEasyShowLog( final String sLogPath)
    {
        // Skips posting a task once a helper exists.
        if (sensorHelper != null)
        {
            return ;
        }

        try{
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Another install's task may have run first: that one stays.
                        if (sensorHelper != null) {
                            return;
                        }
                        // The application context keeps no activity alive, and with no current
                        // activity nothing is stored, so a later install tries again.
                        sensorHelper = new SensorManagerHelper(ActivityUtil.getInstance().getCurrentActivity().getApplicationContext());
                        sensorHelper.setOnShakeListener(new SensorManagerHelper.OnShakeListener() {
                            @Override
                            public void onShake() {
                                try{
                                    // The current activity is looked up at each shake, while the
                                    // log path is the one passed at install.
                                    new DroidDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
                                            .readFile(sLogPath).cancelable(false, false)
                                            .show();
                                }catch (Throwable t){
                                    Log.e("SensorManagerHelper",  "InstallEasyShowLog, onShake Throwable: " + t.toString());
                                }

                            }
                        });
                    }catch (Throwable t){
                        Log.e("SensorManagerHelper",  "InstallEasyShowLog, run Throwable: " + t.toString());
                    }
                }
            });
        }catch (Throwable t){
            Log.e("SensorManagerHelper",  "InstallEasyShowLog, Throwable: " + t.toString());
        }
    }

    private SensorManagerHelper() {
    }


    /**
     * Registration happens here in the constructor, before setOnShakeListener runs.
     */
    public SensorManagerHelper(Context c) {
        context = c;
        start();
    }

    /**
     * 启动
     */
    public void start() {
        // 获得传感器管理器

        try {
            sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                // 获得加速度传感器
                sensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            // 注册
            if (sensor != null) {
                // SENSOR_DELAY_GAME asks for frequent updates; onSensorChanged thins them to one
                // every 50 ms.
                sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Throwable t) {
            Log.e("SensorManagerHelper", "start, Throwable: " + t.toString());
        }
    }

    /**
     * 停止检测
     */
    public void stop() {
        try {
            // Throws if start never obtained a SensorManager, and the exception is only logged.
            sensorManager.unregisterListener(this);
        } catch (Throwable t) {
            Log.e("SensorManagerHelper", "stop, Throwable: " + t.toString());
        }
    }


    /**
     * 设置摇晃监听器
     */
    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    /**
     * Samples that arrive within 50 ms of the last accepted one are dropped. The first sample is
     * compared with zeroed last values, so its change is the raw reading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // 现在检测时间
        long currentUpdateTime = System.currentTimeMillis();
        // 两次检测的时间间隔
        long timeInterval = currentUpdateTime - lastUpdateTime;
        // 判断是否达到了检测时间间隔
        if (timeInterval < UPTATE_INTERVAL_TIME)
            return;
        // 现在的时间变成last时间
        lastUpdateTime = currentUpdateTime;

        // 获得x,y,z加速度
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // 获得x,y,z的变化值
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        // 将现在的值变成last值
        lastX = x;
        lastY = y;
        lastZ = z;

        // The score is the length of the change vector per millisecond, times 10000, computed in
        // double. A change of 25 over 50 ms gives 25 / 50 * 10000 = 5000, which just reaches the
        // threshold. A change below 2.5 over 50 ms scores under 500, and the count drops by one.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
                * deltaZ)
                / timeInterval * 10000;
        // 达到速度阈值，累计摇晃次数
        if (speed >= SPEED_SHRESHOLD) {
            iShakeCount++;
        }
        if (speed < 500) {
            iShakeCount--;
        }

        // Never below zero, so calm periods cannot build up a deficit against later shakes.
        if (iShakeCount <= 0) {
            iShakeCount = 0;
        }


        // Five net strong samples fire the listener, provided at least 500 ms have passed since
        // the previous firing; the count then resets.
        if (iShakeCount >= 5) {
            if (currentUpdateTime - lastShakeUpdateTime >= 500) {
                onShakeListener.onShake();
                iShakeCount = 0;
                lastShakeUpdateTime = currentUpdateTime;
            }
        }
        // For 500 ms after a firing the count is held at zero, so one continuing shake does not
        // open a second dialog straight away.
        if( currentUpdateTime - lastShakeUpdateTime < 500)
        {
            iShakeCount = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 摇晃监听接口
     *
     */
    public interface OnShakeListener {
        void onShake();
    }
}
