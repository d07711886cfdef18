/*
 * Runs pre-download as a bound Android service. Clients register a callback, keyed by their
 * calling uid, and then start, pause, query or delete through the binder stub. Each command is
 * passed on to the BgPreDownloadManager singleton. The service is also that manager's job-status
 * listener: it turns each job event into a key and a small JSON string and sends them to every
 * registered callback. Two flags link a client request to a later job event: one for a pending
 * file-info request and one for a client-made pause. The service stops itself when the bind count
 * returns to zero.
 */
package com.belmeno.tgpa.bgdownload.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.CtrlRole;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadServer;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;
import com.belmeno.tgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.tgpa.bgdownload.Keep;
import com.belmeno.tgpa.bgdownload.PreDownloadConfig;
import com.belmeno.tgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.tgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.tgpa.bgdownload.crashsight.CrashSightProxy;
import com.belmeno.tgpa.bgdownload.report.EventReporter;
import com.belmeno.tgpa.bgdownload.storage.StorageUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预下载服务
 */
@Keep
public class PreDownloadService extends Service implements IPreDownloadJobListener {

    // region constants

    public final static int SERVICE_VERSION = 1;

    private static final String TAG = "TGPA-PreDownloadService";
    /**
     * Error, complete and pause values reuse "1" and "2", so a value only has meaning together
     * with the event key and field it is sent with.
     */
    public static final String VALUE_ERROR_CONFIG = "1";            //配置为空或解析配置异常
    public static final String VALUE_ERROR_NO_SPACE = "2";          //存储空间不足
    public static final String VALUE_ERROR_RETRY = "3";             //重试
    public static final String VALUE_ERROR_NO_WIFI = "4";           //非WIFI环境
    public static final String VALUE_ERROR_NO_ALLOW = "5";
    public static final String VALUE_ERROR_DOWNLOAD_FAIL = "6";     //下载失败
    public static final String VALUE_COMPLETE_NORMAL = "1";         //正常下载完成
    public static final String VALUE_COMPLETE_WITHOUT_TASKS = "2";  //没有需要下载的预下载任务
    public static final String VALUE_PAUSE_BY_CLIENT = "1";         //暂停预下载 - 客户端调用
    public static final String VALUE_PAUSE_BY_SERVER = "2";         //暂停预下载 - 服务端调用

    public static final String ACTION_CLOSE_PRE_DOWNLOAD = "intent.ACTION_CLOSE_PRE_DOWNLOAD";
    public static final String KEY_CAN_DOWNLOAD_MOBILE = "canDownloadMobile";

    /*
          启动失败回携带errorCode字段，errorCode：
          VALUE_ERROR_CONFIG : 配置为空或解析异常
    */
    public static final String KEY_ERROR_CODE = "errorCode";

    /*
        非正常暂停携带复原时间（秒），delaySeconds
    */
    public static final String KEY_DELAY_SECONDS = "delaySeconds";
    public static final String KEY_STATE = "state";
    public final static String KEY_ON_START = "onStart";
    public final static String KEY_ON_PAUSE = "onPause";
    public final static String KEY_ON_UNBIND = "onUnbind";
    public final static String KEY_ON_COMPLETE = "onComplete";
    public final static String KEY_ON_FAIL = "onFail";

    /*
        获取列表后会通过该key回调，content携带预下载信息
    */
    public final static String KEY_ON_FILE_INFO = "onFileInfo";

    // endregion

    // region members

    ServiceStub mImpl;
    /**
     * Counts onBind calls against onUnbind calls. When it reaches zero, onUnbind stops the
     * service.
     */
    private final AtomicInteger mBindNum = new AtomicInteger(0);
    /**
     * Written from binder threads and read while the manager reports job events, hence a
     * concurrent map. A second registration from the same uid replaces the first callback.
     */
    private ConcurrentHashMap<Integer, IPreDownloadCallback> mClients;
    private final BroadcastReceiver mReceiver = new ExitReceiver(this);
    /**
     * Set by pausePreDownload and cleared by the next pause event, so that event is reported as
     * client-made.
     */
    private boolean mIsPauseFromOuter;
    /**
     * Set when a client asks for file info before it is fetched. Whichever comes first,
     * INFO_FETCH_END or a download or fetch failure, sends the summary once and clears it.
     */
    private boolean mIsNotifyTaskInfo;

    // endregion

    // region Methods

