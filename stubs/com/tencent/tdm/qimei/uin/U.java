// Stand-in for TDM qimei's native loader (com.tencent.tdm.qimei.uin.U): e loads the native library
// it is named, and a_4 tells whether that worked.
package com.tencent.tdm.qimei.uin;

public class U {
    public static boolean a_4 = false;

    public static void e(String libraryName) {
        try {
            System.loadLibrary(libraryName);
            a_4 = true;
        } catch (Throwable e) {
            // the library is missing: a_4 stays as it was
        }
    }
}
