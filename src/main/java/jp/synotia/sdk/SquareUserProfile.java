/*
 * Fetches the user's profile on SquareThread and hands the parsed SquareUserProfile on as the
 * task's result. The posted task's callAPI opens the request, and its onNetworkResult parses the
 * body with createFromJSON. Nickname and agreement can then be changed on the local copy only.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバに登録されたユーザ情報
 */
class SquareUserProfile {
    private String mSquareId;
    private String mNickName;
    private boolean mIsAgreed;

    private static SquareUserProfile createFromJSON(JSONObject json) throws JSONException {
        SquareUserProfile profile = new SquareUserProfile();
        profile.mSquareId = json.getString("square_id");
        profile.mNickName = json.optString("nickname", "");
        // Any nonzero agreement counts as agreed: 1 gives true, while 0 or a missing key gives
        // false.
        profile.mIsAgreed = json.optInt("agreement", 0) != 0;
        return profile;
    }

    public static void getProfile(Context context, OnFinishedListener<SquareUserProfile> listener) {
        SquareThread.getHandler().post(new SquareNetworkTask<SquareUserProfile>(context, "get user profile", listener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.userProfile();
            }

            @Override
            public SquareUserProfile onNetworkResult(String content) {
                SquareUserProfile profile = null;
                try {
                    profile = createFromJSON(new JSONObject(content));
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // A body that is not valid JSON or lacks square_id is logged and recorded as a
                    // network error, and null is returned as the result.
                    fail(SquareManager.STATUS_NETWORK_ERROR, e.getMessage());
                }
                return profile;
            }
        });
    }

    public String getSquareId() {
        return mSquareId;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String name) {
        mNickName = name;
    }

    public boolean isAgreed() {
        return mIsAgreed;
    }

    /**
     * 規約に同意済みとします
     */
    public void agreeAgreement() {
        mIsAgreed = true;
    }
}
