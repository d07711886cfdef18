/*
 * Logging sink with debug, info and error levels, which Log forwards to once it is installed.
 */
package com.tencent.lol.opensdk.utils;

/**
 * 日志输出接口, 由接入方通过 IZMAPI.setLogImpl 传入.
 */
public interface ILog {

    void d(String tag, String msg);

    void i(String tag, String msg);

    void e(String tag, String msg);
}
