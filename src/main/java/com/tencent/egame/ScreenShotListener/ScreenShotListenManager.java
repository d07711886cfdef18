/*
 * Detects screenshots by watching the media store's internal and external image tables between
 * startListen and stopListen. Each change notice runs on the main looper and re-queries its table
 * for the newest row by date added. That row's path and time then go through a filter. The filter
 * keeps only rows dated at or after the listening start whose path differs from the last one
 * reported and contains a screenshot keyword in any letter case. Only then is the listener told
 * the path.
 */
package com.tencent.egame.ScreenShotListener;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Locale;

/**
 * Watches the media store's image tables while listening and tells the listener about each new
 * image whose path names a screenshot taken after listening began.
 */
public class ScreenShotListenManager {
    private static final String TAG = "ScreenShotListen";

    /**
     * Matched as substrings of the path lowered with the root locale, so a path like
     * "Pictures/Screenshots/Screenshot_1.png" hits "screenshot".
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"
    };

    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED
    };

    private final Context mContext;
    private OnScreenShotListener mListener;
    /**
     * Wall-clock milliseconds when listening began; rows dated earlier are ignored, so images
     * already in the store are not reported.
     */
    private long mStartListenTime;
    /**
     * Path last reported, so a repeated change notice that finds the same newest row does not
     * report it twice.
     */
    private String mLastPath;
    private MediaContentObserver mInternalObserver;
    private MediaContentObserver mExternalObserver;

    private ScreenShotListenManager(Context context) {
        // The application context is kept, so an activity passed in is not held by the registered
        // observers.
        mContext = context.getApplicationContext();
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    public void startListen() {
        // The external observer marks an active session; a second call keeps the first start time
        // and does not register twice.
        if (mExternalObserver != null) {
            return;
        }
        // Set before registering so the first notice already compares against this session's
        // start.
        mStartListenTime = System.currentTimeMillis();
        // Notices are posted to the main looper, so the provider query in handleMediaContentChange
        // runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    public void stopListen() {
        // Each observer is unregistered only when set, so calling this without startListen does
        // nothing; clearing them lets startListen begin a new session with a fresh start time.
        if (mInternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mInternalObserver);
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mExternalObserver);
            mExternalObserver = null;
        }
    }

    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // The change notice does not say which row changed, so only the newest row by date
            // added is read.
            cursor = mContext.getContentResolver().query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
            if (dateTaken <= 0) {
                // date_added is in whole seconds: its last millisecond compares it with the start in seconds
                dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)) * 1000 + 999;
            }
            handleMediaRowData(path, dateTaken);
        } catch (Exception e) {
            Log.e(TAG, "query newest image failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void handleMediaRowData(String path, long dateTaken) {
        // Example: listening starts at 1700000000500 ms and a row without date taken was added in
        // second 1700000000; it becomes 1700000000999 and passes, whereas 1700000000000 would be
        // rejected.
        if (path == null || dateTaken < mStartListenTime || path.equals(mLastPath) || !isScreenShotPath(path)) {
            Log.i(TAG, "not a new screenshot: " + path + " date: " + dateTaken);
            return;
        }
        // The path is recorded before the listener runs, so a listener that throws still counts
        // the shot as reported; the exception reaches the catch in handleMediaContentChange.
        mLastPath = path;
        Log.i(TAG, "screenshot: " + path);
        if (mListener != null) {
            mListener.onShot(path);
        }
    }

    private static boolean isScreenShotPath(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaContentObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // selfChange is ignored; every notice re-reads the newest row of the table this
            // observer was registered for.
            handleMediaContentChange(mContentUri);
        }
    }
}
