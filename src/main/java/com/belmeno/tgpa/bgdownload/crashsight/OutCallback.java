/*
 * Forwards background pre-download notifications to a host-supplied IBgPreDownloadCallback held in
 * one static field, logging the progress and info notifications on the way. Callers use the lazily
 * created singleton as the callback object, and the host may install, replace or clear the real
 * receiver at any time through setDelegate. While no delegate is set, each notification is logged
 * or dropped and nothing else happens.
 */
package com.belmeno.tgpa.bgdownload.crashsight;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadCallback;

import java.util.HashMap;

public class OutCallback implements IBgPreDownloadCallback {

    /**
     * Static and shared by all callers. It is not volatile, so a delegate set on one thread is not
     * guaranteed to be seen at once on another.
     */
    private static IBgPreDownloadCallback delegate;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile OutCallback instance;

    public static void setDelegate(IBgPreDownloadCallback delegate) {
        OutCallback.delegate = delegate;
    }

    public static boolean hasDelegate() {
        return delegate != null;
    }

    public static OutCallback getInstance() {
        if (instance == null) {
            synchronized (OutCallback.class) {
                if (instance == null) {
                    instance = new OutCallback();
                }
            }
        }
        return instance;
    }

    /**
     * Exceptions from the delegate are printed and swallowed, so a failing host callback does not
     * stop the caller.
     */
    @Override
    public void notifyCurrentBgDownloadInfo(String data) {
        LogUtil.debug("TGPA-PDOutCallback[notifyCurrentBgDownloadInfo]: %s", data);
        if (hasDelegate()) {
            try {
                delegate.notifyCurrentBgDownloadInfo(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTotalProgressChange(int progress) {
        LogUtil.debug("TGPA-PDOutCallback[onTotalProgressChange]: %s", String.valueOf(progress));
        if (hasDelegate()) {
            try {
                delegate.onTotalProgressChange(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other two methods, this one does not catch exceptions, so anything the delegate
     * throws reaches the caller.
     */
    @Override
    public void reportInGamePreDownload(HashMap<String, String> result) {
        if (hasDelegate()) {
            delegate.reportInGamePreDownload(result);
        }
    }
}