    final void notifyPreDownloadCallback(String key, String content) {
        // An empty key means "send nothing"; processJobEndStatus uses this for job end reasons it
        // does not handle.
        LogUtil.d(TAG, "[notifyPreDownloadCallback]: key: " + key + " value: " + content);
        if (StringUtil.isEmpty(key)) {
            return;
        }

        // Every client is notified, not only the one whose call caused the event. The concurrent
        // map lets clients register or unregister during this loop.
        for (Iterator<Integer> it = mClients.keySet().iterator(); it.hasNext(); ) {
            // A failure is caught per client, so one callback that throws does not stop delivery
            // to the others.
            try {
                Integer uid = it.next();
                IPreDownloadCallback callback = mClients.get(uid);
                if (callback != null) {
                    callback.onEvent(key, content);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "notify client error.");
            }
        }
    }

    /**
     * Maps a job's end reason to an event. It defaults to onFail, and only DOWNLOAD_COMPLETE and
     * NO_TASKS switch to onComplete. Some failures carry "state" and others "errorCode". For
     * example, DELAY_RETRY with a delay of 30 sends onFail with
     * {"errorCode":"3","delaySeconds":30}.
     */
    private void processJobEndStatus(PreDownloadJobInfo info) throws JSONException {
        JSONObject params = new JSONObject();
        String key = KEY_ON_FAIL;
        switch (info.endReason) {
            case DOWNLOAD_COMPLETE:
                key = KEY_ON_COMPLETE;
                params.put(KEY_STATE, VALUE_COMPLETE_NORMAL);
                break;

            case NO_ALLOW:
                params.put(KEY_STATE, VALUE_ERROR_NO_ALLOW);
                break;

            //非WIFI环境
            case INCORRECT_NETWORK:
                params.put(KEY_STATE, VALUE_ERROR_NO_WIFI);
                break;

            //延时任务
            case DELAY_RETRY:
                params.put(KEY_ERROR_CODE, VALUE_ERROR_RETRY);
                params.put(KEY_DELAY_SECONDS, info.retryDelaySeconds);
                break;

            //空间不足
            case NO_SPACE:
                params.put(KEY_ERROR_CODE, VALUE_ERROR_NO_SPACE);
                break;

            case DOWNLOAD_ERROR:
            case FETCH_TASKS_FAIL:
                params.put(KEY_ERROR_CODE, VALUE_ERROR_DOWNLOAD_FAIL);
                // A client still waiting for file info gets the job summary before the onFail
                // event, so its request is not left open.
                if (mIsNotifyTaskInfo) {
                    mIsNotifyTaskInfo = false;
                    notifyPreDownloadCallback(KEY_ON_FILE_INFO, info.jobSummary);
                }
                break;

            //该配置对应的没有下载任务
            case NO_TASKS:
                key = KEY_ON_COMPLETE;
                params.put(KEY_STATE, VALUE_COMPLETE_WITHOUT_TASKS);
                break;

            default:
                // Reasons not listed above produce no event: the empty key makes
                // notifyPreDownloadCallback return early.
                key = "";
                break;
        }
        notifyPreDownloadCallback(key, params.toString());
    }

    private void processJobPauseStatus() throws JSONException {
        JSONObject params = new JSONObject();
        // Any pause not preceded by pausePreDownload is reported as server-made ("2").
        if (mIsPauseFromOuter) {
            mIsPauseFromOuter = false;
            params.put(KEY_STATE, VALUE_PAUSE_BY_CLIENT);
        } else {
            params.put(KEY_STATE, VALUE_PAUSE_BY_SERVER);
        }
        notifyPreDownloadCallback(KEY_ON_PAUSE, params.toString());
    }

    private void processJobStartStatus(PreDownloadJobInfo info) {
        notifyPreDownloadCallback(KEY_ON_START, info.jobSummary);
    }

    /**
     * Listens for ACTION_CLOSE_PRE_DOWNLOAD on the application context. onDestroy removes this
     * registration.
     */
    private void registerMainProcessReceiver() {
        if (getApplicationContext() != null) {
            getApplicationContext().registerReceiver(mReceiver, new IntentFilter(ACTION_CLOSE_PRE_DOWNLOAD));
        }
    }

    // endregion

    // region interfaces

