package com.belmeno.tgpa.bgdownload.core;

import java.io.File;

import org.junit.Test;

/**
 * Not a test: starts the service with the server stand-in on a folder, sends startPreDownload and
 * prints the events the client receives. Run:
 * mvn -B test -Dtest=PreDownloadRun -Dpredownload.folder=/path/to/files [-Dpredownload.config='{"canDownloadMobile":true}']
 */
public class PreDownloadRun extends PreDownloadFixture {

    @Override
    File folder() {
        return new File(System.getProperty("predownload.folder"));
    }

    @Test
    public void run() throws Exception {
        System.out.println("server stand-in on " + server.url() + " serving " + folder);
        startPreDownload(System.getProperty("predownload.config", "{\"canDownloadMobile\":true}"));
        for (int printed = 0; ; Thread.sleep(20)) {
            for (; printed < events.size(); printed++) {
                System.out.println("event " + events.get(printed));
                if (events.get(printed).matches("(onComplete|onFail) .*")) {
                    return;
                }
            }
        }
    }
}
