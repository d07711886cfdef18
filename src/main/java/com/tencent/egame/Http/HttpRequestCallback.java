/*
 * Receives download progress counts, then the finished body or a failure message.
 */
package com.tencent.egame.Http;

public interface HttpRequestCallback
{
	public void OnReceivedData(String url, int iDownload);

	void OnSuccessed(String url, HttpRequestBuff data);

	void OnFailed(String url, String errmsg);
}
