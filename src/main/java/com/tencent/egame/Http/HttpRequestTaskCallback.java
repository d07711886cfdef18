/*
 * Receives an HttpRequestTask request's content length and body chunks, then success, failure or a
 * redirect target.
 */
package com.tencent.egame.Http;

public interface HttpRequestTaskCallback
{
	/**
	 *
	 * @param url
	 * @param iDownload  本次下载的数据长度
	 */
	void OnReceivedData(String url, HttpRequestBuff buff, int iDownload);

	void OnSuccesed(String url,int iTotal);

	void OnFailed(String url,String errmsg);

	void OnRedirect(String url,String reDirectUrl);

	void OnGetContentLength(String url,int iTotal);
}
