/*
 * Checked exception whose code callers return or pass on as their status.
 */
package jp.synotia.sdk;

/**
 * APIが結果コード付きで失敗したことを表す例外
 */
class SquareException extends Exception {
    private int mCode;

    public SquareException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
