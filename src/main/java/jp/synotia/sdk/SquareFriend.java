/*
 * Posts the add-friend request to SquareThread's handler as a send task, so the listener gets a
 * status and message but no result body.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 友達
 */
class SquareFriend {
    /**
     * 招待されたユーザを、認証コードで直接友達に追加します
     */
    public static void addDirectly(Context context, final String user, final String verify, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "add friend directly", new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.addFriendDirectly(user, verify);
            }
        }, listener));
    }
}
