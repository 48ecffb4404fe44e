/*
 * Keeps the login tokens, device uuid, nonce and verify code for one named login, both in memory
 * and in a private SharedPreferences file of the same name. load reads the file and builds an
 * instance. updateTokens and setUuid change fields only in memory, and save writes everything
 * back, encrypting tokens, uuid and nonce with SquareUtil under a fixed key. The access token
 * counts as expired once its expiry time passes, and getAccessToken and isAccessTokenValid drop it
 * from memory and storage before answering.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * 簡易ログイン情報
 */
public class SquareLoginInfo {
    /**
     * These key strings are part of the stored format, so changing one leaves values saved under
     * the old key unread.
     */
    private static final String KEY_ACCESS_TOKEN = "acceess_token";
    private static final String KEY_TOKEN_EXPIRES = "token_expires";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_NONCE = "nonce";
    private static final String KEY_VERIFY_CODE = "verify_code";
    
    public static final int LOGIN_TYPE_UID = 0;
    public static final int LOGIN_TYPE_ID_PASS = 1;
    public static final int LOGIN_TYPE_EXTERNAL = 2;
    
    private static final String ENCRYPTION_SECRET_KEY = "PLACEHOLDER_KEY_";
    private String mAccessToken;
    /**
     * Absolute expiry in milliseconds since the epoch, compared with System.currentTimeMillis(); 0
     * means there is no token.
     */
    private long mAccessTokenExpires;
    private String mRefreshToken;
    private String mUuid;
    private int mCurrentLoginType;
    private String mNonce;
    private String mVerifyCode;
    
    private Context mContext;
    private String mLoginInfoName;
    
    /**
     * A new instance starts empty with LOGIN_TYPE_UID and does not touch storage until save or a
     * discard call.
     */
    public SquareLoginInfo(Context context, String loginInfoName) {
        mAccessToken = null;
        mAccessTokenExpires = 0;
        mRefreshToken = null;
        mUuid = null;
        mCurrentLoginType = LOGIN_TYPE_UID;
        mNonce = null;
        mVerifyCode = null;
        
        mLoginInfoName = loginInfoName;
        mContext = context;
    }
    
    public String getAccessToken() {
        discardAccessTokenIfExpired();
        
        return mAccessToken;
    }
    
    public long getAccessTokenExpires() {
        return mAccessTokenExpires;
    }
    
    public String getRefreshToken() { return mRefreshToken; }
    
    public int getCurrentLoginType() { return mCurrentLoginType; }
    
    public String getUuid() { return mUuid; }
    public void setUuid(String uuid) { mUuid = uuid; }
    
    /**
     * Changes memory only, so call save to persist. The three-argument form keeps the current
     * login type.
     */
    public void updateTokens(String accessToken,
                             long accessTokenExpires,
                             String refreshToken, int currentLoginType) {
        mAccessToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
        mRefreshToken = refreshToken;
        mCurrentLoginType = currentLoginType;
    }
    
    public void updateTokens(String accessToken,
                             long accessTokenExpires,
                             String refreshToken) {
        updateTokens(accessToken, accessTokenExpires, refreshToken, mCurrentLoginType);
    }
    
    /**
     * With save true, only the two access-token keys are removed from the file, and other keys are
     * left.
     */
    private void discardAccessToken(boolean save) {
        mAccessToken = null;
        mAccessTokenExpires = 0;
        
        if (save) {
            SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.remove(KEY_ACCESS_TOKEN);
            e.remove(KEY_TOKEN_EXPIRES);
            e.commit();
        }
    }
    
    public void discardAccessTokenIfExpired() {
        // The comparison is strict: an expiry of 1000 is discarded when the clock reads 1001 but
        // kept at exactly 1000. An expiry of 0 is always in the past, so a missing token also
        // triggers the removal from storage.
        if (mAccessTokenExpires < System.currentTimeMillis()) {
            discardAccessToken(true);
        }
    }
    
    public void discardRefreshToken(boolean save) {
        mRefreshToken = null;
        
        if (save) {
            SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.remove(KEY_REFRESH_TOKEN);
            e.commit();
        }
    }
    
    /**
     * Also clears an expired token from memory and storage as a side effect.
     */
    public boolean isAccessTokenValid() {
        discardAccessTokenIfExpired();
        return mAccessToken != null;
    }
    
