/*
 * Builds the URLs and HTTP requests for a social game-service API and reads their responses. A
 * single shared instance, made by getInstance, takes the app version and an optional server URL
 * from the manifest, chooses the login, API and upload hosts, and reads a WebView user agent that
 * goes with every request. Each public endpoint method fills a sorted parameter map and hands it
 * to postAPI or requestAPI. Those add version fields and an access token, which may trigger a
 * login through SquareLoginManager, and turn a 401 into a SquareException. setAppId must run
 * before the endpoint methods, because they read the app id, secret and game id it stores. Callers
 * get an open HttpURLConnection back and must disconnect it, or let getContentString read and
 * disconnect it for them.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the hosts, app credentials, user agent and last login result that every request method
 * reads, so all callers share one configured instance.
 */
class SquareNetwork {

	/**
	 * The single shared instance; it is set once under the class lock in getInstance and never
	 * cleared.
	 */
	private static SquareNetwork INSTANCE = null;
	private Context mContext = null;
	/**
	 * Start value of the retry counter in the three request loops. Each loop decrements it before
	 * checking it, so with 0 the counter becomes -1 on the first 401 response and that first 401
	 * already throws.
	 */
	private static final int MAX_RETRY_COUNT = 0;
	/**
	 * Login, API and upload hosts start at the release values; the constructor and changeHost
	 * overwrite them before any request is made.
	 */
	private String mLoginHost = "https://api.service.example";
	private String mApiHost = "https://api.service.example";
	private String mUploadHost = "https://imgupload.service.example";
	private String mAppId = null;
	private String mSecretKey = null;
	private String mGameId = null;
	private String mAppVersion = null;
	/**
	 * Volatile because it is written on the main thread, inside the posted runnable, and read by
	 * whatever thread issues requests. It is null until initUserAgentString has finished.
	 */
	private volatile String mUserAgent = null;
	/**
	 * Result of the most recent login attempt made by getAccessToken; createSquareException turns
	 * it into the error code of a 401 failure.
	 */
	private int mLastLoginError = 0;
	/** Optional meta-data in the app's manifest: a server base URL that stands for every host */
	private static final String META_SERVER_URL = "jp.synotia.sdk.SERVER_URL";
	/**
	 * Value of the manifest meta-data, or null when it is absent; when set, changeHost ignores its
	 * debug flag.
	 */
	private String mServerUrl = null;

	// network api endpoints
	private static final String API_AUTHORIZE = "/api/authorize";
	private static final String API_TOKEN = "/api/token";
	private static final String API_ACCOUNT = "/api/account";
	private static final String API_ACCOUNT_REGISTER = "/api/account/regist";
	private static final String API_ACCOUNT_UPDATE_MAIL = "/api/account/update/mail";
	private static final String API_ACCOUNT_UPDATE_PASSWORD = "/api/account/update/password";
	private static final String API_ACCOUNT_RESET_PASSWORD_MAIL = "/api/account/reset/password/mail";
	private static final String API_ACCOUNT_TAKEOVER_CHECK = "/api/account/takeover/check";
	private static final String API_USERPROFILE = "/api/userprofile";
	private static final String API_USERPROFILE_SETTING = "/api/userprofile/setting";
	private static final String API_USERPROFILE_ICON_UPLOAD = "/api/userprofile/icon/upload";
	private static final String API_FRIEND_COUNT = "/api/friend/count";
	private static final String API_FRIEND_LIST = "/api/friend/list";
	private static final String API_FRIEND_LIST_APPROVAL = "/api/friend/list/approval";
	private static final String API_FRIEND_APPROVAL = "/api/friend/approval";
	private static final String API_FRIEND_APPROVAL_DIRECT = "/api/friend/approval/direct";
    private static final String API_FRIEND_DENY = "/api/friend/deny";
	private static final String API_FRIEND_SEARCH = "/api/friend/search";
	private static final String API_FRIEND_REQUEST = "/api/friend/request";
	private static final String API_FRIEND_SETTING = "/api/friend/setting";
	private static final String API_FRIEND_LIST_HIROBA = "/api/friend/list/hiroba";
	private static final String API_FRIEND_LIST_GROUP = "/api/friend/list/group";
	private static final String API_GROUP_LIST = "/api/group/list";
	private static final String API_GROUP_REGISTER = "/api/group/regist";
	private static final String API_GROUP_UPDATE = "/api/group/update";
	private static final String API_GROUP_DELETE = "/api/group/delete";
	private static final String API_HIROBA_LIST = "/api/hiroba/list";
	private static final String API_HIROBA_FILTER_LIST = "/api/hiroba/filter/list";
	private static final String API_HIROBA_REGISTER = "/api/hiroba/regist";
	private static final String API_HIROBA_INVITE = "/api/hiroba/invite";
	private static final String API_HIROBA_REQUEST = "/api/hiroba/request";
	private static final String API_HIROBA_APPROVAL = "/api/hiroba/approval";
	private static final String API_HIROBA_APPROVAL_LIST = "/api/hiroba/approval/list";
	private static final String API_HIROBA_DELETE = "/api/hiroba/delete";
	private static final String API_GAME = "/api/game";
	private static final String API_GAME_INVITE = "/api/game/invite";
	private static final String API_GAME_IMAGE_INFO = "/api/game/imageinfo";
	private static final String API_TIMELINE_LIST = "/api/timeline/list";
	private static final String API_NOTICE_COUNT = "/api/notice/count";
	private static final String API_NOTICE_LIST = "/api/notice/list";
	private static final String API_NOTICE = "/api/notice";
	private static final String API_NOTICE_READ = "/api/notice/read";
	private static final String API_HIROBA = "/api/hiroba";
	private static final String API_HIROBA_PLAYERLIST = "/api/hiroba/playerlist";
	private static final String API_HIROBA_LAST_TIME = "/api/hiroba/lasttime";
	private static final String API_HIROBA_QUICK_JOIN = "/api/hiroba/quick/join";
	private static final String API_HIROBA_QUICK_PLAYERLIST = "/api/hiroba/quick/playerlist";
	private static final String API_HIROBA_LIST_COUNT = "/api/hiroba/list/count";
	private static final String API_INVITE_INFO = "/api/invite/info";
	private static final String API_INVITE_QRCODE = "/api/invite/qrcode";
	private static final String API_TEL_REGISTER = "/api/tel/regist";
	private static final String API_TEL_ACTIVATE = "/api/tel/activate";
	private static final String API_TEL_FRIEND_AUTOREGISTER = "/api/tel/friend/autoregist";
	private static final String API_TEL_DELETE = "/api/tel/delete";
	private static final String API_MYROOM = "/api/myroom";
	private static final String API_MYROOM_COMMENT_UPDATE = "/api/myroom/comment/update";
	private static final String API_MYROOM_SETTING_PLAYGAME = "/api/myroom/setting/playgame";
	private static final String API_MYROOM_SETTING_PLAYGAME_UPDATE = "/api/myroom/setting/playgame/update";
	private static final String API_MYROOM_REPORT_MAIL = "/api/myroom/report/mail";
	private static final String API_TUTORIAL_GUIDE = "/api/tutorial/guide";
	private static final String API_TUTORIAL_GUIDE_UPDATE = "/api/tutorial/guide/update";
	private static final String API_TUTORIAL_PROGRESS = "/api/tutorial/progress";
	private static final String API_POPUP = "/api/popup";
	private static final String API_POPUP_LIST = "/api/popup/list";
	private static final String API_POPUP_USERSTATUS = "/api/popup/userstatus";
	private static final String API_TERMS_USERSTATUS = "/api/policies/terms/userstatus";
	private static final String API_TERMS_AGREE = "/api/policies/terms/agree";
	private static final String API_USERSETTING = "/api/usersetting";
	private static final String API_USERGAME_SETTING = "/api/usergame/setting";
	private static final String API_ACCOUNT_CHECKDEVICE = "/api/account/checkdevice";

	private static final String API_ACCOUNT_UID = "/api/account/uid";

