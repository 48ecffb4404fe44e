/*
 * Holds the user's nickname and visibility settings and sends them to the server as a task posted
 * to SquareThread. The two flags given to sendToServer choose whether the nickname, the settings
 * or both go out, and completion reaches the listener.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * ユーザ設定（ニックネームと公開設定）
 */
class SquareUserSetting {
    private String mName = null;
    /**
     * All visibility flags start false.
     */
    private boolean mIsArrowSerachById = false;
    private boolean mIsArrowSerachByLocation = false;
    private boolean mIsNoticeActivity = false;
    private boolean mIsShowGameActivity = false;
    private boolean mIsShowPlazaCreateActivity = false;
    private boolean mIsShowJoinToPlazaActivity = false;
    private boolean mIsShowGettingMedalActivity = false;

    public void setName(String name) { mName = name; }
    public String getName() { return mName; }

    public boolean isArrowSerachById() { return mIsArrowSerachById; }
    public boolean isArrowSerachByLocation() { return mIsArrowSerachByLocation; }
    public boolean isNoticeActivity() { return mIsNoticeActivity; }
    public boolean isShowGameActivity() { return mIsShowGameActivity; }
    public boolean isShowPlazaCreateActivity() { return mIsShowPlazaCreateActivity; }
    public boolean isShowJoinToPlazaActivity() { return mIsShowJoinToPlazaActivity; }
    public boolean isShowGettingMedalActivity() { return mIsShowGettingMedalActivity; }

    /**
     * @param sendName ニックネームを送るならtrue
     * @param sendSetting 公開設定を送るならtrue
     */
    public void sendToServer(Context context, final boolean sendName, final boolean sendSetting, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "user setting", new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                // This object itself is handed over when the worker runs the task, so the values
                // used are those it holds then, not when sendToServer was called.
                return network.setUserSetting(SquareUserSetting.this, sendName, sendSetting);
            }
        }, listener));
    }
}
