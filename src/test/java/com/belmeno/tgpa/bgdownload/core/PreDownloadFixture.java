/*
 * Builds, before each test, a PreDownloadServer over a fresh folder and writes its URL into the
 * app's TGPA.Domain metadata. It then resets the shared core and manager state, creates and binds
 * PreDownloadService, and registers the client callback. Tests drive the service only through
 * call(), which sends raw binder transactions by numeric code, and read outcomes through await().
 * Teardown drains the core task queue and AsyncTask's serial executor before the server stops.
 */
package com.belmeno.tgpa.bgdownload.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;

import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;
import com.belmeno.tgpa.bgdownload.PreDownloadConfig;
import com.belmeno.tgpa.bgdownload.crashsight.OutCallback;
import com.belmeno.tgpa.predownload.PreDownloadServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/** The service created and bound as Android does it, the server stand-in on a folder, and a client. */
@RunWith(RobolectricTestRunner.class)
public abstract class PreDownloadFixture {
    /**
     * Written as the interface token at the head of every parcel call() sends; CLIENT is the token
     * for transactions made straight on the client stub.
     */
    static final String SERVER = "com.belmeno.tgpa.bgdownload.IBgPreDownloadServer";
    static final String CLIENT = "com.belmeno.tgpa.bgdownload.IPreDownloadCallback";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    PreDownloadServer server;
    ServiceController<PreDownloadService> service;
    IBinder binder;
    File folder;
    /** "key params" of each event the client received, in order. */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Index just past the event await last returned; a second await for the same key needs a
     * second such event.
     */
    int seen;

    /** The client's side of IPreDownloadCallback. */
    final IPreDownloadCallback.Stub client = new IPreDownloadCallback.Stub() {
        @Override
        public void onEvent(String eventId, String paramsJson) {
            events.add(eventId + " " + paramsJson);
        }
    };

    File folder() throws Exception {
        return tmp.newFolder("server");
    }

    @Before
    public void startService() throws Exception {
        folder = folder();
        server = new PreDownloadServer(folder, 0);
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("TGPA.Domain", server.url());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // 1 << 20 blocks of 4 KB is 4 GiB, so space checks pass unless a test lowers it.
        space(1 << 20);
        service = Robolectric.buildService(PreDownloadService.class).create();
        // These singletons and statics outlive one test, so each test starts with a fresh job, no
        // downloader and the default config.
        PreDownloadCore core = PreDownloadCore.getInstance();
        core.job = new PreDownloadJob();
        core.downloader = null;
        BgPreDownloadManager.mConfig = PreDownloadConfig.createDefault();
        binder = service.get().onBind(new Intent());
        // Code 6 registers the client as the event callback; without it no event reaches the list.
        call(6, data -> data.writeStrongBinder(client));
    }

    @After
    public void stopService() throws Exception {
        BgPreDownloadManager.getInstance().unregisterDownloadStatusListener(service.get());
        // the reports of this test reach its server before it stops
        drain(PreDownloadCore.getInstance().taskQueue::post);
        drain(AsyncTask.SERIAL_EXECUTOR);
        OutCallback.setDelegate(null);
        server.stop();
    }

    /**
     * Queues a countdown behind what the executor already holds; on an executor that runs tasks in
     * order, the countdown running means earlier tasks ran. The wait is capped at 10 seconds and
     * its result is ignored, so a stuck executor only slows teardown.
     */
    static void drain(Executor executor) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Sets the free blocks (4 KB each) of external storage. */
    static void space(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return Files.write(new File(folder, name).toPath(), bytes).toFile();
    }

    Parcel call(int code, Consumer<Parcel> args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVER);
        args.accept(data);
        binder.transact(code, data, reply, 0);
        // Rewinds past what the service wrote, so callers read the exception header and results
        // from the start.
        reply.setDataPosition(0);
        return reply;
    }

    void startPreDownload(String config) throws Exception {
        call(2, data -> data.writeString(config));
    }

    /** Waits for an event whose key matches after the last one awaited; returns "key params". */
    String await(String key) throws InterruptedException {
        // 1500 rounds of 20 ms give about 30 seconds before failing.
        for (int i = 0; i < 1500; i++, Thread.sleep(20)) {
            for (int at = seen; at < events.size(); at++) {
                // The key is a regex group that must be followed by a space, so
                // "onComplete|onFail" matches either. For example, with seen 0 and events
                // ["onStart {}", "onComplete {}"], await("onComplete") skips index 0, returns
                // index 1 and sets seen to 2.
                if (events.get(at).matches("(" + key + ") .*")) {
                    seen = at + 1;
                    return events.get(at);
                }
            }
        }
        fail("no " + key + " after " + events.subList(0, seen) + " in " + events);
        return null;
    }
}
