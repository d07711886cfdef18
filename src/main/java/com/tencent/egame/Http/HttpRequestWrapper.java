/*
 * Offers a static interface that runs HttpRequest downloads on a shared five-thread pool, allowing
 * one download per URL at a time. Init must be called first; it builds the pool, the URL map and a
 * wrapping callback that forwards to the caller's callback and then removes the URL from the map
 * on success or failure. StopRequest cancels the download and reports it as failed with the
 * message user stopped.
 */
package com.tencent.egame.Http;

import android.util.Log;

import com.tencent.egame.UnityLog.UnityLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpRequestWrapper
{
	static final int READ_TIMEOUT = 10000;
	static ExecutorService executorService;
	/**
	 * Keyed by URL and guarded by synchronizing on the map itself; an entry lives from
	 * StartRequest until its success or failure callback.
	 */
	static Map<String, HttpRequest> requestMap;
	static HttpRequestCallback httpRequestCallback;
	static HttpRequestCallback userCallback;

	static boolean isInited;

	public static void Init(final HttpRequestCallback callback)
	{
		// Up to five downloads run at once, and idle workers exit after 20 seconds. The queue is
		// unbounded, so submissions are never rejected.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 20, TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		executorService = executor;
		requestMap = new HashMap<String, HttpRequest>();
		httpRequestCallback = new HttpRequestCallback()
		{
			@Override
			public void OnReceivedData(String url, int iDownload)
			{
				callback.OnReceivedData(url, iDownload);
			}

			@Override
			public void OnSuccessed(String url, HttpRequestBuff data)
			{
				callback.OnSuccessed(url, data);
				// Removal comes after the caller's callback, so a StartRequest for the same URL
				// made from inside that callback is still refused as downloading.
				OnFinished(url);
				UnityLog.Log(url + " download Success. len: " + data.len + " data total len: " + data.data.length);
			}

			@Override
			public void OnFailed(String url, String errmsg)
			{
				callback.OnFailed(url, errmsg);
				OnFinished(url);
				UnityLog.Log(url + " download failed. reason: " + errmsg + "\n");
			}

			void OnFinished(String url)
			{
				synchronized (requestMap)
				{
					requestMap.remove(url);
				}
			}
		};

		userCallback = callback;
		isInited = true;
	}

	public static void StartRequest(String url)
	{
		StartRequest(url, READ_TIMEOUT);
	}

	public static void StartRequest(String url, int timeoutInterval)
	{
		if (!isInited)
		{
			Log.w("[StartRequest]", "need init first. url " + url);
			return;
		}

		synchronized (requestMap)
		{
			if (requestMap.containsKey(url))
			{
				// Told to the caller only: the wrapper callback would drop the running download's entry.
				userCallback.OnFailed(url, "is downloading");
				return;
			}

			HttpRequest request = new HttpRequest(url, httpRequestCallback, timeoutInterval);

			requestMap.put(url, request);

			// Submitting while holding the lock means a fast download's removal in OnFinished
			// waits until the entry has been stored.
			request.Start(executorService);
		}
	}

	public static void StopRequest(String url)
	{
		if (!isInited)
		{
			Log.w("[StopRequest]", "need init first. url " + url);
			return;
		}

		synchronized (requestMap)
		{
			if (!requestMap.containsKey(url))
			{
				Log.w("[StopRequest]", url + "is not downloading");
				return;
			}

			HttpRequest request = requestMap.get(url);
			if (request != null)
			{
				request.Stop();
			}

			// Goes through the wrapping callback so the caller sees the failure and the entry is
			// removed, letting the URL be requested again.
			httpRequestCallback.OnFailed(url, "user stopped");
		}
	}
}
