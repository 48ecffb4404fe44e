/*
 * Runs doInBackGround on whichever thread calls run, then posts onFinished to the main looper with
 * the result and whatever status and message fail recorded.
 */
package jp.synotia.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * SquareThreadのHandlerにpostして実行する処理。<br>
 * doInBackGround()の後、onFinished()がメインスレッドで呼ばれます。
 */
abstract class SquareTask<T> implements Runnable {
    /**
     * Stays STATUS_SUCCESS unless fail is called during doInBackGround; it is read later on the
     * main thread.
     */
    private int mStatus = SquareManager.STATUS_SUCCESS;
    private String mMessage = null;

    public abstract T doInBackGround();

    public abstract void onFinished(int status, T result, String message);

    /**
     * 処理を失敗として記録します。onFinished()にはこのstatusとmessageが渡ります。
     */
    protected void fail(int status, String message) {
        mStatus = status;
        mMessage = message;
    }

    @Override
    public void run() {
        final T result = doInBackGround();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                onFinished(mStatus, result, mMessage);
            }
        });
    }
}
