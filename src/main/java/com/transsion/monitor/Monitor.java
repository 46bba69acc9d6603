/*
 * Starts the monitor: init sets up core utilities and analytics, then asks a lazily created
 * singleton to post a one-shot job on its own handler thread. After ten minutes that job builds an
 * OkHttp client, wraps it in a ConfigClient and a NetworkTask, loads the stored config and runs
 * the task. All network work therefore happens on the handler thread, not on the caller's thread.
 * Each call to init posts another job, while the singleton and its thread are created only once.
 */
package com.transsion.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.monitor.network.NetworkTask;
import com.transsion.monitor.network.config.ConfigClient;
import com.transsion.monitor.util.SslHelper;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

public class Monitor {

    /**
     * Bound to the HandlerThread's looper, so posted runnables run on that thread in the order
     * they were posted.
     */
    private Handler handler;

    /**
     * Set by createHttpClient inside the delayed job and null until then, so it must be built
     * before runTasks hands it to ConfigClient.
     */
    private OkHttpClient httpClient;

    /**
     * Rebuilt on each run of runTasks; only NetworkTask instances are added, which the cast in
     * runTasks relies on.
     */
    private List<Task> tasks;

    private static volatile Monitor instance;

    /**
     * Throws NullPointerException for a null context despite the annotation; both library inits
     * run before scheduling, so they are done before the delayed job can use them.
     */
    public static void init(@NonNull Context context) {
        if (context == null) throw new NullPointerException("Argument must not be null");
        CoreUtil.init(context);
        AthenaAnalytics.init(context, null, 1090, false);
        getInstance().scheduleTasks();
    }

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * other threads once assigned.
     */
    private static Monitor getInstance() {
        if (instance == null) {
            synchronized (Monitor.class) {
                if (instance == null)
                    instance = new Monitor();
            }
        }
        return instance;
    }

    /**
     * Starts a dedicated looper thread at maximum priority; nothing here quits it, so it keeps
     * running after the job finishes.
     */
    private Monitor() {
        HandlerThread handlerThread = new HandlerThread("Monitor");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void scheduleTasks() {
        // fixed ten minute delay before the first run
        long actualDelay = 10 * 60 * 1000L;
        MonitorLogger.logger.d("init actual delay(ms) : " + actualDelay);
        // The client is created inside the job, on the handler thread, before runTasks needs it.
        Runnable initRunnable = new Runnable() {
            @Override
            public void run() {
                createHttpClient();
                runTasks();
            }
        };
        // Posted once and never re-posted, so each scheduled job runs the tasks a single time; 10
        // * 60 * 1000 gives 600,000 ms.
        handler.postDelayed(initRunnable, actualDelay);
    }

    /**
     * Uses the helper's SSL socket factory and hostname verifier only when both the context and
     * its factory are non-null; otherwise OkHttp keeps its default TLS setup.
     */
    private void createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        SSLContext sslContext = SslHelper.getSslContext();
        if (sslContext != null) {
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            if (sslSocketFactory != null) {
                builder
                        .sslSocketFactory(sslSocketFactory)
                        .hostnameVerifier(SslHelper.hostnameVerifier);
            }
        }
        httpClient = builder.build();
    }

    /**
     * Each task loads its persisted config first, so executeTask's refresh check sees the stored
     * pull schedule; because of the cast, adding a Task that is not a NetworkTask would throw
     * ClassCastException.
     */
    private void runTasks() {
        tasks = new ArrayList<>();
        tasks.add(new NetworkTask(new ConfigClient(httpClient)));
        for (Task task : tasks) {
            NetworkTask netTask = (NetworkTask) task;
            netTask.refreshConfig();
            netTask.executeTask();
        }
    }
}
