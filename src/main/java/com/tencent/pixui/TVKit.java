/*
 * Resolves a video id and a definition into a playable URL through the TVideoMgr player SDK and
 * reports the result to native code as an event keyed by that vid. One static instance is shared:
 * each create call first tears down the previous one. It then starts a worker HandlerThread, binds
 * a CGI model to that thread's looper and registers platform info with TVideoMgr. A URL request
 * builds playback parameters and hands them to the CGI model. Its callback picks a URL or a
 * failure label and posts it to the main looper, where nativePostEvent receives it.
 */
package com.tencent.pixui;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqlive.tvkplayer.TVideoMgr;
import com.tencent.qqlive.tvkplayer.playerwrapper.player.TVKMediaSource;
import com.tencent.qqlive.tvkplayer.vinfo.TVKLiveVideoInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlatformInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlaybackInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlaybackParam;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlayerVideoInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlayerWrapperCGIModel;
import com.tencent.qqlive.tvkplayer.vinfo.TVKUserInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKVideoInfo;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class TVKit {
	static {
		// Loads the native library that backs nativePostEvent, once, when the class is first
		// initialised.
		System.loadLibrary("pxtv");
	}

	private                     TVKPlayerWrapperCGIModel   mWrapperCGI         = null;
	private                     TVKPlayerCGICallback       mWrapperCGICallback = null;
	private                     Context                    mContext            = null;
	private                     String                     mPackageName        = "";
	private                     String                     mAppKey             = "";
	private                     String                     mSdtFrom            = "";
	private                     String                     mQimei              = "";
	private                     HandlerThread              mHandlerThread      = null;
	private                     Looper                     mLooper;
	public static final         String                     TAG                 = TVKit.class.getSimpleName();
	/**
	 * These fields are static, so each new instance overwrites them, and the static checks in
	 * pixuitvkit_geturl see the newest values.
	 */
	private static              int                        mPlatformNum        = -1;
	private static              boolean                    mInitTVideoMgr      = false;
	private static              TVKit                      mTVKit              = null;
	/**
	 * When setContext has stored a context, both create methods use it instead of the Unity
	 * activity's application context.
	 */
	static                      Context                    presetContext       = null;
	/**
	 * The thread is started before getLooper so that a looper exists for the CGI model. Any
	 * exception is only logged, so a failing step leaves the fields after it unset.
	 */
	public TVKit(Context ctx, String appkey, int platformnum, String sdtfrom, String qimei) {
		try {
			mHandlerThread = new HandlerThread("TVKit-handlethread");
			mHandlerThread.start();
			mLooper = mHandlerThread.getLooper();

			mContext = ctx;
			mPackageName = mContext.getPackageName();
			mWrapperCGICallback = new TVKPlayerCGICallback();
			mWrapperCGI = new
					TVKPlayerWrapperCGIModel(mLooper, mWrapperCGICallback);
			mAppKey = appkey;
			mPlatformNum = platformnum;
			mSdtFrom = sdtfrom;
			mQimei = qimei;

			innerInitTVideoMgr();
			registerTVideoPlatformInfo();
		} catch (Exception e) {
			Log.i("pixuiTVKit", e.toString());
		}
	}

	public static void setContext(Context context) {
		presetContext = context;
	}

	private void innerInitTVideoMgr() {
		mContext.getApplicationContext();
		// Only a non-empty qimei initialises TVideoMgr. create_pixuitvkit_instance passes "",
		// which leaves mInitTVideoMgr false, so later URL requests are refused.
		if (!"".equals(mQimei)) {
			TVideoMgr.init(mContext, mPlatformNum, mQimei);
			mInitTVideoMgr = true;
			// Every log method returns 0 without using its message, so SDK log output is dropped.
			TVideoMgr.setOnLogListener(new TVideoMgr.OnTVideoLogListener() {
				@Override
				public int d(String tag, String msg) {
					return 0;
				}

				@Override
				public int e(String tag, String msg) {
					return 0;
				}

				@Override
				public int i(String tag, String msg) {
					return 0;
				}

				@Override
				public int v(String tag, String msg) {
					return 0;
				}

				@Override
				public int w(String tag, String msg) {
					return 0;
				}
			});
		} else {
			mInitTVideoMgr = false;
		}
	}

	public static void create_pixuitvkit_instance(
			String appkey,
			int    platformnum,
			String sdtfrom) {

		Context context = presetContext == null ? UnityPlayer.currentActivity.getApplicationContext() : presetContext;
		// The old instance is torn down before the new one replaces it in mTVKit.
		destroy_pixuitvkit_instance();
		mTVKit = new TVKit(context, appkey, platformnum, sdtfrom,"");
	}
	public static void create_pixuitvkit_instance_with_qimei(String appkey, int platformnum, String sdtfrom, String qimei) {
		Context context = presetContext == null ? UnityPlayer.currentActivity.getApplicationContext() : presetContext;
		destroy_pixuitvkit_instance();
		mTVKit = new TVKit(context, appkey, platformnum, sdtfrom, qimei);
	}

	public static void destroy_pixuitvkit_instance() {
		// The worker thread finishes what is queued and stops; finalize releases the rest.
		if (mTVKit != null) {
			if (mTVKit.mHandlerThread != null) {
				mTVKit.mHandlerThread.quitSafely();
			}
			mTVKit = null;
		}
	}

	/**
	 * The two failure paths report to native at once, on the caller's thread. The success path
	 * reports later, through TVKPlayerCGICallback.
	 */
	public static void pixuitvkit_geturl(String vid, String definition) {
		if (mInitTVideoMgr == false) {
			nativePostEvent(vid, "geturl failed, InitTVideoMgr failed");
		} else {
			if (mTVKit != null) {
				mTVKit.DoGetVInfo(vid, definition);
			} else {
				nativePostEvent(vid, "geturl failed, TVKit is null");
			}
		}
	}
	protected void finalize() throws Throwable {
		super.finalize();
		if (mHandlerThread != null) {
			mHandlerThread.quitSafely();
			mHandlerThread = null;
		}
		mWrapperCGICallback = null;
		mWrapperCGI = null;
		mContext = null;
	}

	private void registerTVideoPlatformInfo() {
		TVKPlatformInfo platformInfo = new TVKPlatformInfo();
		platformInfo.setPlatform(mPlatformNum);
		platformInfo.setSdtfrom(mSdtFrom);
		platformInfo.setAppKey(mAppKey);
		platformInfo.setPackageName(mPackageName);
		TVideoMgr.registerTVideoPlatformInfo(platformInfo);
	}
	/**
	 * Uses mContext, mPlatformNum and mWrapperCGI, so it needs a constructor run that got past
	 * creating the CGI model.
	 */
	public void DoGetVInfo(String vid, String definition) {
		TVKPlayerVideoInfo playerVideoInfo = new TVKPlayerVideoInfo (
				2, vid, null);
		playerVideoInfo.setPid(null);
		playerVideoInfo.setPlatform(mPlatformNum);
		TVKPlaybackParam playbackParam = new TVKPlaybackParam();
		playbackParam.context(mContext);
		TVKUserInfo userInfo = new TVKUserInfo();
		userInfo.setLoginCookie(null);
		playbackParam.userInfo(userInfo);

		playbackParam.videoInfo(playerVideoInfo);
		playbackParam.definition(definition);
		playbackParam.mediaSource(new TVKMediaSource(playerVideoInfo));

		TVKPlaybackInfo playbackInfo = new TVKPlaybackInfo();
		// The request info copies the flow id and definition that were set on playbackParam, so
		// both describe the same request.
		playbackInfo.requestInfo().flowId(playbackParam.flowId());
		playbackInfo.requestInfo().definition(playbackParam.definition());
		playbackInfo.requestInfo().formatId(0);
		// The vid rides along as the tag, so a failure can name its request.
		playbackInfo.requestInfo().tag(vid);
		// The result arrives later through mWrapperCGICallback, and this method returns nothing
		// itself.
		mWrapperCGI.request(0,playbackParam, playbackInfo);
	}

	public static native void nativePostEvent(String vid, String event);
	private class TVKPlayerCGICallback implements TVKPlayerWrapperCGIModel.CGIWrapperCallback {
		/**
		 * Posting to the main looper makes nativePostEvent run on the main thread, whichever
		 * thread the CGI model calls back on.
		 */
		protected void callback(String vid, String url) {
			Handler h = new Handler(mContext.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					nativePostEvent(vid, url);
				}
			});
		}
		@Override
		public void onGetVodInfoSuccess(int      flowId,
										TVKPlaybackInfo.RequestInfo requestInfo,
										TVKVideoInfo    videoInfo) {
			String url = "";
			// download types 4 and 5 carry their URLs per section
			if (videoInfo.getDownloadType() == 4 ||
					videoInfo.getDownloadType() == 5) {
				List<TVKVideoInfo.Section> multiSectionList = videoInfo.getSectionList();
				// Each non-empty section URL overwrites the last one, so the last section with a
				// URL wins. For example, sections with URLs a, empty and c give c. If no section
				// has a URL, url stays "".
				for (TVKVideoInfo.Section section : multiSectionList) {
					if (!TextUtils.isEmpty(section.getUrl())) {
						url = section.getUrl();
					}
				}
			} else {
				url = videoInfo.getPlayUrl();
			}
			// A success reports the vid from videoInfo rather than from the request tag.
			callback(videoInfo.getVid(), url);
		}

		@Override
		public void onGetVodInfoFailed(int  flowId,
									   TVKPlaybackInfo.RequestInfo requestInfo,
									   int  errCode, String message, int businessCode,
									   String state) {
			// The tag set in DoGetVInfo is read back as the vid, because a failed VOD request has
			// no video info to take it from.
			callback((String) requestInfo.tag(), "onGetVodInfoFailed");
		}

		@Override
		public void onGetLiveInfoSuccess(int    flowId,
										 TVKPlaybackInfo.RequestInfo requestInfo,
										 TVKLiveVideoInfo videoInfo) {

			callback(videoInfo.getVid(), videoInfo.getPlayUrl());
		}

		@Override
		public void onGetLiveInfoFailed(int  flowId,
										TVKPlaybackInfo.RequestInfo requestInfo,
										TVKLiveVideoInfo videoInfo) {
			// A live failure takes its vid from videoInfo, not from the request tag.
			callback(videoInfo.getVid(), "onGetLiveInfoFailed");
		}
	}
}
