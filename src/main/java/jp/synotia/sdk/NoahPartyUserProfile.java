/*
 * Takes a snapshot of a SquareUserProfile, a SquarePref flag and a verify code at construction and
 * turns it into a JSON object.
 */
package jp.synotia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲームに渡すNoah Partyのユーザ情報
 */
public class NoahPartyUserProfile {
    private String mNoahPartyId;
    private String mNickName;
    private boolean mIsAgreed;
    private boolean mIsRegisteredName;
    private String mVerifyCode;

    /**
     * Values are read once here, so later changes to the profile or pref do not show in this
     * object.
     */
    NoahPartyUserProfile(SquareUserProfile profile, SquarePref pref, String verifyCode) {
        mNoahPartyId = profile.getSquareId();
        mNickName = profile.getNickName();
        mIsAgreed = profile.isAgreed();
        mIsRegisteredName = pref.isRegisteredName();
        mVerifyCode = verifyCode;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // A null ID, nickname or verify code leaves its key out, because JSONObject.put with a
            // null value removes the mapping.
            json.put("noahparty_id", mNoahPartyId);
            json.put("nickname", mNickName);
            json.put("agreement", mIsAgreed);
            json.put("registered_name", mIsRegisteredName);
            json.put("verify_code", mVerifyCode);
        } catch (JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
        }
        return json;
    }
}
