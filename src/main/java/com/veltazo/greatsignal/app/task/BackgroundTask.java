/*
 * Runs doInBackground on a new thread and relays its progress to a TaskListener through a Handler.
 * The worker posts a start message, then either a result or an error message; a null result and a
 * thrown exception both count as an error. The handler calls onStart, onResult or onError on the
 * Looper thread that built the task, and after a result or error it interrupts and drops the
 * worker thread.
 */
package com.veltazo.greatsignal.app.task;

import android.os.Handler;
import android.os.Message;

public abstract class BackgroundTask implements Runnable {
    private static final String TAG = BackgroundTask.class.getSimpleName();

    private static final int MSG_START = 0;
    private static final int MSG_RESULT = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_CUSTOM = 3;

    private TaskListener listener;
    private Thread thread;
    private boolean running = false;

    public Handler handler;

    /**
     * The no-argument Handler binds to the Looper of the calling thread, so the task must be
     * created on a thread that has one, and every listener call runs there.
     */
    public BackgroundTask() {
        handler = new ResultHandler();
    }

    /**
     * Each call starts a new thread on this same Runnable; running is set first, so isRunning is
     * true as soon as start returns.
     */
    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        postResult(MSG_START, null);

        Object resultObj = null;
        try {
            resultObj = doInBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared before the final message is posted, so a listener that reads isRunning inside
        // onResult or onError sees false.
        running = false;
        postResult(resultObj == null ? MSG_ERROR : MSG_RESULT, resultObj);
    }

    public abstract Object doInBackground();

    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START:
                    if (listener != null) {
                        listener.onStart();
                    }
                    break;

                case MSG_RESULT:
                    if (listener != null) {
                        listener.onResult(msg.obj);
                    }
                    stopThread();
                    break;

                case MSG_ERROR:
                    if (listener != null) {
                        listener.onError();
                    }
                    stopThread();
                    break;

                case MSG_CUSTOM:
                    onCustomMessage(msg);
                    break;

                default: break;
            }
        }
    }

    private void stopThread() {
        try {
            thread.interrupt();
            thread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return running;
    }

    protected void onCustomMessage(Message message) {}

    private void postResult(int what, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (obj != null) {
            msg.obj = obj;
        }
        handler.sendMessage(msg);
    }

    public interface TaskListener {
        void onStart();
        void onResult(Object result);
        void onError();
    }
}