	private static final String PATH_WEB_AUTHORIZE = "/web/authorize";
	private static final String PATH_WEB_ACCOUNT_REGISTER = "/web/account/regist";

	private static final String PATH_WEB_ACCOUNT_PASSWORD_RESET = "/web/account/password/reset";
	private static final String PATH_WEB_ACCOUNT_PASSWORD_UPDATE = "/web/account/password/update";
	private static final String PATH_WEB_ACCOUNT_EMAIL_UPDATE = "/web/account/email/update";
	private static final String PATH_HELP = "/api/pages/help";
	private static final String PATH_SUPPORT = "/api/pages/support";

	private static final String PATH_PRIVACE_POLICY = "/api/policies/privacy";
	private static final String PATH_TERMS = "/api/policies/terms";

	private static final String KEY_ACTIVATE_CODE = "activate_cd";
	private static final String KEY_VERIFY_CODE = "verify_cd";

	/**
	 * Parameter names sent to the server; requests carry them as query or form keys, and a TreeMap
	 * orders them alphabetically.
	 */
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_CLIENT_ID = "client_id";
	private static final String KEY_CLIENT_SECRET = "client_secret";
	private static final String KEY_CODE = "code";
	private static final String KEY_GRANT_TYPE = "grant_type";
	private static final String KEY_REDIRECT_URI = "redirect_uri";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_RESPONSE_TYPE = "response_type";
    private static final String KEY_SCOPE = "scope";
	private static final String KEY_TYPE = "type";
	private static final String KEY_NONCE = "nonce";
	/**
	 * Carries the fixed version string that postAPI, requestAPI, checkDevice and the password
	 * authorize add to every request.
	 */
	private static final String KEY_VERSION = "ver";
	private static final String KEY_APP_VERSION = "app_ver";
	private static final String KEY_COUNTRY_NUMBER = "country_number";

	private static final String KEY_UID = "uid";
	private static final String KEY_NOAH_ID = "noah_id";
	private static final String KEY_GID = "gid";
	private static final String KEY_LANGUAGE = "lang";
	private static final String KEY_MAIL_ADDRESS = "mail_address";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_STATUS = "status";
	private static final String KEY_HIROBA_NAME = "hiroba_name";
	private static final String KEY_GAME_ID = "game_id";
	private static final String KEY_RULE_ID = "rule_id";
	private static final String KEY_GPS_SEARCH = "gps_search";
	private static final String KEY_USER_ID_SEARCH = "user_id_search";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_ICON_FILE = "icon_file";
	private static final String KEY_NICKNAME = "nickname";
	private static final String KEY_IV = "iv";
	private static final String KEY_FEATURE_ID = "feature_id";
	private static final String KEY_MAIL_ADDRESS_CONFIRM = "mail_address_confirm";
	private static final String KEY_PASSWORD_CONFIRM = "password_confirm";
	private static final String KEY_PRIVACY_AGREE = "privacy_agree";
	private static final String KEY_PHONE_NUMBER = "phone_number";
	private static final String KEY_ADDRESS_DATA = "address_data";

	private static final String KEY_OLD_PASSWORD = "old_password";
	private static final String KEY_NEW_PASSWORD = "new_password";
	private static final String KEY_NEW_PASSWORD_CONFIRM = "new_password_confirm";

	private static final String KEY_ICON = "icon";
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_COMMENT = "comment";
	private static final String KEY_PLAY_GAME_LIST = "play_game_list";
	private static final String KEY_PAGE = "page";
	private static final String KEY_REPORT_CONTENT = "report_content";
	private static final String KEY_SUSPECT_SQUARE_ID = "suspect_square_id";

	private static final String KEY_PUBLISH_TARGET = "publish_target";
	private static final String KEY_BBS_FLAG = "bbs_flg";
	private static final String KEY_MAX_PLAYER_COUNT = "max_player_count";
	private static final String KEY_MIN_PLAYER_COUNT = "min_player_count";
	private static final String KEY_TIMELIMIT = "timelimit";
	private static final String KEY_ADMIN_APPROVAL = "admin_approval";
	private static final String KEY_PLAYER_LIST = "player_list";
	private static final String KEY_SQUARE_ID = "square_id";
	private static final String KEY_GUID = "guid";
	private static final String KEY_GAME_USER_NAME = "game_user_name";
	private static final String KEY_HIROBA_ID = "hiroba_id";
	private static final String KEY_GROUP_NAME = "group_name";
	private static final String KEY_GROUP_ID = "group_id";
	private static final String KEY_GROUP_ICON = "group_icon";
	private static final String KEY_SQUARE_ID_LIST = "square_id_list";
	private static final String KEY_GROUP_LIST = "group_list";
	private static final String KEY_USER_LIST = "user_list";
	private static final String KEY_START_ID = "start_id";
	private static final String KEY_NOTICE_ID = "notice_id";
	private static final String KEY_LIMIT = "limit";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_BASE_DATE = "base_date";
	private static final String KEY_TARGET = "target";
	private static final String KEY_INVITE_MEANS = "invite_means";
	private static final String KEY_POPUP_ID = "popup_id";
	private static final String KEY_NOT_DISP_TODAY = "not_disp_today";
	private static final String KEY_DISP_TIMING = "disp_timing";
	private static final String KEY_AGREEMENT = "agreement";

	// for device check request
	private static final String KEY_DEVICE = "device";
	private static final String KEY_TIMEZONE = "timezone";
	private static final String KEY_OS_VERSION = "os_ver";

	// user settings
	private static final String KEY_NOTICE_SELF_ACTIVITY = "notice_self_activity";
	private static final String KEY_DISP_GAME_PLAY = "disp_game_play_activity";
	private static final String KEY_DISP_HIROBA_CREATE = "disp_hiroba_create_activity";
	private static final String KEY_DISP_HIROBA_JOIN = "disp_hiroba_join_activity";
	private static final String KEY_DISP_MEDAL_GET = "disp_medal_get_activity";
	private static final String KEY_INCLUDE_HIDE = "include_hide";
	private static final String KEY_DISP_GUIDE_HIROBA = "disp_guide_hiroba";
	private static final String KEY_DISP_GUIDE_HIROBA_LIST = "disp_guide_hiroba_list";
	private static final String KEY_DISP_GUIDE_FRIEND = "disp_guide_friend";
	private static final String KEY_DISP_GUIDE_QUICK = "disp_guide_quick";
	private static final String KEY_DISP_GUIDE_PHONEBOOK = "disp_guide_phonebook";
	private static final String KEY_END_TUTORIAL = "end_tutorial";

	/**
	 * Header name and value prefix used only by createTokenHeader for multipart uploads; the other
	 * requests send the token as a parameter instead.
	 */
	private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	private static final String HTTP_HEADER_BEARER = "Bearer ";

	/**
	 * Values of grant_type that tell the two token requests apart: exchanging an authorization
	 * code or renewing with a refresh token.
	 */
	private static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
	private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";




	/**
	 * Creates the instance on the first call, under the class lock, and returns the shared one on
	 * every later call. Only the thread that created it reads the user agent, and it does so after
	 * leaving the lock. A caller that arrives meanwhile can therefore get the instance while
	 * getUserAgent still returns null.
	 */
	public static SquareNetwork getInstance(Context context) {
		SquareNetwork created = null;
		// Only creation is guarded here; the constructor is quick, while initUserAgentString may
		// block until the main thread has run.
		synchronized (SquareNetwork.class) {
			if (INSTANCE == null) {
				INSTANCE = created = new SquareNetwork(context);
			}
		}
		if (created != null) {
			// Off the main thread this waits for the main thread, so the class lock is not held
			created.initUserAgentString();
		}
		return INSTANCE;
	}

