// Stand-in for the pre-download server client's callback: receives the reply's text or the failure.
package com.belmeno.tgpa.predownload;

public interface RequestCallback {

    int onResponse(String response);

    void onError(Exception e);
}
