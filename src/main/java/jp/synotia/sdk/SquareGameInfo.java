/*
 * Holds one game's descriptive record parsed from a server JSON object and fetches it
 * asynchronously. getInfoFromServer posts a SquareNetworkTask to the SquareThread handler. Its
 * callAPI asks SquareNetwork for the game-info connection. Its onNetworkResult parses the response
 * text through createGameInfoFromJSON and returns the object to the task. The constructor is
 * private, so instances come only from that factory and are read-only afterwards through the
 * getters.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲーム情報
 */
class SquareGameInfo {
    private String mId;
    private String mTitle;
    private String mOutline;
    private String mIconUrl;
    private boolean mIsSupportAndroid;
    private String mAppUrl;
    
    private SquareGameInfo() {
        mId = null;
        mTitle = null;
        mOutline = null;
        mIconUrl = null;
        mIsSupportAndroid = false;
        mAppUrl = null;
    }
    
    /**
     * game_id and game_name are required and throw JSONException if absent, while game_outline and
     * and_url fall back to optString's empty string. The icon comes from "icon" unless that key is
     * missing or empty, in which case "game_icon" becomes required. Any non-zero support_and
     * counts as supported: 1 gives true, and a missing key, defaulting to 0 in optInt, gives
     * false.
     */
    public static SquareGameInfo createGameInfoFromJSON(JSONObject json) throws JSONException {
        SquareGameInfo info = new SquareGameInfo();
        
        info.mId = json.getString("game_id");
        info.mTitle = json.getString("game_name");
        info.mOutline = json.optString("game_outline");
        
        info.mIconUrl = json.optString("icon");
        if (info.mIconUrl.isEmpty()) {
            info.mIconUrl = json.getString("game_icon");
        }
        
        info.mIsSupportAndroid = json.optInt("support_and") != 0;
        info.mAppUrl = json.optString("and_url");
        
        return info;
    }
    
    public static void getInfoFromServer(final Context context, OnFinishedListener<SquareGameInfo> onFinishedListener) {
        // Passes a null game id on to the three-argument form; network.gameInfo decides what null
        // means.
        getInfoFromServer(context, null, onFinishedListener);
    }
    
    public static void getInfoFromServer(final Context context, final String gameId, OnFinishedListener<SquareGameInfo> onFinishedListener) {
        SquareThread.getHandler().post(new SquareNetworkTask<SquareGameInfo>(context, "get game info", onFinishedListener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.gameInfo(gameId);
            }

            @Override
            public SquareGameInfo onNetworkResult(String contentString) {
                SquareGameInfo info = null;
                
                try {
                    JSONObject json = new JSONObject(contentString);
                    info = createGameInfoFromJSON(json);
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // On a parse failure the task is marked failed with STATUS_NETWORK_ERROR, and
                    // the method returns null.
                    fail(SquareManager.STATUS_NETWORK_ERROR, e.getMessage());
                }
                
                return info;
            }});
    }
    
    public String getGameId() { return mId; }
    public String getTitle() { return mTitle; }
    public String getOutline() { return mOutline; }
    public String getIconUrl() { return mIconUrl; }
    public boolean isSupportAndroid() { return mIsSupportAndroid; }
    public String getAppUrl() { return mAppUrl; }
}