	/**
	 * Reads the app version and manifest meta-data, then calls changeHost(false), so a manifest
	 * server URL wins over the built-in release hosts.
	 */
	private SquareNetwork(Context context) {
		mContext = context;

		try {
			// initialize version info
			String packageName = context.getPackageName();
			// GET_META_DATA is needed to fill applicationInfo.metaData; without it the server URL
			// would not be found.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			mAppVersion = packageInfo.versionName;
			Bundle metaData = packageInfo.applicationInfo.metaData;
			// Apps without any meta-data block give a null bundle, so the null check comes before
			// the lookup.
			mServerUrl = metaData == null ? null : metaData.getString(META_SERVER_URL);
			changeHost(false);
		} catch (NameNotFoundException e) {
			// If the package lookup fails, the version becomes "0", changeHost is skipped and the
			// hosts keep their release values from the field initializers.
			SquareLog.e(false, e.getMessage(), e);
			mAppVersion = "0";
		}
	}

	/**
	 * Creates a throwaway WebView only to read its default user agent string. WebView must be
	 * built on the main thread, which initUserAgentString arranges.
	 */
	private void updateUserAgentString() {
		WebView webview = new WebView(mContext);
		WebSettings settings = webview.getSettings();
		mUserAgent = settings.getUserAgentString();
	}

