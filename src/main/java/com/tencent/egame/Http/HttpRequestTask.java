/*
 * Runs one HTTP GET synchronously on the calling thread and streams the body to an
 * HttpRequestTaskCallback chunk by chunk. The public overloads all feed _startRequest, which can
 * override the Host header, with SNI and hostname checks for HTTPS, and can add a Range header.
 * m_bRunning rejects a new request while one is in progress, and stopRequest sets a flag that the
 * read loop checks after each read, ending the request without a final callback. The callback gets
 * OnGetContentLength, then OnReceivedData per chunk, then OnSuccesed; redirects go to OnRedirect
 * and errors to OnFailed.
 */
package com.tencent.egame.Http;

import com.tencent.egame.UnityLog.UnityLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpRequestTask
{
	/**
	 * volatile so a stopRequest call from another thread is seen by the read loop.
	 */
	volatile Boolean m_bStop;
	Boolean m_bRunning;
	final static int CONNECT_TIMEOUT = 6000;
	final static int READ_TIMEOUT = 10000;
	final static int READ_STEP_SIZE = 40960;
	String m_url;


	public HttpRequestTask()
	{
		m_bRunning=false;
		m_bStop=false;
		m_tempBuffer=new HttpRequestBuff(READ_STEP_SIZE);
	}

	/**
	 * Reused for every read of every request; OnReceivedData receives this same object, so its
	 * bytes are overwritten by the next read once the callback returns.
	 */
	HttpRequestBuff m_tempBuffer=null;

	public void startRequest(final String url,final HttpRequestTaskCallback callback, final int nBreakSize)
	{
		// -1 for both range ends means no Range header is sent.
		_startRequest(url,callback,nBreakSize,null,-1,-1);
	}

	public void startRequest(final String url,final HttpRequestTaskCallback callback, final int nBreakSize,int nFrom,int nTo)
	{
		_startRequest(url,callback,nBreakSize,null,nFrom,nTo);
	}

	public void startRequestWithHost(final String url, final String hostname, final HttpRequestTaskCallback callback, final int nBreakSize)
	{
		_startRequest(url,callback,nBreakSize,hostname,-1,-1);
	}

	public void startRequestWithHost(final String url,final String hostname,final HttpRequestTaskCallback callback,final int nBreakSize,int nFrom,int nTo)
	{
		_startRequest(url,callback,nBreakSize,hostname,nFrom,nTo);
	}

	private void _startRequest(final String url,final HttpRequestTaskCallback callback,final int nBreakSize,final String _hostname,final int _nFrom,final int _nTo)
	{
		if(m_bRunning)
		{
			// Reports with m_url, the URL of the request already running, not the new one, and
			// leaves that request untouched.
			callback.OnFailed(m_url,"native request is running");
			return;
		}
		m_bStop=false;
		m_bRunning=true;
		UnityLog.Log("[HttpRequestTask.startRequest] " + url + " HostName:"+_hostname);
		m_url=url;

		InputStream in = null;
		HttpURLConnection urlConnection = null;
		try
		{
			URL _url = new URL(url);
			urlConnection = (HttpURLConnection) _url.openConnection();

			// Chooses HTTPS handling by the scheme prefix; a URL shorter than eight characters
			// throws here and ends in OnFailed.
			Boolean bSSL=(url.substring(0,8).equalsIgnoreCase("https://"));


			if(_hostname!=null)
			{
				urlConnection.setRequestProperty("Host", _hostname);
				// With a Host override, redirects are not followed automatically, so a 301 or 302
				// reaches OnRedirect below.
				urlConnection.setInstanceFollowRedirects(false);
				if(bSSL)
				{
					HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
					// The factory reads the Host header from this connection when it builds the
					// socket, so the header must be set before connect.
					SniSSLSocketFactory sslSocketFactory = new SniSSLSocketFactory(httpsUrlConnection);
					httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);

					HostnameVerifier hostnameVerifier = new HostnameVerifier()
					{

						public boolean verify(String hostname, SSLSession session)
						{
							HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
							// Checks the certificate against the Host override rather than the
							// host named in the URL.
							return hv.verify(_hostname, session);
						}
					};

					httpsUrlConnection.setHostnameVerifier(hostnameVerifier);
				}
			}
			else if(bSSL)
			{
				HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
				httpsUrlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
			}

			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setRequestMethod("GET");

			String range="bytes=";
			// Example: from 100, to -1 gives bytes=100-; from -1, to 499 gives bytes=-499; both
			// give bytes=100-499. With both negative no header is sent, though range is still
			// logged as bytes=.
			if(_nFrom>=0||_nTo>=0)
			{

				if(_nFrom>=0){
					range+=_nFrom;
				}
				range+="-";
				if(_nTo>=0){
					range+=_nTo;
				}
				urlConnection.setRequestProperty("Range", range);
			}

			urlConnection.setDoInput(true);

			UnityLog.Log("[HttpRequestTask.Runnable] " + m_url + " begin connect. connect timeout " + urlConnection.getConnectTimeout() + ". read timeout " + urlConnection.getReadTimeout()+". Range:"+range);

			//处理逻辑放在连接之前
			urlConnection.connect();

			UnityLog.Log("[HttpRequestTask.Runnable] " + m_url + " connect successed");


			int respCode = urlConnection.getResponseCode();
			// getContentLength returns -1 when the length is unknown, and that value is passed on
			// unchanged to OnGetContentLength and OnSuccesed.
			int total = urlConnection.getContentLength();



			UnityLog.Log("[HttpRequestTask.Runnable] " + _url + " response "+respCode+". total length: " + total);

			//301,302 Redirect
			if((respCode==HttpURLConnection.HTTP_MOVED_TEMP)||(respCode==HttpURLConnection.HTTP_MOVED_PERM))
			{
				// Only the Location value is passed on; no body is read and no success callback
				// follows.
				String urlTarget=urlConnection.getHeaderField("Location");
				callback.OnRedirect(m_url,urlTarget);
			}
			else if(respCode==HttpURLConnection.HTTP_OK||respCode==HttpURLConnection.HTTP_PARTIAL)
			{
				// A stop requested before the body is read ends the request with no further
				// callback.
				if(!isStop()) {
					//total为content_length
					callback.OnGetContentLength(m_url,total);
					in = urlConnection.getInputStream();

					UnityLog.Log("[HttpRequestTask.Runnable] " + _url + " getInputStream success");

					if (in == null) {
						UnityLog.Log("[HttpRequestTask.Runnable] " + _url + " getInputStream result is null");
						throw new Exception("getInputStream result is null");
					}


					int readSize = 0;

					// Each read fills at most READ_STEP_SIZE bytes of the shared buffer, which was
					// allocated at exactly that size.
					while ((readSize = in.read(m_tempBuffer.data, 0, READ_STEP_SIZE)) != -1) {
						// Returning here still runs the finally block, which closes the stream,
						// disconnects and clears m_bRunning, but no success or failure is
						// reported.
						if (isStop()) {
							return;
						}

						if (readSize > 0) {
							callback.OnReceivedData(m_url, m_tempBuffer, readSize);
						}
					}
					UnityLog.Log("[HttpRequestTask.Runnable] " + _url + " download success");
					//callback
					callback.OnSuccesed(m_url, total);

				}


			}
			else
			{
				// Any other status goes to OnFailed through the catch below.
				throw new Exception("HTTP error code: " + respCode);
			}

		}
		catch (Exception e)
		{
			callback.OnFailed(m_url, e.getMessage());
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
					UnityLog.Log("[HttpRequestTask.Runnable] " + m_url + " stream close exception " + e.getMessage());
				}
			}

			if (urlConnection != null)
			{
				UnityLog.Log("[HttpRequestTask.Runnable] disconnect:" + m_url);
				urlConnection.disconnect();
			}

			// Cleared in finally so every outcome, including a stop or an exception, allows the
			// next request.
			m_bRunning=false;
		}
	}

	private Boolean isStop(){
		if(m_bStop){
			UnityLog.Log("[HttpRequestTask.isStop] stop by manual" );
			return true;
		}
		return false;
	}

	public void stopRequest(){
		// Only takes effect at the next check in _startRequest; a read already blocked waits for
		// data or the 10 s read timeout.
		m_bStop=true;

	}
}
