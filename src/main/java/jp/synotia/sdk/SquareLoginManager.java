/*
 * Process-wide singleton that gets access and refresh tokens and keeps them in a SquareLoginInfo
 * loaded under a fixed name. login() first accepts a still-valid access token and then tries the
 * refresh token. Last, it gets an authorization code with the device uid, fetching and saving that
 * uid first if none is stored. Web-login codes and account take-over reach the same requestTokens
 * step. Each public method is synchronized on the instance, so token state is read and changed by
 * one call at a time.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン状態を管理します。状態はSquareLoginInfoに保持されます。
 */
class SquareLoginManager {
    private static final String LOGIN_INFO_NAME = "jp.synotia.sdk.login_info";

    private static SquareLoginManager INSTANCE = null;

    private Context mContext;
    private SquareLoginInfo mLoginInfo;

    private SquareLoginManager(Context context) {
        mContext = context;
        mLoginInfo = SquareLoginInfo.load(context, LOGIN_INFO_NAME);
    }

    /**
     * The first caller's context is kept, and contexts passed later are ignored.
     */
    public static synchronized SquareLoginManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SquareLoginManager(context);
        }
        return INSTANCE;
    }

    /**
     * 有効なアクセストークンがあればそのまま、なければリフレッシュトークンで、
     * それも使えなければ端末のuidで認可を受けてトークンを取得します。
     * @return 結果のステータス
     */
    public synchronized int login() {
        if (mLoginInfo.isAccessTokenValid()) {
            return SquareManager.STATUS_SUCCESS;
        }

        SquareNetwork network = SquareNetwork.getInstance(mContext);
        String refreshToken = mLoginInfo.getRefreshToken();
        if (refreshToken != null) {
            try {
                // Passes the current login type so a refresh keeps it.
                int status = requestTokens(network.tokenByRefreshToken(refreshToken), mLoginInfo.getCurrentLoginType());
                if (status == SquareManager.STATUS_SUCCESS) {
                    return status;
                }
            } catch (IOException e) {
                SquareLog.e(false, e.getMessage(), e);
                // A network error returns at once and keeps the refresh token, so a later call can
                // try it again.
                return SquareManager.STATUS_NETWORK_ERROR;
            }
            // Reached only when the server rejected the refresh; the token is discarded and the
            // uid flow below runs.
            mLoginInfo.discardRefreshToken(true);
        }

        try {
            String uid = mLoginInfo.getUuid();
            if (uid == null) {
                uid = requestUid(network);
                if (uid == null) {
                    return SquareManager.STATUS_FAILURE;
                }
                // The new uid is saved before authorizing, so the next call reuses it even if
                // authorization fails.
                mLoginInfo.setUuid(uid);
                mLoginInfo.save();
            }

            String redirectUri = getRedirectUri();
            HttpURLConnection conn = network.authorize(uid, redirectUri);
            String code = null;
            try {
                // Only a redirect carries the code: 302 / 100 is 3, while a 200 gives 2 and leaves
                // code null.
                if (conn.getResponseCode() / 100 == 3) {
                    String location = conn.getHeaderField("Location");
                    // The code is the "code" query parameter of the Location header; a missing
                    // header leaves it null.
                    code = location == null ? null : Uri.parse(location).getQueryParameter("code");
                }
            } finally {
                // Disconnects in finally, so the connection is released even if reading the
                // response throws.
                conn.disconnect();
            }
            if (code == null) {
                SquareLog.e(false, "login: authorize failed");
                return SquareManager.STATUS_UNAUTHORIZED;
            }
            // Tokens from this path are recorded with the uid login type.
            return requestTokens(network.tokenByAuthorizationCode(code, redirectUri), SquareLoginInfo.LOGIN_TYPE_UID);
        } catch (IOException e) {
            SquareLog.e(false, e.getMessage(), e);
            return SquareManager.STATUS_NETWORK_ERROR;
        }
    }

    /**
     * Reads the whole response and disconnects even if reading throws.
     */
    private static SquareNetwork.ResponseData read(HttpURLConnection conn) throws IOException {
        try {
            return SquareNetwork.ResponseData.createFromConnection(conn);
        } finally {
            conn.disconnect();
        }
    }

    private String requestUid(SquareNetwork network) throws IOException {
        SquareNetwork.ResponseData response = read(network.getUUID());
        // Any status other than 200 yields null, and login() then reports STATUS_FAILURE.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try {
            return new JSONObject(response.getContentString()).getString("uid");
        } catch (JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
            return null;
        }
    }

    /**
     * トークンAPIの応答からトークンを取り出して保持します
     */
    private int requestTokens(HttpURLConnection conn, int loginType) throws IOException {
        SquareNetwork.ResponseData response = read(conn);
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            SquareErrorResponse error = SquareErrorResponse.parseJSONString(response.getContentString());
            // Logs the server's error message when the body parses as an error, and the HTTP
            // status otherwise.
            SquareLog.e(false, "token request failed: " + (error == null ? response.getStatusCode() : error.getMessage()));
            return SquareManager.STATUS_UNAUTHORIZED;
        }
        try {
            JSONObject json = new JSONObject(response.getContentString());
            // expires_in is in seconds: with 3600, the expiry is now plus 3,600,000 ms.
            long expires = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
            // All three fields are read before updateTokens runs, so a missing field returns
            // STATUS_FAILURE and leaves the stored tokens unchanged.
            mLoginInfo.updateTokens(json.getString("access_token"), expires, json.getString("refresh_token"), loginType);
            return SquareManager.STATUS_SUCCESS;
        } catch (JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
            return SquareManager.STATUS_FAILURE;
        }
    }

    /**
     * 外部(Web)ログインで得た認可コードでトークンを取得します
     */
    public synchronized int requestTokensByAuthorizationCode(String code, String redirectUri) {
        try {
            // Recorded with the external login type, which a later refresh in login() reuses
            // through getCurrentLoginType.
            return requestTokens(SquareNetwork.getInstance(mContext).tokenByAuthorizationCode(code, redirectUri), SquareLoginInfo.LOGIN_TYPE_EXTERNAL);
        } catch (IOException e) {
            SquareLog.e(false, e.getMessage(), e);
            return SquareManager.STATUS_NETWORK_ERROR;
        }
    }

    /**
     * IDとパスワードでアカウントを引き継ぎ、そのアカウントでログインし直します
     */
    public synchronized int takeOverAccount(String squareId, String password) {
        try {
            SquareNetwork.ResponseData response = read(SquareNetwork.getInstance(mContext).checkAccountTakeOver(squareId, password));
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                SquareErrorResponse error = SquareErrorResponse.parseJSONString(response.getContentString());
                // A body that parses as an error is reported as STATUS_DENIED; any other failure
                // counts as a network error.
                return error == null ? SquareManager.STATUS_NETWORK_ERROR : SquareManager.STATUS_DENIED;
            }
            JSONObject json = new JSONObject(response.getContentString());
            // Tokens are discarded before login(), so it authorizes with the taken-over uid rather
            // than the old account's tokens.
            mLoginInfo.discardTokens();
            mLoginInfo.setUuid(json.getString("uid"));
            mLoginInfo.setVerifyCode(json.optString("verify_cd", null));
            // login() is synchronized too; Java monitors are reentrant, so calling it while this
            // lock is held does not block.
            int status = login();
            if (status == SquareManager.STATUS_SUCCESS) {
                // Saved only on success, so after a failed take-over this method does not save the
                // new uid and verify code.
                save();
            }
            return status;
        } catch (IOException e) {
            SquareLog.e(false, e.getMessage(), e);
            return SquareManager.STATUS_NETWORK_ERROR;
        } catch (SquareException e) {
            // The exception's own status code is returned unchanged.
            return e.getCode();
        } catch (JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
            return SquareManager.STATUS_FAILURE;
        }
    }

    /**
     * 認可コードの戻り先。アプリの".party"スキームです
     */
    private String getRedirectUri() {
        return mContext.getPackageName() + ".party://auth";
    }

    public synchronized void save() {
        mLoginInfo.save();
    }

    public synchronized void logout() {
        mLoginInfo.discardTokens();
    }

    public synchronized boolean isAccessTokenValid() {
        return mLoginInfo.isAccessTokenValid();
    }

    public synchronized String getAccessToken() {
        return mLoginInfo.getAccessToken();
    }

    public synchronized String getNonce() {
        return mLoginInfo.getNonce();
    }

    public synchronized String getVerifyCode() {
        return mLoginInfo.getVerifyCode();
    }

    public synchronized void setVerifyCode(String verifyCode) {
        mLoginInfo.setVerifyCode(verifyCode);
    }
}
