/*
 * Static entry point that forwards each game-facing call to the SquareManager built from the
 * context stored by setup(). Before setup(), manager() yields null. Then the plain setters and
 * signout() do nothing, isReady() answers false and createNoahPartyIntent returns null. Calls
 * taking a listener answer it at once without reaching the manager. Otherwise results come back
 * through the listener interfaces declared here, which are handed to the manager.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Noah Party SDKの窓口です。<br>
 * setup()の前に呼ばれたAPIは、リスナーにSquareManager.STATUS_UNINITIALIZEDを通知します。
 */
public class NoahParty {

    /** setup()で渡されたアプリケーションのContext */
    private static Context sContext = null;

    /**
     * Receives the status code of a signin() attempt.
     */
    public interface OnSigninListener {
        void onSignin(int code);
    }

    /**
     * パーティ画面でプレイする広場が選ばれたときのリスナー
     */
    public interface OnPlayListener extends Parcelable {
        /**
         * NoahPartyActivity calls this with the signed-in user's ID, or null when no profile is
         * loaded, plus the chosen plaza's ID and rule ID.
         */
        void onPlay(String noahpartyUserID, String hirobaID, String ruleID);
    }

    /**
     * On the uninitialized path the data argument is null.
     */
    public interface OnRetriveDataListener<T> {
        void onRetrieve(int code, T data);
    }

    public interface OnCreateIntentListener {
        void onCreateIntent(int code, Intent intent);
    }

    public interface OnTakeOverAccountListener {
        void onTakeOverAccount(int code);
    }

    /**
     * requestType is 0 when openUri() is called before setup().
     */
    public interface UriResultListener {
        void onUriResult(int requestType, int responseCode, Bundle data);
    }

    /**
     * Looked up again on every call from sContext, so it becomes non-null only once setup() has
     * stored a context.
     */
    private static SquareManager manager() {
        return sContext == null ? null : SquareManager.getInstance(sContext);
    }

    /**
     * アプリ情報を設定します
     * @param context アプリケーションのContextを保持します
     */
    public static void setup(Context context, String clientId, String clientSecret, String gameId) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not held by this static field.
        sContext = context.getApplicationContext();
        // A repeated setup() replaces the stored context and sends the app info again.
        SquareManager.getInstance(sContext).setAppInfo(clientId, clientSecret, gameId);
    }

    public static void setDebugMode(boolean mode) {
        if (manager() != null) {
            manager().setDebugMode(mode);
        }
    }

    public static void signin(OnSigninListener listener) {
        if (manager() == null) {
            // The listener is called directly on this path, so it must not be null.
            listener.onSignin(SquareManager.STATUS_UNINITIALIZED);
            return;
        }
        // Registered before login() starts, so it is in place when the manager reports a result.
        manager().setOnSigninListener(listener);
        manager().login();
    }

    public static void signout() {
        if (manager() != null) {
            manager().logout();
        }
    }

    public static boolean isReady() {
        // True only when setup() has run and the manager reports a login.
        return manager() != null && manager().isLoggedIn();
    }

    public static void agreeToTerms(OnRetriveDataListener<Void> listener) {
        if (manager() == null) {
            listener.onRetrieve(SquareManager.STATUS_UNINITIALIZED, null);
            return;
        }
        manager().agreeToTerms(listener);
    }

    public static void setGUID(String guid) {
        if (manager() != null) {
            manager().setGuid(guid);
        }
    }

    public static void setGameUserName(String gameUserName) {
        if (manager() != null) {
            manager().setGameUserName(gameUserName);
        }
    }

    public static void setPartyNickName(String name, OnRetriveDataListener<Void> listener) {
        if (manager() == null) {
            listener.onRetrieve(SquareManager.STATUS_UNINITIALIZED, null);
            return;
        }
        manager().setNickName(name, listener);
    }

    public static void setOnPlayListener(OnPlayListener listener) {
        if (manager() != null) {
            manager().setOnPlayListener(listener);
        }
    }

    public static void retrieveProfile(OnRetriveDataListener<NoahPartyUserProfile> listener) {
        if (manager() == null) {
            listener.onRetrieve(SquareManager.STATUS_UNINITIALIZED, null);
            return;
        }
        manager().retrieveProfile(listener);
    }

    public static void retrieveNoticeCount(OnRetriveDataListener<Integer> listener) {
        if (manager() == null) {
            listener.onRetrieve(SquareManager.STATUS_UNINITIALIZED, null);
            return;
        }
        manager().retrieveNoticeCount(listener);
    }

    public static void createWebAccountLoginIntent(OnCreateIntentListener listener) {
        // Both web intents go through createLoginIntent and differ only in the SquareManager type
        // constant passed.
        createLoginIntent(listener, SquareManager.WEB_LOGIN);
    }

    public static void createWebAccountRegisterIntent(OnCreateIntentListener listener) {
        createLoginIntent(listener, SquareManager.WEB_REGISTER);
    }

    private static void createLoginIntent(OnCreateIntentListener listener, int type) {
        if (manager() == null) {
            listener.onCreateIntent(SquareManager.STATUS_UNINITIALIZED, null);
            return;
        }
        manager().getLoginIntent(listener, type);
    }

    public static void createSocialInviteIntent(int type, OnCreateIntentListener listener) {
        if (manager() == null) {
            listener.onCreateIntent(SquareManager.STATUS_UNINITIALIZED, null);
            return;
        }
        manager().getSocialInviteIntent(type, listener);
    }

    public static void takeOverAccount(String squareId, String password, OnTakeOverAccountListener listener) {
        if (manager() == null) {
            listener.onTakeOverAccount(SquareManager.STATUS_UNINITIALIZED);
            return;
        }
        manager().takeOverAccount(squareId, password, listener);
    }

    public static void retrieveAppImage(OnRetriveDataListener<NoahPartyAppImage> listener) {
        if (manager() == null) {
            listener.onRetrieve(SquareManager.STATUS_UNINITIALIZED, null);
            return;
        }
        manager().retrieveAppImage(listener);
    }

    /**
     * URIを解析し、知り合い登録または認証を行います。
     * @return 処理を開始した場合はtrue
     */
    public static boolean openUri(Uri uri, UriResultListener listener) {
        if (manager() == null) {
            // Reports request type 0 and null data because the URI was never examined.
            listener.onUriResult(0, SquareManager.STATUS_UNINITIALIZED, null);
            return false;
        }
        // Returns whatever the manager reports about starting to handle the URI.
        return manager().openUri(uri, listener);
    }

    public static Intent createNoahPartyIntent(int eventID) {
        // Same as the two-argument form with no extra parameters.
        return createNoahPartyIntent(eventID, null);
    }

    /**
     * パーティ画面を開くIntentを作成します。setup()の前はnullです
     * @param eventID 画面に並べる広場のイベント（feature_id）
     * @param params ゲームからの追加パラメータ
     */
    public static Intent createNoahPartyIntent(int eventID, Bundle params) {
        // Checks sContext directly, because building the Intent needs only a context, not the
        // manager.
        if (sContext == null) {
            return null;
        }
        Intent intent = new Intent(sContext, NoahPartyActivity.class);
        // NoahPartyActivity reads this extra back and uses -1 if it is missing.
        intent.putExtra(NoahPartyActivity.EXTRA_EVENT_ID, eventID);
        // params may be null, as it is from the one-argument overload.
        intent.putExtra(NoahPartyActivity.EXTRA_PARAMS, params);
        return intent;
    }
}
