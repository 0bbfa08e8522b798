/*
 * Wires the reporting calls MUFSend and MUFSendSDK to classes looked up by name at run time, so
 * this class compiles and runs whether or not those classes are present. Each report first runs a
 * one-time setup that hands DeviceInformation.mStaticContext to ActivityUtil and MufSDKManager. It
 * then calls the matching method on the DataReportManager singleton. Every reflective failure is
 * caught and ignored, so a missing class or method silently drops the setup step or the event
 * instead of throwing to the caller.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static holder for report settings and a queue of pending log items. MUFSend and MUFSendSDK set up
 * the MUF SDK and hand their events to DataReportManager; Init, SendLog and SendError return
 * without doing anything.
 */
public class SDKReportClient {
  public static boolean mIsDebugMode = false;

  private static String mReportIP = "report.example";
  private static int mReportPort = 30071;
  private static String mToken = "JavaActivity";
  private static String mClientVersion = "1.3.88.416.1";


  private static ReentrantLock mThreadLock = new ReentrantLock();
  private static boolean mThreadIsRunging = false;
  public static class SDKReportClientItem {
    public String mLogItem;
    public int mLogIndex;
    public long mCurrentTime;
  }

  private static List<SDKReportClientItem> mWaitSendList = new ArrayList<SDKReportClientItem>();
  private static long mCurrentStartTime = 0;



  /* MUF SDK */
  private static boolean mIsMUFSDKSetup = false;

  /**
   * Runs at most one full attempt per process: the flag is set at the end whether or not either
   * reflective step succeeded, so a failed setup is not retried by later reports.
   */
  private static void checkMUFSDKSetup() {
    if (mIsMUFSDKSetup) {
      return;
    }
    try {
      Class<?> activityUtilClass = Class.forName("com.weltara.sdk.tools.ActivityUtil");
      Method getInstanceMethod = activityUtilClass.getDeclaredMethod("getInstance");
      Object activityUtil = null;
      if (getInstanceMethod != null) {
        // For a static getInstance the receiver argument of invoke is ignored, so passing the
        // Class object works the same as passing null.
        activityUtil = getInstanceMethod.invoke(activityUtilClass);
      }
      if (activityUtil == null) {
        // Falls back to the public no-arg constructor when getInstance returns null; if that
        // constructor is missing or not accessible, the exception ends this block only.
        activityUtil = activityUtilClass.newInstance();
      }

      Method setCurrentActivityMethod = activityUtilClass.getDeclaredMethod("setCurrentActivity", Activity.class);
      if (setCurrentActivityMethod != null) {
        // invoke checks the argument type at run time, so if mStaticContext is not an Activity
        // this throws IllegalArgumentException, which the catch below swallows.
        setCurrentActivityMethod.invoke(activityUtil, DeviceInformation.mStaticContext);
      }
    } catch (Throwable e) {
    }

    // Kept in its own try so a failure in the ActivityUtil step does not prevent initReadWritePath
    // from being attempted.
    try {
      Class<?> mufSDKManagerClass = Class.forName("com.weltara.sdk.mufsdk.MufSDKManager");
      Method getInstanceMethod = mufSDKManagerClass.getDeclaredMethod("getInstance");
      Object mufSDKManager = null;
      if (getInstanceMethod != null) {
        mufSDKManager = getInstanceMethod.invoke(mufSDKManagerClass);
      }
      if (mufSDKManager == null) {
        mufSDKManager = mufSDKManagerClass.newInstance();
      }

      Method initReadWritePathMethod = mufSDKManagerClass.getDeclaredMethod("initReadWritePath", Activity.class);
      if (initReadWritePathMethod != null) {
        initReadWritePathMethod.invoke(mufSDKManager, DeviceInformation.mStaticContext);
      }
    } catch (Throwable e) {
    }
    mIsMUFSDKSetup = true;
  }

  public static void MUFSendSDK(String name, HashMap<String, String> params) {
    MUFReport("sendSDK", name, params);
  }
  public static void MUFSend(String name, HashMap<String, String> params) {
    MUFReport("send", name, params);
  }

  /** Sets up the MUF SDK, then hands the event to DataReportManager's method of that name. */
  private static void MUFReport(String methodName, String name, HashMap<String, String> params) {
    // Setup must come before the report so the read/write path and current activity are in place
    // when DataReportManager handles the event.
    checkMUFSDKSetup();
    try {
      Class<?> dataReportManagerClass = Class.forName("com.weltara.sdk.datareport.DataReportManager");
      Object dataReportManager = dataReportManagerClass.getDeclaredMethod("getInstance").invoke(null);
      // The method is found by its exact parameter types (String, HashMap), so a target declared
      // with Map or another type is not matched and the event is dropped.
      dataReportManagerClass.getDeclaredMethod(methodName, String.class, HashMap.class).invoke(dataReportManager, name, params);
    } catch (Throwable e) {
    }
  }


  /* MUF SDK END */


  public static void Init(SharedPreferences setting, InputStream inputStream, String targetName) {
    return;
  }


  public static void SendLog(String content) {
    return;
  }

  public static void SendError(String content) {
    return;
  }

  private static void SendReport(String type, int typeValue) {
    return;
  }
   
}
