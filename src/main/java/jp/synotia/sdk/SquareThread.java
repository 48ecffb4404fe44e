/*
 * Lazily creates one background Handler, backed by a started HandlerThread, and one fixed pool of
 * two worker threads, and hands both out through static synchronized getters so every caller
 * shares them. quit stops the handler thread and clears the handler, so the next getHandler call
 * starts a new thread.
 */
package jp.synotia.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SquareThread {
    private static SquareThread INSTANCE = null;
    private HandlerThread mHandlerThread = null;
    private Handler mSquareHandler = null;
    private ExecutorService mThreadPool = null;
    private static final int MAX_THREAD_POOL = 2;
    
    /**
     * Called only from the two static synchronized getters, which hold the class lock, so those
     * callers never race on creating the instance.
     */
    private static SquareThread getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SquareThread();
        }
        return INSTANCE;
    }
    
    public static synchronized Handler getHandler() {
        SquareThread that = SquareThread.getInstance();
        if (that.mSquareHandler == null) {
            that.mHandlerThread = new HandlerThread("jp.synotia.sdk.square");
            // The thread must be started before getLooper is called, because getLooper returns
            // null for a thread that is not yet alive.
            that.mHandlerThread.start();
            that.mSquareHandler = new Handler(that.mHandlerThread.getLooper());
        }
        return that.mSquareHandler;
    }
    
    public static synchronized ExecutorService getThreadPool() {
        SquareThread that = SquareThread.getInstance();
        if (that.mThreadPool == null) {
            that.mThreadPool = Executors.newFixedThreadPool(MAX_THREAD_POOL);
        }
        return that.mThreadPool;
    }
    
    public synchronized void quit() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mThreadPool != null) {
            mThreadPool.shutdown();
        }
        mSquareHandler = null;
    }
}
