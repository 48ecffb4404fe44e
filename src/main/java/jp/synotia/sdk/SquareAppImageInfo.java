/*
 * Fetches the game's image info through a SquareNetworkTask posted to SquareThread's handler. It
 * reports a SquareAppImageInfo that holds the friend-invite image URL to the listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲームの画像情報
 */
class SquareAppImageInfo {
    private String mFriendInviteImageUrl;

    public static void getInfoFromServer(Context context, OnFinishedListener<SquareAppImageInfo> listener) {
        SquareThread.getHandler().post(new SquareNetworkTask<SquareAppImageInfo>(context, "get app image info", listener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.gameImageInfo();
            }

            @Override
            public SquareAppImageInfo onNetworkResult(String content) {
                // Stays null if the body is not valid JSON.
                SquareAppImageInfo info = null;
                try {
                    JSONObject json = new JSONObject(content);
                    // Created before the key is read, so if only friend_invite_image_url is
                    // missing, an object with a null URL is returned after fail().
                    info = new SquareAppImageInfo();
                    info.mFriendInviteImageUrl = json.getString("friend_invite_image_url");
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    fail(SquareManager.STATUS_NETWORK_ERROR, e.getMessage());
                }
                return info;
            }
        });
    }

    public String getFriendInviteImageUrl() {
        return mFriendInviteImageUrl;
    }
}
