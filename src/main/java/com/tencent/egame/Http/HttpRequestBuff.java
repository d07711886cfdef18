/*
 * Pairs a byte array with len, the count of valid bytes at its start.
 */
package com.tencent.egame.Http;

public class HttpRequestBuff
{
	public byte[] data;
	public int len;

	public HttpRequestBuff(byte[] data, int len)
	{
		this.data = data;
		this.len = len;
	}

	public HttpRequestBuff(int nSize)
	{
		this.data = new byte[nSize];
	}
}