	/**
	 * Reads the user agent right away when already on the main thread. Otherwise it posts the work
	 * to the main looper and blocks until that runnable counts down the latch, so mUserAgent is
	 * set when this returns.
	 */
	private void initUserAgentString() {
		Thread currentThread = Thread.currentThread();
		Thread mainThread = mContext.getMainLooper().getThread();
		// Compares the thread objects directly; calling await on the main thread itself would
		// block the looper that has to run the runnable.
		if (currentThread.equals(mainThread) ) {
			updateUserAgentString();
		} else {
			// WebView must be created on the main thread; wait until it is done there
			final CountDownLatch latch = new CountDownLatch(1);
			Handler handler = new Handler(mContext.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					updateUserAgentString();
					latch.countDown();
				}
			};
			handler.post(runnable);
			try {
				// Blocks the calling thread until the main thread has run the runnable; the latch
				// count is 1, so one countDown releases it.
				latch.await();
			} catch (InterruptedException e) {
				// If the wait is interrupted, the user agent is built on the calling thread
				// instead of waiting any longer.
				updateUserAgentString();
			}
		}
	}

	/**
	 * Sets the three hosts. A manifest server URL is used for all three whatever the flag.
	 * Otherwise the flag chooses between the sandbox hosts, all three the same, and the release
	 * hosts, where uploads go to a separate image host.
	 */
	public void changeHost(boolean isDebugMode) {
		if (mServerUrl != null) {
			// One base URL serves login, API and upload alike, so every endpoint path is appended
			// to it.
			mApiHost = mLoginHost = mUploadHost = mServerUrl;
		} else if (isDebugMode) {
			mApiHost = "https://sb1-api.service.example/app_sb.php";
			mLoginHost = "https://sb1-api.service.example/app_sb.php";
			mUploadHost = "https://sb1-api.service.example/app_sb.php";
		} else {
			mApiHost = "https://api.service.example";
			mLoginHost = "https://api.service.example";
			mUploadHost = "https://imgupload.service.example";
		}
	}

	/**
	 * Must run before any endpoint method. Those methods put mGameId, mAppId or mSecretKey into
	 * their parameter maps, and URL building encodes each value.
	 */
	public void setAppId(String appId, String secretKey, String gameId) {
		this.mAppId = appId;
		this.mSecretKey = secretKey;
		this.mGameId = gameId;
	}

	public String getAppId() {
		return this.mAppId;
	}

	public String getSecretKey() {
		return this.mSecretKey;
	}

	public String getGameId() {
		return this.mGameId;
	}

	public String getUserAgent() {
		return this.mUserAgent;
	}

	/**
	 * These three URLs are plain concatenations of the API host and a path, with no parameters or
	 * token.
	 */
	public String getPrivacyPolicyURL() {
		return mApiHost + PATH_PRIVACE_POLICY;
	}

	public String getTermsURL() {
		return mApiHost + PATH_TERMS;
	}

	public String getHelpUrl() {
		return mApiHost + PATH_HELP;
	}

	/**
	 * Reads the stored token straight from the login manager rather than through getAccessToken,
	 * so building this URL never starts a login. With no token, the URL has no query at all.
	 */
	public String getSupportUrl() {
		SquareLoginManager loginManager = SquareLoginManager.getInstance(mContext);
		String accessToken = loginManager.getAccessToken();
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (accessToken != null && !accessToken.isEmpty()) {
			params.put(KEY_ACCESS_TOKEN, accessToken);
		}

		return createUrl(mApiHost, PATH_SUPPORT, params);
	}

	/**
	 * Returns null when no token can be had, even after getAccessToken tries to log in. Otherwise
	 * it builds the authorize page URL. For example, token "t1", isSwitch true and nonce "n9" give
	 * host/web/authorize?access_token=t1&nonce=n9&type=switch, keys in alphabetical order.
	 */
	public String createLoginUrl(boolean isSwitch, String nonce) {
		String accessToken = getAccessToken();
		String loginUrl = null;
		if (accessToken != null && !accessToken.isEmpty()) {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put(KEY_ACCESS_TOKEN, accessToken);

			if ( isSwitch) {
				params.put(KEY_TYPE,"switch");
			}
			if (nonce != null) {
				params.put(KEY_NONCE, nonce);
			}
			loginUrl = createUrl(mLoginHost, PATH_WEB_AUTHORIZE, params);
		}
		return loginUrl;
	}

	/**
	 * Like createLoginUrl, it returns null when getAccessToken yields no token; otherwise it
	 * returns the register page URL with only the token as a query parameter.
	 */
	public String createRegisterAccountUrl() {
		String accessToken = getAccessToken();
		String registerUrl = null;
		if (accessToken != null && !accessToken.isEmpty()) {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put(KEY_ACCESS_TOKEN, accessToken);

			registerUrl = createUrl(mLoginHost, PATH_WEB_ACCOUNT_REGISTER, params);
		}
		return registerUrl;
	}

	/**
	 * The three account web pages share createAccountUrl and differ only in path; they carry the
	 * game id and language, not a token.
	 */
	public String getPasswordResetUrl() {
		return createAccountUrl(PATH_WEB_ACCOUNT_PASSWORD_RESET);
	}

	public String getPasswordUpdateUrl() {
		return createAccountUrl(PATH_WEB_ACCOUNT_PASSWORD_UPDATE);
	}

	public String getEmailUpdateUrl() {
		return createAccountUrl(PATH_WEB_ACCOUNT_EMAIL_UPDATE);
	}

	/**
	 * Appends each parameter in the map's iteration order. The first one gets '?' and the rest get
	 * '&', so an empty map gives just host plus path. The result is null only if UTF-8 is
	 * unsupported, which the platform does not allow.
	 */
	private String createUrl(String host, String api, Map<String, String> params) {
		StringBuilder url = new StringBuilder(host).append(api);
		try {
			char paramSeparator = '?';
			Set<Entry<String, String>> entrySet = params.entrySet();
			// With a TreeMap the keys come out sorted, so the same parameters always produce the
			// same URL.
			for (Entry<String, String> entry : entrySet) {
				appendParam(url, entry.getKey(), entry.getValue(), paramSeparator);
				paramSeparator = '&';
			}
		} catch (UnsupportedEncodingException e) {
			SquareLog.e(false, e.getMessage(), e);
			return null;
		}

		return url.toString();
	}

	/**
	 * Adds the game id and the default locale's language code, for example gid=G1&lang=ja on a
	 * Japanese device. The language falls back to the empty string when the locale gives null.
	 */
	private String createAccountUrl(String api) {
		TreeMap<String, String> params = new TreeMap<String, String>();

		String language = Locale.getDefault().getLanguage();
		if (language == null) language = "";

		// mGameId has to be set by setAppId first; URLEncoder.encode throws on a null value.
		params.put(KEY_GID,mGameId);
		params.put(KEY_LANGUAGE,language);

		return createUrl(mLoginHost, api, params);
	}

	/**
	 * Writes the separator, then "key=value" with both parts form-encoded in UTF-8, so a space
	 * becomes '+' and '&' becomes %26. A null builder is replaced with a new one, and the builder
	 * that was written to is returned.
	 */
	private StringBuilder appendParam(StringBuilder param, String key, String value, char paramSeparator) throws UnsupportedEncodingException {
		if (param == null) {
			param = new StringBuilder();
		}
		param.append(paramSeparator);
		param.append(URLEncoder.encode(key, "UTF-8"));
		param.append("=");
		param.append(URLEncoder.encode(value, "UTF-8"));
		return param;
	}

	/**
	 * Device-based authorization: a GET to the login host with the uid, client id, response type
	 * "code", scope "all" and redirect URI. The ad identifier from AdBridge is added only when it
	 * is non-null and non-empty.
	 */
	public HttpURLConnection authorize(String uid, String redirectUri) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		String noahId = AdBridge.getNoahId();
		params.put(KEY_UID, uid);
		if (noahId != null && !noahId.isEmpty()) {
			params.put(KEY_NOAH_ID, noahId);
		}
		params.put(KEY_CLIENT_ID, mAppId);
		params.put(KEY_RESPONSE_TYPE, "code");
		params.put(KEY_SCOPE, "all");
		params.put(KEY_REDIRECT_URI, redirectUri);

		return SquareHttp.get(mUserAgent, mLoginHost + API_AUTHORIZE, params, false);
	}

	/**
	 * Mail and password authorization. It makes a fresh 16-byte IV for each call, encrypts the
	 * password with it and sends the IV Base64-encoded with NO_WRAP beside the ciphertext, so the
	 * value holds no line breaks. It posts straight to SquareHttp, so no access token is added and
	 * no login is started.
	 */
	public HttpURLConnection authorize(String mailAddress, String password, String redirectUri) throws IOException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		byte[] iv = SquareUtil.createRandomBytes(16);
		String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPass = encryptPassword(password, iv);

		params.put(KEY_VERSION, "1.6.0");
		params.put(KEY_APP_VERSION, this.mAppVersion);
		params.put(KEY_MAIL_ADDRESS, mailAddress);
		params.put(KEY_PASSWORD, encPass);
		params.put(KEY_CLIENT_ID, mAppId);
		params.put(KEY_RESPONSE_TYPE, "code");
		params.put(KEY_SCOPE, "all");
		params.put(KEY_REDIRECT_URI, redirectUri);
		params.put(KEY_IV, ivStr);

		return SquareHttp.post(mUserAgent, mLoginHost + API_AUTHORIZE, params, false);
	}

	/**
	 * Exchanges an authorization code for tokens by sending the client secret stored by setAppId.
	 * It goes through SquareHttp directly, skipping the token and version fields that postAPI
	 * adds.
	 */
	public HttpURLConnection tokenByAuthorizationCode(String authorizationCode, String redirectUri) throws IOException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GRANT_TYPE,GRANT_TYPE_AUTHORIZATION_CODE);
		params.put(KEY_CODE,authorizationCode);
		params.put(KEY_CLIENT_ID,mAppId);
		params.put(KEY_CLIENT_SECRET,mSecretKey);
		params.put(KEY_REDIRECT_URI,redirectUri);

		return SquareHttp.post(mUserAgent, mLoginHost + API_TOKEN, params);
	}

	/**
	 * Renews tokens with a refresh token. Like the code exchange, it bypasses postAPI, so it
	 * cannot recurse into getAccessToken's login.
	 */
	public HttpURLConnection tokenByRefreshToken(String refreshToken) throws IOException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GRANT_TYPE,GRANT_TYPE_REFRESH_TOKEN);
		params.put(KEY_CLIENT_ID,mAppId);
		params.put(KEY_REFRESH_TOKEN,refreshToken);

		return SquareHttp.post(mUserAgent, mLoginHost + API_TOKEN, params);
	}

	/**
	 * Optional paging: limit is sent only for a positive count and start_id only when non-null.
	 * For example, (20, null) sends game_id and limit=20 plus the fields requestAPI adds.
	 */
	public HttpURLConnection timelineList(int maxEntries, String startId) throws IOException, SquareException {

		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		if (maxEntries > 0) {
			params.put(KEY_LIMIT, Integer.toString(maxEntries));
		}
		if (startId != null) {
			params.put(KEY_START_ID, startId);
		}

		return requestAPI(API_TIMELINE_LIST, params);
	}

	/**
	 * Sends no parameters of its own; requestAPI still adds the version fields and the access
	 * token.
	 */
	public HttpURLConnection noticeCount() throws IOException, SquareException {

		Map<String, String> params = new TreeMap<String, String>();

		return requestAPI(API_NOTICE_COUNT, params);
	}

	/**
	 * Same paging rules as timelineList but without the game id.
	 */
	public HttpURLConnection noticeList(int maxEntries, String startId) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		if (maxEntries > 0) {
			params.put(KEY_LIMIT, Integer.toString(maxEntries));
		}
		if (startId != null) {
			params.put(KEY_START_ID, startId);
		}

		return requestAPI(API_NOTICE_LIST, params);
	}

	public HttpURLConnection notice(String noticeId) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_NOTICE_ID, noticeId);

		return requestAPI(API_NOTICE, params);
	}

	public HttpURLConnection noticeRead(String noticeId) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_NOTICE_ID, noticeId);

		return requestAPI(API_NOTICE_READ, params);
	}

	/**
	 * include_hide is always sent as the given integer. limit and offset are sent only when
	 * positive, so an offset of 0 is left out, and base_date only for a non-null date.
	 */
	public HttpURLConnection friendList(int includeHide, int maxEntries, int offset, Date baseDate) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_INCLUDE_HIDE, Integer.toString(includeHide));
		if (maxEntries > 0) {
			params.put(KEY_LIMIT, Integer.toString(maxEntries));
		}
		if (offset > 0) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}

		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}

		return requestAPI(API_FRIEND_LIST, params);
	}

	public HttpURLConnection approvalList(int maxEntries, int offset, Date baseDate) throws IOException, SquareException {

		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		if (maxEntries > 0) {
			params.put(KEY_LIMIT, Integer.toString(maxEntries));
		}
		if (offset > 0) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}

		return requestAPI(API_FRIEND_LIST_APPROVAL, params);
	}

	/**
	 * The plaza id is always sent, even when null; paging follows the same positive-only rules as
	 * friendList.
	 */
	public HttpURLConnection friendListForPlaza(String plazaId, int maxEntries, int offset, Date baseDate) throws IOException, SquareException {

		Map<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);

		if (maxEntries > 0) {
			params.put(KEY_LIMIT, Integer.toString(maxEntries));
		}
		if (offset > 0) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}

		return requestAPI(API_FRIEND_LIST_HIROBA, params);
	}

	/**
	 * Unlike the plaza variant, the group id is left out when it is null or empty.
	 */
	public HttpURLConnection friendListForGroup(String groupId, int maxEntries, int offset, Date baseDate) throws IOException, SquareException {

		Map<String, String> params = new TreeMap<String, String>();
		if (groupId != null && !groupId.isEmpty()) {
			params.put(KEY_GROUP_ID, groupId);
		}
		if (maxEntries > 0) {
			params.put(KEY_LIMIT, Integer.toString(maxEntries));
		}
		if (offset > 0) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}

		return requestAPI(API_FRIEND_LIST_GROUP, params);
	}

	/**
	 * A null squareId leaves the parameter out.
	 */
	public HttpURLConnection friendCount(String squareId) throws IOException, SquareException {
		Map<String, String> params = new TreeMap<String, String>();
		if (squareId != null) {
			params.put(KEY_SQUARE_ID, squareId);
		}

		return requestAPI(API_FRIEND_COUNT, params);
	}

	public HttpURLConnection userProfile() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_USERPROFILE, params);
	}

	/**
	 * The verification code goes next to the user id; the request is a GET through requestAPI.
	 */
	public HttpURLConnection addFriendDirectly(String userId, String verifyCode) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_USER_ID, userId);
		params.put(KEY_VERIFY_CODE, verifyCode);
		return requestAPI(API_FRIEND_APPROVAL_DIRECT, params);
	}

	public HttpURLConnection getUserSetting() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_USERSETTING, params);
	}

	/**
	 * Posts the game user id for the current game; the display name is added only when non-null.
	 */
	public HttpURLConnection setUserGameSetting(String guid, String gameUserName) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_GUID, guid);
		if (gameUserName != null) {
			params.put(KEY_GAME_USER_NAME, gameUserName);
		}
		return postAPI(API_USERGAME_SETTING, params);
	}

	public HttpURLConnection getAccount() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_ACCOUNT, params);
	}

	/**
	 * Both password fields are encrypted with the same fresh IV, and that one IV is sent once. It
	 * posts to the login host instead of the API host, while still sending the access token
	 * through postAPI.
	 */
	public HttpURLConnection register(String mailAddress, String mailAddressConfirm, String password, String passwordConfirm, boolean privacyAgree)
			throws IOException, SquareException
	{
		TreeMap<String, String> params = new TreeMap<String, String>();
		byte[] iv = SquareUtil.createRandomBytes(16);
		String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPassword = encryptPassword(password, iv);
		String encPasswordConfirm = encryptPassword(passwordConfirm, iv);

		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_MAIL_ADDRESS, mailAddress);
		params.put(KEY_MAIL_ADDRESS_CONFIRM, mailAddressConfirm);
		params.put(KEY_PASSWORD, encPassword);
		params.put(KEY_PASSWORD_CONFIRM, encPasswordConfirm);
		params.put(KEY_PRIVACY_AGREE, privacyAgree ? "1" : "0");
		params.put(KEY_IV, ivStr);

		return postAPI(API_ACCOUNT_REGISTER, params, mLoginHost);
	}

	/**
	 * Only the password is encrypted; both mail fields are sent as given. The request goes to the
	 * login host.
	 */
	public HttpURLConnection updateMail(String mailAddress, String mailAddressConfirm, String password)
			throws IOException, SquareException
	{
		TreeMap<String, String> params = new TreeMap<String, String>();
		byte[] iv = SquareUtil.createRandomBytes(16);
		String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPassword = encryptPassword(password, iv);

		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_MAIL_ADDRESS, mailAddress);
		params.put(KEY_MAIL_ADDRESS_CONFIRM, mailAddressConfirm);
		params.put(KEY_PASSWORD, encPassword);
		params.put(KEY_IV, ivStr);

		return postAPI(API_ACCOUNT_UPDATE_MAIL, params, mLoginHost);
	}

	/**
	 * All three password values share one fresh IV, which is sent once as iv.
	 */
	public HttpURLConnection updatePassword(String oldPassword, String newPassword, String newPasswordConfirm)
			throws IOException, SquareException
	{
		TreeMap<String, String> params = new TreeMap<String, String>();
		byte[] iv = SquareUtil.createRandomBytes(16);
		String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encNewPassword = encryptPassword(newPassword, iv);
		String encNewPasswordConfirm = encryptPassword(newPasswordConfirm, iv);
		String encOldPassword = encryptPassword(oldPassword, iv);

		params.put(KEY_OLD_PASSWORD, encOldPassword);
		params.put(KEY_NEW_PASSWORD, encNewPassword);
		params.put(KEY_NEW_PASSWORD_CONFIRM, encNewPasswordConfirm);
		params.put(KEY_IV, ivStr);

		return postAPI(API_ACCOUNT_UPDATE_PASSWORD, params, mLoginHost);
	}

	public HttpURLConnection sendPasswordResetMail(String mailAddress) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_MAIL_ADDRESS, mailAddress);

		return postAPI(API_ACCOUNT_RESET_PASSWORD_MAIL, params, mLoginHost);
	}

	/**
	 * The password here is sent as given, with no IV, unlike the other account calls.
	 */
	public HttpURLConnection checkAccountTakeOver(String squareId, String password) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID, squareId);
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_PASSWORD, password);

		return postAPI(API_ACCOUNT_TAKEOVER_CHECK, params, mLoginHost);
	}

	/**
	 * Sends both the nickname and every privacy and activity flag.
	 */
	public HttpURLConnection setUserSetting(SquareUserSetting squareUserSetting) throws IOException, SquareException {
		return setUserSetting(squareUserSetting, true, true);
	}

	/**
	 * The flags let a caller update only the nickname or only the settings. Each boolean becomes
	 * "1" or "0". If both flags are false, only the version and token fields are posted.
	 */
	public HttpURLConnection setUserSetting(SquareUserSetting squareUserSetting, boolean sendName, boolean sendSetting)
			throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (sendName) {
			params.put(KEY_NICKNAME, squareUserSetting.getName());
		}
		if (sendSetting) {
			params.put(KEY_USER_ID_SEARCH, squareUserSetting.isArrowSerachById() ? "1" : "0");
			params.put(KEY_GPS_SEARCH, squareUserSetting.isArrowSerachByLocation() ? "1" : "0");
			params.put(KEY_NOTICE_SELF_ACTIVITY, squareUserSetting.isNoticeActivity() ? "1" : "0");
			params.put(KEY_DISP_GAME_PLAY, squareUserSetting.isShowGameActivity() ? "1" : "0");
			params.put(KEY_DISP_HIROBA_CREATE, squareUserSetting.isShowPlazaCreateActivity() ? "1" : "0");
			params.put(KEY_DISP_HIROBA_JOIN, squareUserSetting.isShowJoinToPlazaActivity() ? "1" : "0");
			params.put(KEY_DISP_MEDAL_GET, squareUserSetting.isShowGettingMedalActivity() ? "1" : "0");
		}

		return postAPI(API_USERPROFILE_SETTING, params);
	}

	/**
	 * Sends the image as a multipart upload to the upload host under the icon_file field, with no
	 * other parameters of its own.
	 */
	public HttpURLConnection uploadUserIcon(String fileName, byte[] imageData, String contentType) throws IOException, SquareException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_USERPROFILE_ICON_UPLOAD, KEY_ICON_FILE, fileName, imageData, contentType, params);
	}

	public HttpURLConnection friendApproval(String friendId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID, friendId);
		return requestAPI(API_FRIEND_APPROVAL, params);
	}

	public HttpURLConnection friendDeny(String friendId) throws IOException, SquareException{
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID, friendId);
		return requestAPI(API_FRIEND_DENY, params);
	}
	/**
	 * Searches by user id, while approval, deny and request address the other user by square id.
	 */
	public HttpURLConnection friendSearch(String friendId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_USER_ID, friendId);
		return requestAPI(API_FRIEND_SEARCH, params);
	}

	public HttpURLConnection friendRequest(String friendId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID, friendId);
		return requestAPI(API_FRIEND_REQUEST, params);
	}

	/**
	 * Joins the ids with commas into one square_id_list value, and sets the given status on all of
	 * them in a single request.
	 */
	public HttpURLConnection friendSetting(List<String> friendIds, String status) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID_LIST, SquareUtil.createStringWithSepareterStringFromArray(friendIds, ","));
		params.put(KEY_STATUS, status);
		return requestAPI(API_FRIEND_SETTING, params);
	}

	public HttpURLConnection groupList() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_GROUP_LIST, params);
	}

	/**
	 * Registers a group without an icon; the null file name makes requestAPI skip the file part.
	 */
	public HttpURLConnection registerGroup(String groupName, List<String> userIds) throws IOException, SquareException {
		return registerGroup(groupName, null, null, null, userIds);
	}

	/**
	 * User ids are joined with commas and left out when the list is null or empty. The request
	 * always goes through the multipart upload path, with or without an icon.
	 */
	public HttpURLConnection registerGroup(String groupName,
										   String fileName,
										   byte[] imageData,
										   String contentType,
										   List<String> userIds) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GROUP_NAME, groupName);
		if (userIds != null && userIds.size() > 0) {
			params.put(KEY_USER_LIST, SquareUtil.createStringWithSepareterStringFromArray(userIds, ","));
		}

		return requestAPI(API_GROUP_REGISTER, KEY_GROUP_ICON, fileName, imageData, contentType, params);
	}

	/**
	 * Unlike registerGroup, user_list is always sent, so the id list should not be null. An icon
	 * part is added only when fileName is non-null.
	 */
	public HttpURLConnection updateGroup(String groupId,
										 String groupName,
										 String fileName,
										 byte[] imageData,
										 String contentType,
										 List<String> userIds) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GROUP_ID, groupId);
		params.put(KEY_GROUP_NAME, groupName);
		params.put(KEY_USER_LIST, SquareUtil.createStringWithSepareterStringFromArray(userIds, ","));

		return requestAPI(API_GROUP_UPDATE, KEY_GROUP_ICON, fileName, imageData, contentType, params);
	}

	public HttpURLConnection deleteGroup(String groupId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GROUP_ID, groupId);

		return requestAPI(API_GROUP_DELETE, params);
	}

	/**
	 * target is "all" or "me", and status is sent only for "me". Offset is sent when it is zero or
	 * more, so 0 is sent here, while the friend lists leave it out. A negative offset leaves it
	 * out.
	 */
	public HttpURLConnection hirobaList(boolean allTarget, String status, int maxEntries, int offset, Date baseDate) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID,mGameId);
		String target;
		if (allTarget) {
			target = "all";
		} else {
			target = "me";
			params.put(KEY_STATUS, status);
		}
		params.put(KEY_TARGET, target);

		if (maxEntries > 0) {
			params.put(KEY_LIMIT, Integer.toString(maxEntries));
		}
		if (offset >= 0) {
			params.put(KEY_OFFSET, Integer.toString(offset));
		}
		if (baseDate != null) {
			params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		}

		return requestAPI(API_HIROBA_LIST, params);
	}

	/**
	 * base_date is always sent, together with target "me"; the caller must pass a date.
	 */
	public HttpURLConnection hirobaListCount(Date baseDate) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_TARGET, "me");
		params.put(KEY_BASE_DATE, SquareUtil.dateToStringForServer(baseDate));
		return requestAPI(API_HIROBA_LIST_COUNT, params);
	}

	public HttpURLConnection hirobaDetail(String hirobaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, hirobaId);
		return requestAPI(API_HIROBA, params);
	}

	public HttpURLConnection hirobaFilterList() throws IOException, SquareException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID,mGameId);
		return requestAPI(API_HIROBA_FILTER_LIST, params);
	}

	/**
	 * A plaza counts as open only when its target equals PUBLISH_TARGET_EVERYONE. It then posts
	 * publish_target "all" and leaves out the max player count, the admin approval flag and the
	 * member list. Any other target posts "friend" together with those three fields.
	 */
	public HttpURLConnection hirobaRegister(SquarePlazaInputData squarePlazaInputData) throws IOException, SquareException {

		boolean isOpen = false;
		if (squarePlazaInputData.getTarget() == SquarePlazaDetail.PUBLISH_TARGET_EVERYONE) {
			isOpen = true;
		}

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_NAME, squarePlazaInputData.getName());
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_RULE_ID, squarePlazaInputData.getRuleId());
		params.put(KEY_MIN_PLAYER_COUNT, Integer.toString(squarePlazaInputData.getMinPlayers()));
		params.put(KEY_TIMELIMIT, Integer.toString(squarePlazaInputData.getTimelimit()));
		params.put(KEY_PUBLISH_TARGET, isOpen ? "all" : "friend");
		params.put(KEY_FEATURE_ID, Integer.toString(squarePlazaInputData.getFeatureId()));
		params.put(KEY_BBS_FLAG, squarePlazaInputData.usesBbs() ? "1" : "0");
		if (!isOpen) {
			params.put(KEY_MAX_PLAYER_COUNT, Integer.toString(squarePlazaInputData.getMaxPlayers()));
			params.put(KEY_ADMIN_APPROVAL, squarePlazaInputData.isApproval() ? "1" : "0");
			params.put(KEY_PLAYER_LIST, SquareUtil.createStringWithSepareterStringFromArray(squarePlazaInputData.getMemberIdList(), ","));
		}

		return postAPI(API_HIROBA_REGISTER, params);
	}

	public HttpURLConnection hirobaPlayerList(String plazaId) throws IOException, SquareException {

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);
		return requestAPI(API_HIROBA_PLAYERLIST, params);
	}

	/**
	 * Group and square id lists are each joined with commas and left out when null, so an invite
	 * can target groups, users or both.
	 */
	public HttpURLConnection hirobaInvite(String hirobaId, List<String> groupIdList, List<String> squareIdList) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put(KEY_HIROBA_ID, hirobaId);
		if (groupIdList != null) {
			params.put(KEY_GROUP_LIST, SquareUtil.createStringWithSepareterStringFromArray(groupIdList, ","));
		}
		if (squareIdList != null) {
			params.put(KEY_SQUARE_ID_LIST, SquareUtil.createStringWithSepareterStringFromArray(squareIdList, ","));
		}

		return requestAPI(API_HIROBA_INVITE, params);
	}

	public HttpURLConnection hirobaRequest(String hirobaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put(KEY_HIROBA_ID, hirobaId);

		return requestAPI(API_HIROBA_REQUEST, params);
	}

	/**
	 * Approves all the listed users in one request; the list is joined with commas.
	 */
	public HttpURLConnection hirobaApproval(String hirobaId, List<String> squareIdList) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put(KEY_HIROBA_ID, hirobaId);
		params.put(KEY_SQUARE_ID_LIST, SquareUtil.createStringWithSepareterStringFromArray(squareIdList, ","));

		return requestAPI(API_HIROBA_APPROVAL, params);
	}

	public HttpURLConnection hirobaDelete(String hirobaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put(KEY_HIROBA_ID, hirobaId);

		return requestAPI(API_HIROBA_DELETE, params);
	}

	public HttpURLConnection hirobaUnapprovedMembers(String plazaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, plazaId);
		return requestAPI(API_HIROBA_APPROVAL_LIST, params);
	}

	public HttpURLConnection hirobaLastInputData() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_HIROBA_LAST_TIME, params);
	}

	/**
	 * Coordinates are formatted with Locale.US and %f, so 35.6812 becomes "35.681200" with a dot
	 * even on devices whose locale uses a decimal comma.
	 */
	public HttpURLConnection hirobaQuickJoin(String icon, double latitude, double longitude) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_ICON, icon);
		params.put(KEY_LATITUDE, String.format(Locale.US, "%f",latitude));
		params.put(KEY_LONGITUDE, String.format(Locale.US, "%f",longitude));
		return postAPI(API_HIROBA_QUICK_JOIN, params);
	}

	public HttpURLConnection hirobaQuickJoinPlayerList(String hirobaId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_HIROBA_ID, hirobaId);
		return requestAPI(API_HIROBA_QUICK_PLAYERLIST, params);
	}

	public HttpURLConnection termsStatus() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_TERMS_USERSTATUS, params);
	}

	public HttpURLConnection termsAgree(boolean isAgree) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_AGREEMENT, isAgree ? "1" : "0");
		return requestAPI(API_TERMS_AGREE, params);
	}

	/**
	 * A null id falls back to the configured game id, so gameInfo(null) asks about the current
	 * game.
	 */
	public HttpURLConnection gameInfo(String targetGameId) throws IOException, SquareException {
		if (targetGameId == null) {
			targetGameId = mGameId;
		}
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, targetGameId);
		return requestAPI(API_GAME, params);
	}

	public HttpURLConnection gameInvite(String squareId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_SQUARE_ID, squareId);
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_GAME_INVITE, params);
	}

	public HttpURLConnection gameImageInfo() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_GAME_IMAGE_INFO, params);
	}

	public HttpURLConnection invite(String inviteMeans) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_INVITE_MEANS, inviteMeans);
		return requestAPI(API_INVITE_INFO, params);
	}

	/**
	 * A GET like the others, but sent to the upload host instead of the API host.
	 */
	public HttpURLConnection getQrCodeUrl() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		return requestAPI(API_INVITE_QRCODE, params, mUploadHost);
	}

	/**
	 * The phone number is encrypted with the same routine and a fresh IV as passwords; the country
	 * number is sent as given.
	 */
	public HttpURLConnection registerPhoneNumber(String phoneNumber, String countryNumber) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		byte[] iv = SquareUtil.createRandomBytes(16);
		String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encPhoneNumber = encryptPassword(phoneNumber, iv);
		params.put(KEY_PHONE_NUMBER, encPhoneNumber);
		params.put(KEY_IV, ivStr);
		params.put(KEY_COUNTRY_NUMBER, countryNumber);

		return postAPI(API_TEL_REGISTER, params);
	}

	public HttpURLConnection activatePhoneNumber(String verifyCode) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_ACTIVATE_CODE, verifyCode);

		return postAPI(API_TEL_ACTIVATE, params);
	}

	/**
	 * The address data is encrypted as a whole with a fresh IV before posting.
	 */
	public HttpURLConnection autoRegisterFriends(String addressData) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		byte[] iv = SquareUtil.createRandomBytes(16);
		String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
		String encData = encryptPassword(addressData, iv);
		params.put(KEY_ADDRESS_DATA, encData);
		params.put(KEY_IV, ivStr);

		return postAPI(API_TEL_FRIEND_AUTOREGISTER, params);
	}

	/**
	 * Posts only the version and token fields that postAPI adds.
	 */
	public HttpURLConnection unregisterPhoneNumber() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		return postAPI(API_TEL_DELETE, params);
	}

	public HttpURLConnection getMyRoom(String squareId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (squareId != null) {
			params.put(KEY_SQUARE_ID, squareId);
		}
		return requestAPI(API_MYROOM, params);
	}

	public HttpURLConnection updateMyRoomComment(String comment) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_COMMENT, comment);

		return postAPI(API_MYROOM_COMMENT_UPDATE, params);
	}

	public HttpURLConnection getMyRoomPlayingGamesSetting() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		return requestAPI(API_MYROOM_SETTING_PLAYGAME, params);
	}

	/**
	 * The caller supplies play_game_list as a ready-made JSON string, which is sent as one form
	 * value.
	 */
	public HttpURLConnection updateMyRoomPlayingGamesSetting(String jsonString) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_PLAY_GAME_LIST, jsonString);

		return postAPI(API_MYROOM_SETTING_PLAYGAME_UPDATE, params);
	}

	public HttpURLConnection reportUser(String comment, String suspectSquareId) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_REPORT_CONTENT, comment);
		params.put(KEY_SUSPECT_SQUARE_ID, suspectSquareId);

		return postAPI(API_MYROOM_REPORT_MAIL, params);
	}

	public HttpURLConnection getTutorealGuideFlag() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		return requestAPI(API_TUTORIAL_GUIDE, params);
	}

	/**
	 * Each flag is tri-state: null leaves the key out, so the server keeps its value, while true
	 * and false send "1" and "0". Calling it with all nulls posts only the version and token
	 * fields.
	 */
	public HttpURLConnection updateTutorialGuideFlag(Boolean dispGuideHiroba,
													 Boolean dispGuideHirobaList,
													 Boolean dispGuideFriend,
													 Boolean dispGuideQuick,
													 Boolean dispGuidePhoneBook,
													 Boolean endTutorial) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (dispGuideHiroba != null) {
			params.put(KEY_DISP_GUIDE_HIROBA, dispGuideHiroba ? "1" : "0");
		}
		if (dispGuideHirobaList != null) {
			params.put(KEY_DISP_GUIDE_HIROBA_LIST, dispGuideHirobaList ? "1" : "0");
		}
		if (dispGuideFriend != null) {
			params.put(KEY_DISP_GUIDE_FRIEND, dispGuideFriend ? "1" : "0");
		}
		if (dispGuideQuick != null) {
			params.put(KEY_DISP_GUIDE_QUICK, dispGuideQuick ? "1" : "0");
		}
		if (dispGuidePhoneBook != null) {
			params.put(KEY_DISP_GUIDE_PHONEBOOK, dispGuidePhoneBook ? "1" : "0");
		}
		if (endTutorial != null) {
			params.put(KEY_END_TUTORIAL, endTutorial ? "1" : "0");
		}
		return postAPI(API_TUTORIAL_GUIDE_UPDATE, params);
	}

	public HttpURLConnection tutorialProgress(int page) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_PAGE, Integer.toString(page));
		return requestAPI(API_TUTORIAL_PROGRESS, params);
	}

	public HttpURLConnection popup(String timing) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_DISP_TIMING, timing);

		return requestAPI(API_POPUP, params);
	}

	public HttpURLConnection popupList() throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_GAME_ID, mGameId);

		return requestAPI(API_POPUP_LIST, params);
	}

	/**
	 * not_disp_today is "1" when the popup should stay hidden for the rest of the day.
	 */
	public HttpURLConnection popupStatus(String popupId, boolean ignoreToday) throws IOException, SquareException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(KEY_POPUP_ID, popupId);
		params.put(KEY_NOT_DISP_TODAY, ignoreToday ? "1" : "0");

		return postAPI(API_POPUP_USERSTATUS, params);
	}

	/**
	 * Sends device model, OS release, default time zone id and language, for example "Asia/Tokyo"
	 * and "ja". It calls SquareHttp directly, so it needs no access token and cannot start a
	 * login.
	 */
	public HttpURLConnection checkDevice(String uid) throws IOException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		String timezoneString = TimeZone.getDefault().getID();
		if (timezoneString == null) timezoneString = "";
		String languageString = Locale.getDefault().getLanguage();
		if (languageString == null) languageString = "";

		params.put(KEY_UID, uid);
		params.put(KEY_VERSION, "1.6.0");
		params.put(KEY_APP_VERSION, this.mAppVersion);
		params.put(KEY_GAME_ID, mGameId);
		params.put(KEY_DEVICE, Build.MODEL);
		params.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
		params.put(KEY_TIMEZONE, timezoneString);
		params.put(KEY_LANGUAGE, languageString);


		return SquareHttp.get(mUserAgent, mApiHost + API_ACCOUNT_CHECKDEVICE, params);
	}

	/**
	 * A bare GET with no parameters, not even the version fields.
	 */
	public HttpURLConnection getUUID() throws IOException {
		return SquareHttp.get(mUserAgent, mApiHost + API_ACCOUNT_UID);
	}

	/**
	 * Posts to the API host; the account methods use the three-argument overload to post to the
	 * login host.
	 */
	private HttpURLConnection postAPI(String api, Map<String, String> params) throws IOException, SquareException {
		return postAPI(api, params, mApiHost);
	}

	/**
	 * Adds the version fields to the caller's map, then sends it with a fresh token on each pass.
	 * Any status other than 401 is returned, including other errors, and the caller then owns the
	 * connection. On 401 the counter decides: with MAX_RETRY_COUNT at 0 it becomes -1, so the
	 * first 401 builds a SquareException from the error body, disconnects and throws.
	 */
	private HttpURLConnection postAPI(String api, Map<String, String> params, String host) throws IOException, SquareException {

		int retryCount = MAX_RETRY_COUNT;

		params.put(KEY_VERSION, "1.6.0");
		params.put(KEY_APP_VERSION, this.mAppVersion);

		while (true) {
			// Inside the loop so that a retry would pick up a token obtained by a new login; put
			// replaces the previous access_token value.
			updateParamsForToken(params);

			HttpURLConnection conn = SquareHttp.post(mUserAgent, host + api, params);

			if (conn.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) return conn;

			retryCount--;
			if (retryCount <= 0) {
				SquareException exception = createSquareException(conn, "API " + api + " failed");
				if (conn != null) {
					conn.disconnect();
				}
				throw exception;
			}
		}
	}

	private HttpURLConnection requestAPI(String api, Map<String, String> params) throws IOException, SquareException {
		return requestAPI(api, params, mApiHost);
	}

	/**
	 * Multipart variant: it always targets the upload host and sends the token as a Bearer
	 * Authorization header, not as a parameter. It adds the file part only when fileName is
	 * non-null. The 401 handling matches postAPI.
	 */
	private HttpURLConnection requestAPI(String api, String fileKey, String fileName, byte[] fileData, String fileType, TreeMap<String, String> params) throws IOException, SquareException {
		int retryCount = MAX_RETRY_COUNT;

		params.put(KEY_VERSION, "1.6.0");
		params.put(KEY_APP_VERSION, this.mAppVersion);
		while (true) {
			String accessToken = getAccessToken();
			SquareHttp.Header[] header = createTokenHeader(accessToken);

			Upload upload = new Upload(mUserAgent, mUploadHost + api);
			upload.setHeaders(header);
			upload.setParams(params);
			if (fileName != null) {
				upload.addUploadData(fileKey, fileName, fileData, fileType);
			}
			HttpURLConnection conn = upload.doUpload();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) return conn;

			retryCount--;
			if (retryCount <= 0) {
				SquareException exception = createSquareException(conn, "API " + api + " failed");
				if (conn != null) {
					conn.disconnect();
				}
				throw exception;
			}
		}
	}

	/**
	 * GET variant of postAPI: version fields and token go into the query, and the 401 handling is
	 * the same.
	 */
	private HttpURLConnection requestAPI(String api, Map<String, String> params, String host) throws IOException, SquareException {
		int retryCount = MAX_RETRY_COUNT;

		params.put(KEY_VERSION, "1.6.0");
		params.put(KEY_APP_VERSION, this.mAppVersion);
		while (true) {
			updateParamsForToken(params);

			HttpURLConnection conn = SquareHttp.get(mUserAgent, host + api, params);

			if (conn.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) return conn;

			retryCount--;
			if (retryCount <= 0) {
				SquareException exception = createSquareException(conn, "API " + api + " failed");
				if (conn != null) {
					conn.disconnect();
				}
				throw exception;
			}
		}
	}

	/**
	 * Reads the error body. If it parses to code 1098, that code and the server's message are
	 * kept. Any other case uses the last login result, or STATUS_UNAUTHORIZED when the last login
	 * succeeded, with the caller's message. A read failure is logged and handled like an unparsed
	 * body.
	 */
	private SquareException createSquareException(HttpURLConnection conn, String message) {
		SquareException exception;
		SquareErrorResponse errorResponse = null;
		try {
			ResponseData responseData = ResponseData.createFromConnection(conn);
			errorResponse = SquareErrorResponse.parseJSONString(responseData.getContentString());
		} catch (IOException ignore) {
			SquareLog.e(false, ignore.getMessage(), ignore);
		}

		if (errorResponse != null && errorResponse.getCode() == 1098) {
			exception = new SquareException(1098, errorResponse.getMessage());
		} else {
			int error = mLastLoginError == SquareManager.STATUS_SUCCESS ? SquareManager.STATUS_UNAUTHORIZED : mLastLoginError;
			exception = new SquareException(error, message);
		}
		return exception;
	}

	/**
	 * Lets a caller pass any endpoint call, such as network -> network.noticeCount(), to
	 * getContentString, which runs it on this instance.
	 */
	public interface APICallHelper {
		public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException;
	}

	/**
	 * Runs the call, reads the whole body and disconnects in finally, so the connection is closed
	 * even when reading throws. Exceptions from the call itself, including the 401
	 * SquareException, pass through before any connection is held here.
	 */
	public ResponseData getContentString(APICallHelper helper) throws IOException, SquareException {

		HttpURLConnection conn = helper.callAPI(this);

		ResponseData responseData;
		try {
			responseData = ResponseData.createFromConnection(conn);
			// Logs the full body at verbose level on every call.
			SquareLog.v(false, "HTTP BODY:" + responseData.getContentString());
		} finally {
			conn.disconnect();
		}

		return responseData;
	}

	/**
	 * Adds access_token only when one is available; with none, the request still goes out without
	 * it.
	 */
	private void updateParamsForToken(Map<String, String> params) throws SquareException {

		String accessToken = getAccessToken();
		if (accessToken != null) {
			params.put(KEY_ACCESS_TOKEN, accessToken);
		}
	}

	/**
	 * Returns the stored token if there is one. Otherwise it logs in once, records the result in
	 * mLastLoginError, saves and rereads the token when the result is 0, and returns null on any
	 * other result. mLastLoginError changes only on calls that actually log in.
	 */
	private String getAccessToken() {
		SquareLoginManager loginManager = SquareLoginManager.getInstance(mContext);
		String accessToken = loginManager.getAccessToken();

		if (accessToken == null) {
			int loginResult = loginManager.login();
			mLastLoginError = loginResult;
			if (loginResult != 0) {
				SquareLog.e(false, "updateParamsForToken: Login Failed");
				accessToken = null;
			} else {
				loginManager.save();
				accessToken = loginManager.getAccessToken();
			}
		}
		return accessToken;
	}

	/**
	 * Builds the single Authorization header value by prefixing the token with the Bearer scheme.
	 */
	private SquareHttp.Header[] createTokenHeader(String accessToken) {
		SquareHttp.Header header = new SquareHttp.Header(HTTP_HEADER_AUTHORIZATION, HTTP_HEADER_BEARER + accessToken);
		return new SquareHttp.Header[] {header};
	}

	/**
	 * Encrypts with SquareUtil.encrypt, using the given IV and the bytes of a fixed key string.
	 * The text bytes come from the platform default charset, so every caller's IV must be the same
	 * one sent as iv.
	 */
	private String encryptPassword(String password, byte[] iv) {
		byte[] passwordBytes = password.getBytes();
		byte[] keyBytes = "ENCRYPTION_KEY_PLACEHOLDER______".getBytes();
		return SquareUtil.encrypt(passwordBytes, iv, keyBytes);
	}

	/**
	 * Status code and decoded body of one response, both read while the connection is still open
	 * so they stay usable after disconnect.
	 */
	public static class ResponseData {
		private int mStatusCode;
		private String mContent;

		/**
		 * Reads the status, picks the charset, then reads the body from the input stream, or from
		 * the error stream when getInputStream throws for an error status. With neither stream
		 * available the content is the empty string.
		 */
		public static ResponseData createFromConnection(HttpURLConnection conn) throws IOException {
			int statusCode = conn.getResponseCode();

			// The charset is named in Content-Type; Content-Encoding names a compression
			String contentType = conn.getContentType();
			// The search is case-insensitive on a lower-cased copy, but the substring is cut from
			// the original header, so the charset name keeps its case.
			int charsetAt = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			// Takes the text after "charset=" up to the next ';', trimmed. For example,
			// "text/html; charset=Shift_JIS; x=1" gives "Shift_JIS", and a header without a
			// charset gives null.
			String encoding = charsetAt < 0 ? null : contentType.substring(charsetAt + 8).split(";")[0].trim();
			// A missing or empty charset falls back to UTF-8.
			if (encoding == null || encoding.isEmpty()) encoding = "UTF-8";

			InputStream inputStream;
			try {
				inputStream = conn.getInputStream();
			} catch (IOException ignore) {
				inputStream = conn.getErrorStream();
			}
			if (inputStream == null) return new ResponseData(statusCode, "");

			BufferedReader reader = null;
			StringBuilder sb = new StringBuilder();
			try {
				reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
				char[] buf = new char[1024];
				int len;
				// Reads in 1024-char chunks until read returns -1; the loop keeps going on a
				// 0-length read because the test is >= 0.
				while ((len = reader.read(buf)) >= 0) {
					sb.append(buf, 0, len);
				}
			} finally {
				// Closing the reader also closes the wrapped stream, even when decoding fails
				// partway.
				if (reader != null) {
					reader.close();
				}
			}

			String content = sb.toString();

			return new ResponseData(statusCode, content);
		}
		public ResponseData(int statusCode, String content) {
			mStatusCode = statusCode;
			mContent = content;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public String getContentString() {
			return mContent;
		}
	}

}
