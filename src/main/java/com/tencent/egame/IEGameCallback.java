/*
 * Callback that reports a permission name through separate allow, deny and
 * deny-without-asking-again methods.
 */
package com.tencent.egame;

 public interface IEGameCallback {
	 void allow(String permission);
 
	 void deny(String permission);
 
	 void denyAndNotAskAgain(String permission);
 
 }
