/*
 * Always returns null, so callers never receive an ID.
 */
package jp.synotia.sdk;

/**
 * Noah広告SDKとの橋渡し
 */
class AdBridge {
    /**
     * @return アプリがNoah広告SDKをリンクしていればそのID。このアプリはリンクしていないのでnull
     */
    public static String getNoahId() {
        return null;
    }
}
