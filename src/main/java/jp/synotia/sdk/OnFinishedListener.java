/*
 * Callback that carries a status code, a typed result and a message.
 */
package jp.synotia.sdk;

/**
 * 処理完了の通知
 */
interface OnFinishedListener<T> {
    void onFinished(int status, T result, String message);
}