    public void discardTokens() {
        // No per-key removal is needed here, because clear() below wipes the whole file. mUuid,
        // mNonce and mVerifyCode stay in memory, but the nonce and verify code disappear from the
        // file.
        discardAccessToken(false);
        discardRefreshToken(false);
        mCurrentLoginType = LOGIN_TYPE_UID;
        
        // uuidだけ残す
        SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
        // This is the stored, still-encrypted uuid string, so putting it back needs no
        // re-encryption.
        String uuid = pref.getString(KEY_UUID, null);
        
        SharedPreferences.Editor e = pref.edit();
        // Within one commit, clear() takes effect before the puts, so the uuid written next
        // survives.
        e.clear();
        
        e.putString(KEY_UUID, uuid);
        e.commit();
    }
    
    public void save() {
        SharedPreferences pref = mContext.getSharedPreferences(mLoginInfoName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        
        // Null fields stay null through encrypt's null check.
        e.putString(KEY_ACCESS_TOKEN, encrypt(mAccessToken));
        e.putLong(KEY_TOKEN_EXPIRES, mAccessTokenExpires);
        e.putString(KEY_REFRESH_TOKEN, encrypt(mRefreshToken));
        e.putInt(KEY_LOGIN_TYPE, mCurrentLoginType);
        e.putString(KEY_UUID, encrypt(mUuid));
        e.putString(KEY_NONCE, encrypt(mNonce));
        // The verify code is written as plain text, which matches load reading it without decrypt.
        e.putString(KEY_VERIFY_CODE, mVerifyCode);
        
        e.commit();
    }
    
    /**
     * Missing keys yield null strings, an expiry of 0 and LOGIN_TYPE_UID, so a name that was never
     * saved gives an empty instance. An expired access token is dropped from memory and storage
     * while loading.
     */
    public static SquareLoginInfo load(Context context, String loginInfoName) {
        SharedPreferences pref = context.getSharedPreferences(loginInfoName, Context.MODE_PRIVATE);
        
        String encryptedAccessToken = pref.getString(KEY_ACCESS_TOKEN, null);
        String accessToken = decrypt(encryptedAccessToken);
        long tokenExpires = pref.getLong(KEY_TOKEN_EXPIRES, 0);
        String encryptedRefreshToken = pref.getString(KEY_REFRESH_TOKEN, null);
        String refreshToken = decrypt(encryptedRefreshToken);
        String encryptedUuid = pref.getString(KEY_UUID, null);
        String uuid = decrypt(encryptedUuid);
        int loginType = pref.getInt(KEY_LOGIN_TYPE, SquareLoginInfo.LOGIN_TYPE_UID);
        
        SquareLoginInfo loginInfo = new SquareLoginInfo(context, loginInfoName);
        loginInfo.updateTokens(accessToken, tokenExpires, refreshToken, loginType);
        loginInfo.setUuid(uuid);
        loginInfo.discardAccessTokenIfExpired();
        
        String encryptedNonce = pref.getString(KEY_NONCE, null);
        loginInfo.mNonce = decrypt(encryptedNonce);
        
        loginInfo.setVerifyCode(pref.getString(KEY_VERIFY_CODE, null));
        
        return loginInfo;
    }
    
    public String updateNonce() {
        // 32 bytes are 256 bits, which encode to ceil(256/6) = 43 base64url characters without
        // padding. The new nonce is held only in memory until save.
        byte[] bytes = SquareUtil.createRandomBytes(32);  // 256ビット
        // URL_SAFE | NO_WRAP | NO_PADDING でBase64エンコーディングした乱数（base64url format）を生成。
        mNonce = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        
        return mNonce;
    }
    
    public String getNonce() {
        // Creates a nonce on first use, so this never returns null.
        return mNonce == null ? updateNonce() : mNonce;
    }
    
    public void setVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }
    
    public String getVerifyCode() {
        return mVerifyCode;
    }

    private static String encrypt(String plainText) {
        // null maps to null, so absent fields round-trip through save and load. getBytes uses the
        // platform default charset, which new String in decrypt uses as well.
        return plainText == null ? null : SquareUtil.encrypt(plainText.getBytes(), ENCRYPTION_SECRET_KEY.getBytes());
    }
    
    private static String decrypt(String encryptedText) {
        return encryptedText == null ? null : new String(SquareUtil.decrypt(encryptedText, ENCRYPTION_SECRET_KEY.getBytes()));
    }
}
