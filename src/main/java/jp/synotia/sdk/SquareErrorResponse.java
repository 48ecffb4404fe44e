/*
 * Parses a server error body into its code and an optional message.
 */
package jp.synotia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバが返すエラー本文 {"error_code": 数値, "error_message": 文字列}
 */
class SquareErrorResponse {
    private int mCode;
    private String mMessage;

    /**
     * @return エラー本文でなければnull
     */
    public static SquareErrorResponse parseJSONString(String content) {
        try {
            JSONObject json = new JSONObject(content);
            SquareErrorResponse response = new SquareErrorResponse();
            // error_code is required, so any body without it yields null.
            response.mCode = json.getInt("error_code");
            // The message is optional, and getMessage() returns null when it is absent.
            response.mMessage = json.optString("error_message", null);
            return response;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
