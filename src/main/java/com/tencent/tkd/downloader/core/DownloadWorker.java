/*
 * Downloads one task's data over HTTP on a worker thread and writes the bytes into a DataSink at
 * the right offset. run() builds each request from the task, follows redirects by replacing url,
 * and retries the listed error codes after policy delays. It passes 2xx responses to
 * handleResponse, which checks a slice's range and streams the body through a pooled writer. A
 * detect worker makes its first request without Range and gets its slice from the SliceProvider.
 * stop and destroy may come from other threads and set volatile flags checked around each blocking
 * call; run ends by reporting the stored result unless destroyed.
 */
package com.tencent.tkd.downloader.core;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.writer.SliceWriter;
import com.tencent.tkd.downloader.writer.WriterPool;
import com.tencent.tkd.downloader.manager.TaskManager;
import com.tencent.tkd.downloader.slice.Slice;
import com.tencent.tkd.downloader.sink.DataSink;
import com.tencent.tkd.downloader.network.IDownloadConnection;
import com.tencent.tkd.downloader.utils.ErrorUtils;
import com.tencent.tkd.downloader.utils.LogBuffer;
import com.tencent.tkd.downloader.utils.Logger;
import com.tencent.tkd.downloader.utils.ParseUtils;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadWorker implements Worker {

    /**
     * Shared by every worker in the process, so each instance gets a distinct id starting at 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();
    /**
     * Errors in this list lead to a sleep and another request; any other caught error code ends
     * the worker through fail.
     */
    private static final List<Integer> retryableErrorCodes = new ArrayList<>();

    private final TaskManager taskManager;
    private final DownloadTask task;
    private final int workerId;
    private final int taskId;

    private String url;
    private RetryPolicy retryPolicy;

    private IDownloadConnection conn;
    private WorkerResult result;

    private Thread workerThread;
    private final DataSink sink;
    private ErrorListener errorListener;
    private ProgressListener progressListener;
    /**
     * For a detect worker this starts as whatever was passed in and is replaced once by the
     * SliceProvider; during writing, slice.start is advanced in place as bytes land.
     */
    private Slice slice;
    private SliceProvider sliceProvider;
    private long startTime;

    // 调用stop，即使线程未开始执行也要处理
    private volatile boolean stopped;
    /**
     * Unlike stopped, destroyed also suppresses the final onComplete callback at the end of run.
     */
    private volatile boolean destroyed;

    /**
     * True only during Thread.sleep, so stop and destroy interrupt the thread only while it sleeps
     * and not in the middle of I/O.
     */
    private volatile boolean sleeping;

    /**
     * Counts followed redirects for the worker's whole life; it is never reset between retries.
     */
    private int redirectCount;
    private long speedLimit;

    private final LogBuffer log = new LogBuffer();
    private final WorkerStats.StatsBuilder stats = new WorkerStats.StatsBuilder();

    /**
     * Set by fail or by a completed write, and checked at the end of each loop pass to leave run.
     */
    private boolean finished;
    private boolean started;
    private boolean detectWorker;
    /**
     * Becomes true after the first successful detect response, so later retries of a detect worker
     * send a Range header for the provided slice instead of a plain url request.
     */
    private boolean sliceAssigned;
    private PauseReason pauseReason;

    static {
        retryableErrorCodes.add(-100100);
        retryableErrorCodes.add(-100002);
        retryableErrorCodes.add(-400002);
        retryableErrorCodes.add(-400003);
        retryableErrorCodes.add(-100500);
    }

    /**
     * The retry policy is fetched once here, so all retries of this worker share its counters and
     * timings.
     */
    protected DownloadWorker(String url, DownloadTask task, TaskManager taskManager, DataSink sink,
                             Slice slice, boolean isDetectWorker, long speedLimit) {
        this.url = url;
        this.taskId = task.getTaskId();
        this.detectWorker = isDetectWorker;
        this.task = task;
        this.taskManager = taskManager;
        this.retryPolicy = this.taskManager.getRetryPolicy();
        this.workerId = idCounter.incrementAndGet();
        this.sink = sink;
        this.slice = slice;
        this.speedLimit = speedLimit;
        Logger.log("TKD_DOWN::DownloadWorker", "DownloadWorker() called with: TASK_ID=["
                + taskId + "], WORKER_ID=["
                + workerId + "], slice=["
                + slice + "], isDetectWorker=["
                + isDetectWorker + "]");

        // 初始化日志
        log.startTime = System.currentTimeMillis();
        log.buffer.append(workerId);
        log.buffer.append("(").append(System.currentTimeMillis()).append(")");
        log.record("-CW", false, slice, isDetectWorker);

        stats.workerId = workerId;
        if (slice != null) {
            stats.sliceStart = slice.start;
            stats.sliceEnd = slice.end;
        }
    }

    @Override
    public final int getWorkerId() {
        return workerId;
    }

    @Override
    public final void setSpeedLimit(long limit) {
        speedLimit = limit;
    }

    /**
     * Safe to call before run starts: with started still false the PAUSE result is set at once,
     * and a later run skips the loop, cancels again and reports that result.
     */
    @Override
    public final void stop(PauseReason reason) {
        Logger.log("TKD_DOWN::DownloadWorker", "stopWorker() TASK_ID=["
                + taskId + "], WORKER_ID=["
                + workerId + "]");
        stopped = true;
        pauseReason = reason;
        log.record("-SW", true, reason);
        if (!started) {
            cancel();
        }
        if (conn != null) {
            // Releases the connection in use and leaves its current request to the loop's own flag
            // checks.
            conn.release();
        }
        if (sleeping && workerThread != null) {
            workerThread.interrupt();
        }
    }

    @Override
    public final void setSliceProvider(SliceProvider provider) {
        sliceProvider = provider;
    }

    @Override
    public final void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public final void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Clearing the listeners first means no progress, error or completion callback reaches them
     * after this, even from a request that is still in progress.
     */
    @Override
    public final void destroy() {
        Logger.log("TKD_DOWN::DownloadWorker", "[DESTROY_WORKER] TASK_ID="
                + "[" + taskId + "]"
                + ", WORKER_ID="
                + "[" + workerId + "]");
        log.record("-DW", true);
        errorListener = null;
        progressListener = null;
        sliceProvider = null;

        destroyed = true;
        if (conn != null) {
            conn.release();
        }
        if (sleeping && workerThread != null) {
            workerThread.interrupt();
        }
    }

    @Override
    public final StringBuffer getLogBuffer() {
        return log.buffer;
    }

    /**
     * Copies the builder fields into a new object, so the caller gets a snapshot that later
     * progress does not change.
     */
    @Override
    public final WorkerStats getStats() {
        return new WorkerStats(stats.workerId, stats.requestTime, stats.usedTime, stats.position,
                stats.writeTime, stats.retryTime, stats.retryCount, stats.redirects, stats.speed,
                stats.sliceStart, stats.sliceEnd, (byte) 0);
    }

    @Override
    public final void run() {
        workerThread = Thread.currentThread();
        startTime = SystemClock.elapsedRealtime();
        log.record("-RUN", true);
        Logger.log("TKD_DOWN::DownloadWorker", "[RUNNING] TASK_ID=["
                + taskId + "], WORKER_ID=["
                + workerId + "], thread = ["
                + workerThread.getName() + "], startTime =["
                + startTime + "]");
        started = true;
        while (!stopped && !destroyed) {
            // Example: with a maximum of 5, the sixth redirect raises redirectCount to 6, and the
            // next pass fails here before any request is sent.
            if (redirectCount > taskManager.getMaxRedirects()) {
                fail(-100700, null);
                break;
            }
            if (!retryPolicy.canRetry()) {
                fail(-100004, null);
                break;
            }

            int errorCode = 0;
            String errorMessage = null;

            // A fresh connection is built on every pass, so headers from a redirect or a retry
            // never carry over.
            IDownloadConnection connection = taskManager.newConnection();
            connection.setRequestUrl(url);
            connection.setConnectTimeout(retryPolicy.getConnectTimeout());
            connection.setReadTimeout(retryPolicy.getReadTimeout());

            String referer = task.getReferer();
            if (!TextUtils.isEmpty(referer)) {
                connection.setReferer(referer);
            }

            String cookie = task.getCookie();
            // An empty cookie or the literal "-1" leaves the cookie unset.
            if (!TextUtils.isEmpty(cookie) && !cookie.equals("-1")) {
                connection.setCookie(cookie);
            }

            // post data
            if (task.isPostMethod()) {
                connection.setRequestMethod("POST");
                connection.setPostData(task.getPostData());
            } else {
                connection.setRequestMethod("GET");
            }

            connection.addHeader("Accept-Encoding", "gzip");

            // 检测里只使用 url 时不需要 Range 头
            if (detectWorker && !sliceAssigned) {
                connection.removeHeader("Range");
            } else if (slice != null) {
                connection.addHeader("Range", "bytes=" + slice.start + "-" + slice.end);
            }
            // The Host header is added only in stage 1; in every other stage it is removed.
            boolean isDetecting = task.getStage() == 1;
            if (isDetecting) {
                // stage 为 1 时手动指定 Host 头
                connection.addHeader("Host", task.getHost());
            } else {
                connection.removeHeader("Host");
            }
            // Publishing the connection lets stop and destroy release it from another thread while
            // execute blocks.
            conn = connection;

            try {
                // 不在日志中输出 cookie 的值
                String maskedCookie = TextUtils.isEmpty(connection.getCookie()) ? connection.getCookie() : "***";
                Logger.log("TKD_DOWN::DownloadWorker", "[ >>> REQ >>> ] TASK_ID=["
                        + taskId + "], WORKER_ID=["
                        + workerId + "], url = ["
                        + url + "]");
                Logger.log("TKD_DOWN::DownloadWorker", "[ >>> REQ >>> ] TASK_ID=["
                        + taskId + "], WORKER_ID=["
                        + workerId + "], headers=["
                        + connection.getRequestHeaders() + "]");
                Logger.log("TKD_DOWN::DownloadWorker", "[ >>> REQ >>> ] TASK_ID=["
                        + taskId + "], WORKER_ID=["
                        + workerId + "], cookie=["
                        + maskedCookie + "]");

                log.record("-REQ", true, connection.getRequestHeaders(), "cookie=" + maskedCookie);
                long requestStart = SystemClock.elapsedRealtime();

                // 阻塞点
                IDownloadConnection.Response response = connection.execute();
                // Leaving the loop here still runs the cancel and completion callback after it.
                // The finally block below releases the connection.
                if (stopped || destroyed) break;

                // Only requests that complete add to the request time, and the policy's timing
                // uses it too.
                long requestElapsed = SystemClock.elapsedRealtime() - requestStart;
                stats.requestTime += requestElapsed;
                retryPolicy.recordElapsed(requestElapsed);

                if (response == null) {
                    fail(-100003, null);
                } else {
                    int code = response.code();
                    log.record("-RSP", true, code, response.headers());
                    Logger.log("TKD_DOWN::DownloadWorker", "[ <<< RSP <<< ] TASK_ID=["
                            + taskId + "], WORKER_ID=["
                            + workerId + "], httpCode = ["
                            + code + "]");
                    Logger.log("TKD_DOWN::DownloadWorker", "[ <<< RSP <<< ] TASK_ID=["
                            + taskId + "], WORKER_ID=["
                            + workerId + "], headers=["
                            + response.headers() + "]");

                    // The Location value replaces url, and the next pass of the loop requests it
                    // on a fresh connection. A redirect without one fails with its code.
                    if ((code == 301 || code == 302 || code == 303
                            || code == 300 || code == 307 || code == 308) && response.location() != null) {
                        redirectCount++;
                        url = response.location();
                        log.record("-302", false, url);
                        stats.redirects = redirectCount;
                        Logger.log("TKD_DOWN::DownloadWorker", "[REDIRECT] TASK_ID=["
                                + taskId + "], WORKER_ID=["
                                + workerId + "], location = ["
                                + url + "]");
                        // The continue still runs the finally release, but it skips the error
                        // handling and the finished check below.
                        continue;
                    }
                    // 兼容206
                    if (code == 200 || code == 201 || code == 206) {
                        handleResponse(code, response);
                    } else {
                        // Any other status, including a 3xx without a Location value, becomes a
                        // failure whose code is the HTTP status itself.
                        fail(code, null);
                    }
                }
            } catch (Exception e) {
                Logger.log("TKD_DOWN::DownloadWorker", "ERR [run]", e);
                // Exceptions from handleResponse also arrive here, so a failed read or write is
                // handled by the same retry rules as a failed request.
                errorCode = ErrorUtils.code(e);
                errorMessage = ErrorUtils.message(e);
            } finally {
                connection.release();
            }

            // A stop or destroy during the request discards its error, so a paused worker never
            // reports a failure from the aborted connection.
            if (errorCode != 0 && !stopped && !destroyed) {
                Logger.log("TKD_DOWN::DownloadWorker", "[HDL_ERR] called with: TASK_ID=["
                        + taskId + "], WORKER_ID=["
                        + workerId + "], err=["
                        + errorCode + "], msg=["
                        + errorMessage + "]");

                if (retryableErrorCodes.contains(errorCode)) {
                    if (stopped || destroyed) break;

                    // 判断RequestError的原因
                    // 1. 非断点续传
                    if (task.getDetectResult() == DetectResult.NON_SUPPORT_RESUME) {
                        fail(-400005, null);
                    }
                    // 2. 网络问题，多次重试失败
                    else if (!retryPolicy.canRetry()) {
                        fail(-100004, null);
                    } else {
                        long sleep = retryPolicy.nextDelay();
                        log.record("-RETRY", true, redirectCount, sleep);
                        Logger.log("TKD_DOWN::DownloadWorker", "[RETRY] TASK_ID=["
                                + taskId + "], WORKER_ID=["
                                + workerId + "], retry=["
                                + retryPolicy.getRetryCount() + "], sleep=["
                                + sleep + "]");

                        try {
                            sleeping = true;
                            stats.retryTime += sleep;
                            stats.retryCount++;
                            // An interrupt from stop or destroy ends the sleep early and lands in
                            // the catch; the loop condition then exits.
                            Thread.sleep(sleep);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        sleeping = false;
                    }
                } else {
                    fail(errorCode, errorMessage);
                }
            }

            if (finished) break;
        }

        // Done after the loop, so a stop that arrived during a request, a sleep or a write
        // replaces any earlier result with PAUSE.
        if (stopped) {
            cancel();
        }

        // Reads both fields into locals once, so a destroy running on another thread cannot null
        // the listener between the check and the call.
        if (!destroyed) {
            // callback
            WorkerResult result = this.result;
            ErrorListener errorListener = this.errorListener;
            if (errorListener != null && result != null) {
                errorListener.onComplete(workerId, result);
            }
        }
    }

    /**
     * Returns without setting finished when a slice check fails. Unless the error listener stops
     * or destroys the worker, run then sends another request.
     */
    private void handleResponse(int code, IDownloadConnection.Response response) throws Exception {
        if (stopped || destroyed) return;

        // 创建slice
        if (detectWorker && sliceProvider != null && !sliceAssigned) {
            slice = sliceProvider.provide(this, response, url);
            sliceAssigned = true;
            log.record("-DO_SLICE", true, slice);
            if (slice != null) {
                stats.sliceStart = slice.start;
                stats.sliceEnd = slice.end;
            }
        } else if (slice != null) {
            if (code != 206) {
                sliceError("HttpStatus Code is NOT 206");
                return;
            }
            String contentRange = response.header("Content-Range");
            if (TextUtils.isEmpty(contentRange)) {
                sliceError("No Content-Range Header");
                return;
            }

            // Example: a slice from 100 to 199 expects "bytes 100-199", which a header of "Bytes
            // 100-199/1000" matches once it is lowercased.
            String expectedContentRange = "bytes " + slice.start + "-" + slice.end;
            if (!contentRange.toLowerCase().contains(expectedContentRange)) {
                sliceError("Content-Range error:["
                        + contentRange + "], should:["
                        + expectedContentRange + "]");
                return;
            }

            long contentLength = ParseUtils.parseLong(response.header("Content-Length"));
            long sliceLength = slice.length();
            // The length the server reports must equal what is left of the slice, because the
            // write loop trusts slice.length() as its read limit.
            if (contentLength != sliceLength) {
                sliceError("Content-Length error:["
                        + contentLength + "], should:["
                        + sliceLength + "]");
                return;
            }
        }

        if (stopped || destroyed) return;
        log.record("-H_RSP", true);

        WriterPool writerPool = taskManager.getWriterPool();
        Logger.log("TKD_DOWN::DownloadWorker", "[WRITE] TASK_ID=["
                + taskId + "], WORKER_ID=["
                + workerId + "], slice = ["
                + slice + "]");
        boolean hasSlice = slice != null;
        // With no slice the body is written from the start of the sink and read with a limit of
        // -1.
        long offset = hasSlice ? slice.start : 0;
        SliceWriter writer;
        ProgressListener listener = progressListener;

        int count;
        long limit = hasSlice ? slice.length() : -1;
        try {
            writer = writerPool.acquire(workerId);

            log.record("-WRITE", false);
            long writeStart = SystemClock.elapsedRealtime();
            long totalRead = 0;

            while (true) {
                if (stopped || destroyed) break;
                // 阻塞点
                int read = writer.read(response.body(), limit);
                if (read == -1) break;
                if (read == 0) continue;
                if (stopped || destroyed) break;

                long chunkWriteStart = SystemClock.elapsedRealtime();
                ((Buffer) writer.buffer).flip();
                count = this.sink.write(writer.buffer, offset);
                stats.writeTime += (SystemClock.elapsedRealtime() - chunkWriteStart);
                totalRead += count;
                retryPolicy.recordBytes(count);

                // update local offset
                if (hasSlice) {
                    // Moving slice.start forward after each write shrinks the slice to what is
                    // still missing, so a retry's Range header resumes at the first unwritten
                    // byte.
                    slice.start += count;
                    if (listener != null)
                        listener.onSliceProgress(slice);

                    // slice.start passing slice.end means the last byte is written; progress is
                    // reported here because the break skips the report further down.
                    if (slice.start > slice.end) {
                        Logger.log("TKD_DOWN::DownloadWorker", "[SLICE_DONE] TASK_ID=["
                                + taskId + "], WORKER_ID=["
                                + workerId + "], slice = ["
                                + slice + "]");
                        if (listener != null)
                            listener.onBytesDownloaded(count);
                        log.record("-SLICE_DONE", true, slice);
                        break;
                    }
                    limit = slice.length();
                }

                // update offset
                offset += count;

                // 限速
                if (speedLimit > 0) {
                    long elapsed = SystemClock.elapsedRealtime() - writeStart;
                    // speedLimit is bytes per second. Example: 250000 bytes at a limit of 100000
                    // gives 250000/100000 = 2 and 2000 ms expected; after 1500 ms this sleeps 500
                    // ms.
                    long expectedElapsed = (totalRead / speedLimit) * 1000;
                    long sleep = expectedElapsed - elapsed;
                    if (sleep > 0) {
                        sleeping = true;
                        // An interrupt here goes to the catch below, which returns quietly when
                        // the worker was stopped or destroyed.
                        Thread.sleep(sleep);
                        sleeping = false;
                    }
                }

                if (listener != null)
                    listener.onBytesDownloaded(count);
                writer.advance();
            }
            log.record("-TOTAL", true, totalRead);

            // A stop during the write leaves finished unset and no COMPLETE result, so run's
            // cancel reports PAUSE instead.
            if (stopped || destroyed) return;

            long elapsed = SystemClock.elapsedRealtime() - writeStart;
            stats.position = writer.position;
            if (elapsed > 0) {
                // Bytes per millisecond; with elapsed 0 the speed stays at its earlier value.
                stats.speed = totalRead / elapsed;
            }
            finished = true;
            result = new WorkerResult(DownloadStatus.COMPLETE);
            log.record("-SUCCESS", true);

            long usedTime = SystemClock.elapsedRealtime() - startTime;
            stats.usedTime = usedTime;
            Logger.log("TKD_DOWN::DownloadWorker", "[SUCCESS] called with: TASK_ID=["
                    + taskId + "], WORKER_ID=["
                    + workerId + "], result=["
                    + result + "], usedTime=["
                    + usedTime + "]");
        } catch (Exception e) {
            // Errors caused by a stop or destroy are swallowed; all others go up to run's catch
            // and its retry rules.
            if (stopped || destroyed) return;
            Logger.log("TKD_DOWN::DownloadWorker", "ERR [handleResponse]", e);
            throw e;
        } finally {
            writerPool.release(workerId);
            this.sink.finish();
        }
    }

    /**
     * Sets finished so run leaves its loop after the current pass, and keeps errMsg, which may be
     * null.
     */
    private void fail(int errCode, String errMsg) {
        finished = true;
        result = new WorkerResult(DownloadStatus.FAILED, new DownloadErrorDetail(errCode, errMsg));
        log.record("-FAILED", true, errCode, errMsg);
        Logger.log("TKD_DOWN::DownloadWorker", "[FAILED] called with: TASK_ID=["
                + taskId + "], WORKER_ID=["
                + workerId + "], result=["
                + result + "]");
    }

    /**
     * Sets neither finished nor result; what happens next is up to the error listener, which is
     * skipped if destroy has cleared it.
     */
    private void sliceError(String errorMsg) {
        log.record("-SLICE_ERR", true, -100005, errorMsg);
        if (errorListener != null) {
            errorListener.onError(this, new DownloadErrorDetail(-100005, errorMsg));
        }
    }

    /**
     * Uses the reason from stop; it is called both from stop before the thread starts and after
     * the loop, and each time it replaces any earlier result.
     */
    private void cancel() {
        result = new WorkerResult(DownloadStatus.PAUSE, pauseReason);
        log.record("-CANCEL", true, pauseReason);
        Logger.log("TKD_DOWN::DownloadWorker", "[CANCEL] called with: TASK_ID=["
                + taskId + "], WORKER_ID=["
                + workerId + "], result = ["
                + result + "]");
    }
}
