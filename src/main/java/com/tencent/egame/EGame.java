/*
 * Serves as the Unity activity that hosts the game and exposes static helpers for the Unity side
 * to call. The static block loads native plugins before any instance exists, and the constructor
 * stores the activity in a static field that most helpers use. Each lifecycle callback is
 * forwarded to GCloudAppLifecycle. RequestAndroidPermission stores a callback keyed by permission
 * name, and onRequestPermissionsResult answers and removes it. onResume also restarts the
 * screenshot listener, reapplies immersive mode and, after onStart, captures the launch intent's
 * data URI for GetLaunchArgs.
 */
package com.tencent.egame;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.egame.ScreenShotListener.OnScreenShotListener;
import com.tencent.egame.ScreenShotListener.ScreenShotListenManager;
import com.tencent.egame.zmapi.ZMShareHandler;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.lol.opensdk.openapi.ZMAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EGame extends UnityPlayerActivity {

    private Bundle _savedInstanceState;
    /**
     * Holds the launch intent's data URI as text. It is empty when there was none, after
     * ClearLaunchArgs, and at the start of each resume that follows onStart.
     */
    private static String m_launchArgs = "";
    /**
     * Set by the constructor. hasPermission, RequestAndroidPermission, JumpToSelfSetting and
     * CloseEgameActivity dereference it with no null check.
     */
    private static EGame instance = null;

    /**
     * Request code used by RequestAndroidPermission; onRequestPermissionsResult matches only this
     * code to stored callbacks.
     */
    public static int EGamePermissionRequest = 101;
    private final int PermissionRequestCode = 100;
    /**
     * Pending callbacks keyed by permission name. A second request for the same permission before
     * its result arrives replaces the first callback.
     */
    private static Map<String, IEGameCallback> m_permissionCallback = new HashMap<String, IEGameCallback>();

    /**
     * Tries PluginUtils.loadLibrary through reflection, so that class need not exist at compile
     * time. If the lookup or the call throws an Exception, it falls back to System.loadLibrary.
     */
    public static void loadPluginByReflection(String pluginName) {
        try {
            Class<?> pluginUtils = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method methd = pluginUtils.getDeclaredMethod("loadLibrary", new Class[]{String.class});
            methd.invoke(pluginUtils, pluginName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(pluginName);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    // 插件列表
    static {
        // Runs once when the class loads, so these libraries are loaded in this order before
        // onCreate.
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPM");
        loadPluginByReflection("tgpa");
        loadPluginByReflection("gcloud");

        loadPluginByReflection("MSDKCore");
        loadPluginByReflection("MSDKUnityAdapter");

        loadPluginByReflection("tersafe");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("grobot");
        loadPluginByReflection("KingCard");
        loadPluginByReflection("CrashSightPlugin");
    }

    public EGame() {
        instance = this;
    }

    public static EGame getInstance() {
        return instance;
    }

    /**
     * Returns 1 when granted. Returns 2 when not granted, no rationale is due and the device is
     * not HarmonyOS, which covers a permission never asked for as well as one denied with "don't
     * ask again". Otherwise it returns 0.
     */
    public static int hasPermission(String permission) {
        Log.i("Egame", "CheckPermission" + permission);
        if (ContextCompat.checkSelfPermission(instance.mUnityPlayer.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i("Egame", "CheckPermission" + permission + " result : 1");
            return 1;
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(instance, permission) && !isHarmonyOs()) {
            Log.i("Egame", "CheckPermission" + permission + " result : 2");
            return 2;
        }
        Log.i("Egame", "CheckPermission" + permission + " result : 0");
        return 0;
    }

    /**
     * timeOut is in seconds, and the stored time is written only when the system dialog is
     * actually opened. Result codes from hasPermission: 1 calls allow, 0 calls denyAndNotAskAgain
     * without any dialog, and 2 opens the request.
     */
    public static void RequestAndroidPermission(String permission, IEGameCallback callback, boolean needCheckUI, int timeOut) {
        SharedPreferences requestPermisionTimeRecordPref = instance.getApplicationContext().getSharedPreferences("requestTimeRecorder", Context.MODE_PRIVATE);
        // 不需要检测UI并且距上次请求未超过timeOut秒时，直接告诉Native成功
        if (!needCheckUI && requestPermisionTimeRecordPref != null)
        {
            // Example: with timeOut 60 and a stored time 30 000 ms ago, 30 000 < 60 000, so allow
            // is reported without checking the real grant state. The default 0 makes the gap the
            // whole epoch time, so a permission never requested never takes this path.
            if (System.currentTimeMillis() - requestPermisionTimeRecordPref.getLong(permission, 0) < timeOut * 1000) {
                callback.allow(permission);
                return;
            }
        }

        if (hasPermission(permission) == 1) {
            callback.allow(permission);
        } else if (hasPermission(permission) == 0) {
            callback.denyAndNotAskAgain(permission);
        } else {
            if (requestPermisionTimeRecordPref != null)
            {
                // commit writes synchronously, so the timestamp is saved before the dialog opens
                // and the timeOut window starts from this request.
                SharedPreferences.Editor editor = requestPermisionTimeRecordPref.edit();
                editor.putLong(permission, System.currentTimeMillis());
                editor.commit();
            }
            // Stored before requestPermissions so the result handler can find it by permission
            // name.
            m_permissionCallback.put(permission, callback);
            ActivityCompat.requestPermissions(instance, new String[]{permission}, EGamePermissionRequest);
        }
    }

    public static void JumpToSelfSetting(String action) {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context rather than from an activity. On API 9 and above, the caller's action is used
        // with a package: URI for this app.
        Intent intent = new Intent();
        Context m_context = instance.getApplicationContext();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置打开Setting界面的flag为新任务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(action);
            Uri uri = Uri.fromParts("package", m_context.getPackageName(), null);
            intent.setData(uri);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", m_context.getPackageName());
        }
        m_context.startActivity(intent);
    }

    /**
     * Asks in one dialog for the listed permissions that are not yet granted, skipping null
     * entries. It does nothing when either argument is null or all are granted. The parameter
     * hides the field of the same name, and onRequestPermissionsResult only forwards results for
     * codes other than EGamePermissionRequest to the lifecycle.
     */
    private void RequestPermission(Activity activity, List<String> permissions, int PermissionRequestCode) {
        if (activity == null || permissions == null) return;

        List<String> dangerousPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            if (permission != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                dangerousPermissions.add(permission);
            }
        }
        if (dangerousPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, dangerousPermissions.toArray(new String[dangerousPermissions.size()]),
                    PermissionRequestCode);
        }
    }

    private ScreenShotListenManager screenShotListenManager;
    private OnScreenShotListener listener;
    /**
     * Keeps start and stop from running twice; both also need a manager and a listener.
     */
    private boolean isListening = false;

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void UnityStartScreenShotListen() {
        // Posting to the main looper makes the start run on the UI thread, whatever thread calls
        // this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startScreenShotListen();
            }
        });
    }

    public void UnityStopScreenShotListen() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stopScreenShotListen();
                // With the listener cleared, later starts, including the one in onResume, do
                // nothing until setListener is called again.
                listener = null;
            }
        });
    }

    public void startScreenShotListen() {
        // The manager is set only in onCreate, so a call before then does nothing.
        if (isListening || screenShotListenManager == null || listener == null) {
            return;
        }
        screenShotListenManager.setListener(listener);
        screenShotListenManager.startListen();
        isListening = true;
    }

    public void stopScreenShotListen() {
        if (!isListening || screenShotListenManager == null || listener == null) {
            return;
        }
        screenShotListenManager.stopListen();
        isListening = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("EGame_JAVA", "[Java_onCreate]");
        super.onCreate(savedInstanceState);
        // 注册文件截图监听接口
        screenShotListenManager = ScreenShotListenManager.newInstance(this);

        // Builds the API object from this activity and an app ID string and keeps it in the static
        // ZMShareHandler.zmApi field.
        ZMShareHandler.zmApi = ZMAPIFactory.createZMAPI(this, "YOUR_ZM_APP_ID");

        // Observers are registered by class-name string before the lifecycle's onCreate is
        // forwarded below.
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.grobot.gcloud.GRobotLifecycleListener");

        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
        // Immersive mode is set here and set again on every onResume.
        setFullScreen();
        EGameAndroidMainClass.InitNotchSupport();
        XGPushConfig.enablePullUpOtherApp(this, false);
        SystemInfo.onCreate(this, android.os.Process.myPid());
    }

    /**
     * Set by onStart and cleared by the next onResume, so launch arguments are read only on a
     * resume that follows a start, not on one that follows a mere pause.
     */
    private static boolean bOnStart = false;

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
        bOnStart = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
        // Restarts the listener stopped in onPause; this does nothing while no listener is set.
        startScreenShotListen();
        setFullScreen();
        if (bOnStart) {
            try {
                m_launchArgs = "";
                bOnStart = false;
                Intent intent = getIntent();
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        m_launchArgs = uri.toString();
                        // Clearing the data means a later read of the same intent, after a stop
                        // and restart, yields an empty string instead of the same URI again.
                        intent.setData(null);
                    }
                }
                Log.i("EGame_JAVA", "m_launchArgs：" + m_launchArgs);
            } catch (Exception e) {
                Log.i("EGame_JAVA", "get m_launchArgs exception:");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GCloudAppLifecycle.Instance.onPause();
        stopScreenShotListen();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("EGame resultCode", Integer.toString(resultCode));
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("EGame_JAVA", "onNewIntent");
        // setIntent is not called, so getIntent in onResume still returns the intent that created
        // the activity, and a new intent's URI does not reach m_launchArgs.
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }

    /**
     * 设置全屏沉浸模式
     */
    private void setFullScreen() {
        Log.i("EGame_JAVA", "[setFullScreen]");
        try {
            // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again. The
            // LAYOUT_ flags keep the content laid out as if the bars were hidden.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE  //hideNavigationBar方法
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//hideNavigationBar方法
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//hideNavigationBar方法
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  //hideStatusBar方法
                            | View.SYSTEM_UI_FLAG_FULLSCREEN//hideStatusBar方法
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );

        } catch (Exception e) {
            Log.e("EGame_JAVA", "setSystemUiVisibility error");
        }

        // 设置android 9以上的刘海屏属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Log.i("EGame_JAVA", "[Try_DisplayCutOut]");
                Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // SHORT_EDGES lets content extend into a cutout on the short edges of the screen.
                // The field exists only from API 28, hence the version check.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            } catch (Exception e) {
                Log.e("EGame_JAVA", "not support layoutInDisplayCutoutMode!");
            }
        } else {
            Log.w("EGame_JAVA", "not support layoutInDisplayCutoutMode!");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is forwarded to the lifecycle; only EGamePermissionRequest is matched
        // against the stored callbacks below.
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("EGame_JAVA", "onRequestPermissionsResult: " + requestCode + " EGamePermissionRequest : " + EGamePermissionRequest);
        if (EGamePermissionRequest == requestCode) {
            Log.i("EGame_JAVA", "onRequestPermissionsResult l EGamePermissionRequest : " + EGamePermissionRequest);
            // When the request is interrupted, Android passes empty arrays, so the loop does
            // nothing and the callback stays in the map until a later result for that permission.
            for (int i = 0; i < permissions.length; i++) {
                Log.i("EGame_JAVA", "onRequestPermissionsResult l permission : " + permissions[i]);
                // A permission not requested through RequestAndroidPermission has no entry and is
                // skipped.
                IEGameCallback callback = m_permissionCallback.get(permissions[i]);
                if (callback == null) {
                    Log.i("EGame_JAVA", "onRequestPermissionsResult CallBack Null permission: " + permissions[i]);
                    continue;
                }

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // After a denial a rationale is due only while the system may still ask; with
                    // "don't ask again" ticked it is not.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Log.i("EGame_JAVA", "onRequestPermissionsResult l permission deny: " + permissions[i]);
                        callback.deny(permissions[i]);
                    } else {
                        Log.i("EGame_JAVA", "onRequestPermissionsResult l permission denyAnd: " + permissions[i]);
                        callback.denyAndNotAskAgain(permissions[i]);
                    }
                } else {
                    Log.i("EGame_JAVA", "onRequestPermissionsResult l permission allow: " + permissions[i]);
                    callback.allow(permissions[i]);
                }

                // Removed after the callback runs, so a repeated result for the same permission
                // finds nothing.
                m_permissionCallback.remove(permissions[i]);
            }
        }
    }

    public static void CloseEgameActivity() {
        Log.i("EGame_JAVA", "CloseEgameActivity");
        instance.runOnUiThread(new Runnable() {
            public void run() {

                // 获取Activity栈结构，并移除当前Activity
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // finishAndRemoveTask, available from API 21, also drops the task from the
                    // recent-apps list; older versions only finish.
                    instance.finishAndRemoveTask();
                } else {
                    instance.finish();
                }
                // The process is ended right after finishing, so no further lifecycle code in it
                // can be relied on to run.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }

    public static String GetLaunchArgs() {
        // The value stays set until ClearLaunchArgs or the next resume that follows onStart.
        return m_launchArgs;
    }

    public static void ClearLaunchArgs() {
        m_launchArgs = "";
    }

    public static void OpenUrl(String url) {
        Log.i("EGame_JAVA", "open url: " + url);
        try {
            Uri uri = Uri.parse(url);
            Intent broweIntent = new Intent(Intent.ACTION_VIEW, uri);
            // An ActivityNotFoundException, thrown when no app can view the URI, is a
            // RuntimeException, so the catch below prints it.
            instance.startActivity(broweIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes and writes on a new thread. It inserts an empty MediaStore image record and writes
     * the bitmap as JPEG at quality 90. The tip IDs sent to Unity are saveSuccessTipID and
     * saveFailTipID. Any exception, including one from a byte array that does not decode, is only
     * printed.
     */
    private void AnDroidSavePicToLocal(final byte[] data) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    BitmapFactory.Options mOptions = new BitmapFactory.Options();
                    mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mOptions);
                    // 在系统相册中插入一条新的图片记录
                    ContentResolver localContentResolver = EGame.this.getContentResolver();
                    ContentValues localContentValues = new ContentValues();
                    // An empty ContentValues gives the new row no name or MIME type. insert
                    // returns the row's URI, or null when it fails.
                    Uri saveUri = localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);

                    if (saveUri == null || TextUtils.isEmpty(saveUri.toString())) {
                        // A new thread starts without a Looper, so prepare cannot throw here, and
                        // only one of the three branches runs per thread.
                        Looper.prepare();
                        UnityPlayer.UnitySendMessage("UICanvas", "ShowMobilePlatformTip", saveFailTipID);
                        // Quit first, so loop() runs what is queued and returns.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        Log.i("EGame_IMG", "saveUri is null");
                        return;
                    }

                    OutputStream os = EGame.this.getContentResolver().openOutputStream(saveUri);
                    // Quality is on a 0 to 100 scale. compress returns false when encoding or
                    // writing fails, and that case sends saveFailTipID.
                    boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    os.close();
                    if (success) {
                        Looper.prepare();
                        UnityPlayer.UnitySendMessage("UICanvas", "ShowMobilePlatformTip", saveSuccessTipID);
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    } else {
                        Looper.prepare();
                        UnityPlayer.UnitySendMessage("UICanvas", "ShowMobilePlatformTip", saveFailTipID);
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sent as the string argument of ShowMobilePlatformTip on the UICanvas object.
     */
    final private String saveSuccessTipID = "639400073";
    final private String saveFailTipID = "639400074";

    public static boolean isHarmonyOs() {
        try {
            // Any Throwable yields false, including a missing class on devices that lack it or a
            // null brand. Only a brand equal to "Harmony", ignoring case, yields true.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 判断通知是否开启了
     */
    public static boolean areNotificationsEnabled() {
        try
        {
            Context m_context = instance.getApplicationContext();
            // Below API 26 there are no channels, so only the compat app-level check is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return NotificationManagerCompat.from(m_context).areNotificationsEnabled();
            }

            //android 8.0及以上的，官方有此方法的API
            NotificationManager mNotificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

            //普通通知真实开关
            if (!mNotificationManager.areNotificationsEnabled()) {
                return false;
            }

            //通知栏渠道重要性开关，有某一个或者多个渠道重要性关闭的时候返回false
            List<NotificationChannel> notificationChannelList = mNotificationManager.getNotificationChannels();
            // A single channel with IMPORTANCE_NONE makes the result false even when all others
            // are on. With no channels, the result is the app-level switch alone.
            for (NotificationChannel mNotificationChannel: notificationChannelList) {
                if (mNotificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception, including a null instance, is printed and reported as disabled.
            e.printStackTrace();
            return false;
        }
    }
}
