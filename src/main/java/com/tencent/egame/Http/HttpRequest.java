/*
 * Downloads one URL with a GET on an executor thread, collecting the body into a growing byte
 * array and reporting to an HttpRequestCallback. The constructor only builds the Runnable; Start
 * cancels any earlier run of this object and submits it, and Stop cancels with interruption. The
 * worker sends byte counts in batches through OnReceivedData, then OnSuccessed with the whole body
 * or, on any exception, OnFailed with its message. Its finally block closes the stream and
 * disconnects on every path.
 */
package com.tencent.egame.Http;

import com.tencent.egame.UnityLog.UnityLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class HttpRequest
{
	/**
	 * Cap on the first allocation of the body array; larger bodies grow it by copying.
	 */
	final static int DEFAULT_BUFFER_SIZE = 1048576;
	final static int READ_STEP_SIZE = 40960;
	final static int CONNECT_TIMEOUT = 10000;
	/**
	 * The counter is tested before it is decremented, so a progress callback fires on every sixth
	 * read, not every fifth.
	 */
	final static int CALLBACK_INTERVAL = 5;

	Future future;
	Runnable runnable;


	public Future Start(ExecutorService executor)
	{
		// Any earlier submission is cancelled first, so the field only refers to the latest run.
		Stop();
		future = executor.submit(runnable);

		return future;
	}

	public void Stop()
	{
		if (future != null) {
			// Passing true interrupts the worker if it is already running; a task cancelled before
			// it starts never runs and sends no callback.
			future.cancel(true);
			future = null;
		}
	}

	/**
	 *
	 * @param urlpath
	 * @param callback
	 * @param timeoutInterval
	 * 			just for read timeout, connect timeout is 10s
	 */
	public HttpRequest(final String urlpath, final HttpRequestCallback callback, final int timeoutInterval)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				InputStream in = null;
				HttpURLConnection urlConnection = null;

				try
				{
					URL url = new URL(urlpath);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
					urlConnection.setReadTimeout(timeoutInterval);
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					UnityLog.Log(
						"[HttpReqeust.Runnable] " + urlpath + " begin connect. connect timeout " + CONNECT_TIMEOUT + ". read timeout " +
							timeoutInterval);

					//处理逻辑放在连接之前
					urlConnection.connect();

					UnityLog.Log("[HttpReqeust.Runnable] " + urlpath + " connect successed");


					int respCode = urlConnection.getResponseCode();
					int total = urlConnection.getContentLength();
					if (respCode != HttpURLConnection.HTTP_OK)
					{
						// Any status other than 200, including 206 or a redirect the connection
						// did not follow, ends in OnFailed with this message.
						throw new Exception("HTTP error code: " + respCode);
					}
					else
					{
						UnityLog.Log("[HttpReqeust.Runnable] " + url + " response 200. total length: " + total);

					}

					in = urlConnection.getInputStream();

					UnityLog.Log("[HttpReqeust.Runnable] " + url + " getInputStream success");

					if (in == null)
					{
						UnityLog.Log("[HttpReqeust.Runnable] " + url + " getInputStream result is null");
						throw new Exception("getInputStream result is null");
					}

					byte[] tempBuffer = new byte[READ_STEP_SIZE];
					int readSize = 0;
					int totalReadSize = 0;
					byte[] fileData = null;

					// A known length sizes the array exactly, up to 1 MiB: 300000 gives 300000
					// bytes, while -1 for an unknown length takes the 1 MiB default.
					if (total > 0)
					{
						fileData = new byte[Math.min(total, DEFAULT_BUFFER_SIZE)];
					}
					else
					{
						fileData = new byte[DEFAULT_BUFFER_SIZE];
					}

					int readedSize = 0;

					int readsUntilCallback = CALLBACK_INTERVAL;
					while ((readSize = in.read(tempBuffer, 0, READ_STEP_SIZE)) != -1)
					{
						if (readedSize + readSize > fileData.length)
						{
							// Grows to double the current size, or to twice the needed size when
							// doubling is not enough: with a 100-byte array holding 90 bytes and a
							// 40960-byte read, 41050 exceeds 200, so the new array has 82100
							// bytes.
							int expanding = (readedSize + readSize > fileData.length * 2) ? (readedSize + readSize) * 2 : fileData.length * 2;
							byte[] temp = new byte[expanding];
							System.arraycopy(fileData, 0, temp, 0, readedSize);
							fileData = temp;
						}

						System.arraycopy(tempBuffer, 0, fileData, readedSize, readSize);
						// totalReadSize counts bytes since the last progress report, while
						// readedSize is the running offset into fileData.
						totalReadSize += readSize;
						readedSize += readSize;

						//callback
						if (readsUntilCallback-- == 0)
						{
							readsUntilCallback = CALLBACK_INTERVAL;
							callback.OnReceivedData(urlpath, totalReadSize);
							// Reset so each callback reports only the bytes read since the
							// previous one.
							totalReadSize = 0;
						}
					}

					// Flushes the bytes read after the last batched callback, so the reported
					// counts add up to the body length.
					if (totalReadSize != 0)
					{
						callback.OnReceivedData(urlpath, totalReadSize);
					}

					UnityLog.Log("[HttpReqeust.Runnable] " + url + " download success");

					//callback
					callback.OnSuccessed(urlpath, new HttpRequestBuff(fileData, readedSize));
				}
				catch (Exception e)
				{
					callback.OnFailed(urlpath, e.getMessage());
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Exception e)
						{
							UnityLog.Log("[HttpReqeust.Runnable] " + urlpath + " stream close exception " + e.getMessage());
						}
					}

					if (urlConnection != null)
					{
						urlConnection.disconnect();
					}
				}
			}
		};
	}
}
