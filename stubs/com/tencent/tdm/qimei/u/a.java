// Stand-in for TDM qimei's name holder (com.tencent.tdm.qimei.u.a): b is the native library that
// U.e loads. The name is this stand-in's own.
package com.tencent.tdm.qimei.u;

public class a {
    public static String b = "tdmqimei";
}
