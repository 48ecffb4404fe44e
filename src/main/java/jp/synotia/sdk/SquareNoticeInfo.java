/*
 * Parses one notice from server JSON; notice_id and type are required, so a missing one throws
 * JSONException, while message may be absent and then stays null.
 */
package jp.synotia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ一件
 */
class SquareNoticeInfo {
    private String mId;
    private String mType;
    private String mMessage;

    public static SquareNoticeInfo createNoticeInfoFromJSON(JSONObject json) throws JSONException {
        SquareNoticeInfo info = new SquareNoticeInfo();
        info.mId = json.getString("notice_id");
        info.mType = json.getString("type");
        info.mMessage = json.optString("message", null);
        return info;
    }
}