    @Override
    public IBinder onBind(Intent intent) {
        // The binder stub is made on the first bind and reused for later ones. Each bind also
        // sends a report through EventReporter.reportCancel.
        mBindNum.incrementAndGet();
        LogUtil.d(TAG, "[onBind]: bind service num update to " + mBindNum.get());
        if (mImpl == null) {
            mImpl = new ServiceStub();
        }
        EventReporter.reportCancel();
        return mImpl;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The client map is created before the service registers as a listener, because
        // notifyPreDownloadCallback iterates it as soon as job events arrive.
        mClients = new ConcurrentHashMap<>();
        AppUtil.init(this);
        BgPreDownloadManager.getInstance().registerDownloadStatusListener(this);
        registerMainProcessReceiver();
        StorageUtil.loadPreDownloadConfig();

        // A failure to start crash reporting is only logged, so the service still starts.
        try {
            CrashSightProxy.init(getApplication(), false);
        } catch (Exception e) {
            LogUtil.e(TAG, "[onCreate]: CrashSight init error.");
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "[onDestroy]: PreDownloadService is destroy.");
        super.onDestroy();
        // Callbacks are dropped and the listener removed, so later job events reach no client.
        mClients.clear();
        BgPreDownloadManager.getInstance().unregisterDownloadStatusListener(this);
        if (getApplicationContext() != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
        }
        // Outside the app's main process, the whole process ends once teardown is done.
        if (!AppUtil.isMainProcess()) {
            System.exit(0);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // stopSelf is called only when this is the last unbind.
        if (mBindNum.decrementAndGet() == 0) {
            LogUtil.d(TAG, "[onUnbind]: no one bind service, stop self.");
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onPreDownloadJobStatusChange(PreDownloadJobStatus jobStatus, final PreDownloadJobInfo info) {
        // Events with a null status or null info are ignored.
        if (jobStatus == null || info == null) {
            return;
        }

        LogUtil.d(TAG, "[onPreDownloadJobStatusChange]: " + jobStatus + " " + info.endReason);
        // Exceptions thrown while building or sending events are caught here and posted to crash
        // reporting, so they never reach the manager that reported the change.
        try {
            switch (jobStatus) {
                case DOWNLOAD_START:
                    processJobStartStatus(info);
                    break;

                case DOWNLOAD_PAUSE:
                    processJobPauseStatus();
                    break;

                case INFO_FETCH_END:
                    // Answers a file-info request made by getPreDownloadFilesInfo before the data
                    // was ready.
                    if (mIsNotifyTaskInfo) {
                        mIsNotifyTaskInfo = false;
                        notifyPreDownloadCallback(KEY_ON_FILE_INFO, info.jobSummary);
                    }
                    break;

                case FOLLOW_END:
                    processJobEndStatus(info);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashSightProxy.postException(e);
        }
    }

    /**
     * Per-file changes are not passed on; clients see only job-level events.
     */
    @Override
    public void onPreDownloadFileStatusChange(PreDownloadPkg.DownloadStatus fileStatus, PreDownloadJobInfo.PreDownloadPkgInfo fileInfo) {
        //EMPTY
    }

    /**
     * Binder entry points. They run on binder threads, where Binder.getCallingUid identifies the
     * calling client.
     */
    class ServiceStub extends IBgPreDownloadServer.Stub {

        /**
         * 预下载服务版本号
         */
        @Override
        public int getVersion() {
            return SERVICE_VERSION;
        }

        @Override
        public void registerCallback(IPreDownloadCallback callback) {
            // A null callback is ignored.
            if (callback == null) {
                return;
            }

            try {
                LogUtil.d(TAG, "[registerPreDownloadEventCallback]: register IPreDownloadCallback from uid: " + Binder.getCallingUid());
                mClients.put(Binder.getCallingUid(), callback);
            } catch (Exception e) {
                CrashSightProxy.postException(e);
            }
        }

        /**
         * An unreadable config, or a config the manager's init rejects, gives an onFail with
         * errorCode "1". That event goes only to the caller's own callback, if it has registered
         * one. Otherwise the manager starts the job through startFollow.
         */
        @Override
        public void startPreDownload(String config) {
            try {
                LogUtil.d(TAG, "[startPreDownload] " + config);
                PreDownloadConfig jobConfig = parseConfig(config);
                if (jobConfig == null || !BgPreDownloadManager.getInstance().init(jobConfig)) {
                    LogUtil.d(TAG, "[startPreDownload]: parse start download config fail!");
                    startFail(mClients.get(Binder.getCallingUid()), VALUE_ERROR_CONFIG);
                    return;
                }

                BgPreDownloadManager.getInstance().startFollow();
            } catch (Exception e) {
                e.printStackTrace();
                CrashSightProxy.postException(e);
            }
        }

        @Override
        public void getPreDownloadFilesInfo() {
            LogUtil.d(TAG, "[getPreDownloadFilesInfo]");
            try {
                // This relies on the declaration order of PreDownloadJobStatus: any state at or
                // after INFO_FETCH_END means the summary is ready, so it is sent at once.
                // Otherwise the flag is set and a fetch is started, and the reply comes later from
                // onPreDownloadJobStatusChange or processJobEndStatus. Either way the summary goes
                // to all clients.
                if (BgPreDownloadManager.getInstance().getTasks().status.ordinal()
                        >= PreDownloadJobStatus.INFO_FETCH_END.ordinal()) {
                    notifyPreDownloadCallback(KEY_ON_FILE_INFO, BgPreDownloadManager.getInstance().getTasks().jobSummary);
                } else {
                    mIsNotifyTaskInfo = true;
                    BgPreDownloadManager.getInstance().updateTask();
                }
            } catch (Exception e) {
                CrashSightProxy.postException(e);
            }
        }

        /**
         * 预下载，外部调用pause暂停
         */
        @Override
        public void pausePreDownload() {
            LogUtil.d(TAG, "[pausePreDownload]");
            try {
                // The flag is set before stop, so the pause event that follows is reported as
                // client-made ("1").
                mIsPauseFromOuter = true;
                BgPreDownloadManager.getInstance().stop();
            } catch (Exception e) {
                CrashSightProxy.postException(e);
            }
        }

        //不传参
        @Override
        public void unregisterCallback() {
            LogUtil.d(TAG, "[unregisterPreDownloadEventCallback]: unregister IPreDownloadCallback from uid: " + Binder.getCallingUid());
            // No argument is needed because callbacks are keyed by the calling uid.
            mClients.remove(Binder.getCallingUid());
        }

        @Override
        public void deletePreDownloadFiles(String[] fileNames) {
            LogUtil.d(TAG, "[deletePreDownloadFiles]: " + Arrays.toString(fileNames));
            try {
                // A role of NONE is raised to ROM before cleaning, and that role's ordinal then
                // appears in reports.
                if (BgPreDownloadManager.mConfig.getCtrlRole() == CtrlRole.NONE) {
                    BgPreDownloadManager.mConfig.setCtrlRole(CtrlRole.ROM);
                }
                BgPreDownloadManager.getInstance().cleanPreDownloadFile(fileNames);
            } catch (Exception e) {
                e.printStackTrace();
                CrashSightProxy.postException(e);
            }
        }

        /**
         * Builds the job config from the client's JSON. With empty data, every setting stays at
         * its default and the current speed limit is not merged in. Any parse error returns null,
         * which startPreDownload reports as a config error. The control role is always ROM.
         */
        public PreDownloadConfig parseConfig(String data) {
            try {
                boolean isMobile = false;
                boolean isAutoResumeByWiFi = false;
                long limitedSpeed = 0;
                String token = "";
                if (!StringUtil.isEmpty(data)) {
                    JSONObject config = new JSONObject(data);
                    isMobile = config.optBoolean(PreDownloadService.KEY_CAN_DOWNLOAD_MOBILE);
                    limitedSpeed = config.optInt("limitedSpeed", 0);
                    // Positive limits below 100 are raised to 100, so 50 becomes 100.
                    if (limitedSpeed > 0 && limitedSpeed < 100) {
                        limitedSpeed = 100;
                    }
                    long curLimitedSpeed = BgPreDownloadManager.mConfig.getLimitedSpeed();
                    // A value of 0 on either side counts as unset, so the other value wins:
                    // current 200 with requested 0 gives 200. When both are set, the lower wins:
                    // current 200 with requested 300 gives 200.
                    if (curLimitedSpeed == 0 || limitedSpeed == 0) {
                        limitedSpeed = Math.max(curLimitedSpeed, limitedSpeed);
                    } else {
                        limitedSpeed = Math.min(curLimitedSpeed, limitedSpeed);
                    }
                    token = config.optString("token", "");
                    isAutoResumeByWiFi = config.optBoolean("isAutoResumeByWiFi", false);
                }

                return new PreDownloadConfig(isMobile, AppUtil.getTGPAPreDownloadDir(), limitedSpeed, token, CtrlRole.ROM, isAutoResumeByWiFi);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Sends an onFail event with the given code to this one callback only. An empty code or a null
     * callback sends nothing, and errors while sending are only printed.
     */
    public void startFail(IPreDownloadCallback callback, String errorCode) {
        if (StringUtil.isEmpty(errorCode)) {
            return;
        }
        try {
            JSONObject fail = new JSONObject();
            fail.put(KEY_ERROR_CODE, errorCode);
            String failData = fail.toString();
            if (callback != null) {
                callback.onEvent(KEY_ON_FAIL, failData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
