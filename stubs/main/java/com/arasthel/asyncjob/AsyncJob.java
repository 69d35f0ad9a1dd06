package com.arasthel.asyncjob;

/**
 * Stand-in for the AsyncJob library, which no registry serves: only what the sonnet library calls.
 * Each job runs at once on a thread of its own, so jobs that block on sockets run side by side.
 */
public class AsyncJob {

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public static Thread doInBackground(final OnBackgroundJob job) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        }, "AsyncJob");
        thread.start();
        return thread;
    }
}
