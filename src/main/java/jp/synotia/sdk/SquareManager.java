/*
 * Holds the SDK's shared state (GUID, game user name, cached profile, preferences, listeners,
 * debug flag) in one process-wide instance and turns each public request into work on other helper
 * classes. Most public methods first call isSupport() and quietly do nothing on Android versions
 * older than API 14. Blocking work (login, logout, account take-over, code login, sending user
 * info) is posted to the SquareThread handler. Results come back through listener callbacks.
 * Actions that change the account (takeOverAccount, code login through openUri) call
 * resetUserData, which drops the cached profile and refreshes the tutorial flags before the caller
 * is told.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;

/**
 * SDKの各種設定を管理します
 */
class SquareManager {
	/** URI解析結果： 知り合い登録 */
	public static final int URI_TYPE_INVITE = 1;

	/** URI解析結果： 認証 */
	public static final int URI_TYPE_AUTH = 2;

	/** API結果のステータス: 成功 */
	public static final int STATUS_SUCCESS = 0;

	/** API結果のステータス: ネットワークエラー */
	public static final int STATUS_NETWORK_ERROR = 1;

	/** API結果のステータス: 未初期化 */
	public static final int STATUS_UNINITIALIZED = 2;

	/** API結果のステータス: 未認可 */
	public static final int STATUS_UNAUTHORIZED = 3;

	/** API結果のステータス: 失敗 */
	static final int STATUS_FAILURE = -1;

	/** API結果のステータス: 見つからない */
	static final int STATUS_NOTFOUND = -2;

	/** API結果のステータス: リクエストが拒否された */
	static final int STATUS_DENIED = -3;

	/** API結果のステータス: 未対応の環境で実行された */
	static final int STATUS_UNSUPPORTED = -4;

	/** 画面種別: ホーム */
	public static final int SCENE_HOME = 0;

	/** 画面種別: 友達 */
	public static final int SCENE_FRIEND = 1;

	/** 画面種別: 広場 */
	public static final int SCENE_PLAZA = 2;

	/** 画面種別: メダル */
	public static final int SCENE_MEDAL = 3;

	/** 画面種別: その他機能 */
	public static final int SCENE_OTHER = 4;

	/** 画面種別: お知らせ */
	public static final int SCENE_NOTICE = 5;

	/** 画面種別: 広場詳細 */
	public static final int SCENE_PLAZA_DETAIL = 6;

	/** 画面種別: 友達を招待 */
	public static final int SCENE_INVITE = 7;

	/** 画面種別: 広場を作る */
	public static final int SCENE_CREATE_PLAZA = 8;

	/** 画面種別: 自分の広場 */
	public static final int SCENE_MY_PLAZA = 9;

	/** 画面種別: クイックプレイ */
	public static final int SCENE_QUICK_PLAY = 10;

	/** 画面種別: 自分の広場(参加受付中) */
	public static final int SCENE_MY_PLAZA_OPEN_TAB = 11;

	/** 画面種別: 自分の広場(参加申請中) */
	public static final int SCENE_MY_PLAZA_WAITING_TAB = 12;

	/** 画面種別: 自分の広場(招待されている) */
	public static final int SCENE_MY_PLAZA_INVITED_TAB = 13;

	/** 画面種別: 自分の広場(解散済み) */
	public static final int SCENE_MY_PLAZA_CLOSED_TAB = 14;

	/** getLoginIntent()実行時に指定する種別: ログイン */
	public static final int WEB_LOGIN = 0;

	/** getLoginIntent()実行時に指定する種別: アカウント作成 */
	public static final int WEB_REGISTER = 1;

	/** シングルトン */
	private static SquareManager INSTANCE = null;

	/** コンテキスト */
	private Context mContext;

	/** GUID */
	private String mGuid = null;

	/** アプリ内ユーザー名 */
	private String mGameUserName = null;

	/** デバッグモードのフラグ */
	private boolean mIsDebugMode = false;

	/** ユーザ情報 */
	private SquareUserProfile mUserProfile = null;

	/** キャッシュ */
	private SquarePref mPref = null;

	/** プレイボタンクリック時のリスナー */
	private NoahParty.OnPlayListener mOnPlayListener = null;

	/** サインイン時のリスナー. */
	private NoahParty.OnSigninListener mOnSigninListener = null;

	/**
	 * Creates the network singleton with the same context before any API call is made. The
	 * returned instance is not kept.
	 */
	private SquareManager(Context c) {
		mContext = c;
		SquareNetwork.getInstance(c);
	}

	public static boolean isSupport() {
		// ICE_CREAM_SANDWICH is API level 14. When this is false, every guarded method returns
		// early (false or nothing) without calling its listener, and this error is logged on each
		// call.
		boolean isSupport = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		if(!isSupport) {
			SquareLog.e("Android SDK Version must be more than 14 (Android 4.0)");
		}

		return isSupport;
	}

	/**
	 * インスタンスを取得します
	 * @param context 生存期間が保証されるContextを渡してください。(Application等)
	 * @return インスタンス
	 */
	public static synchronized SquareManager getInstance(Context context) {
		// Lazy creation inside a static synchronized method, so concurrent first calls still yield
		// one instance. Only the first caller's context is kept; the context passed on later calls
		// is ignored.
		if(INSTANCE == null) {
			INSTANCE = new SquareManager(context);
		}
		return INSTANCE;
	}

	/**
	 * インスタンスを破棄します
	 */
	public void clear() {
		synchronized (SquareManager.class) {
			// Only the static reference is dropped. Callers still holding this object can keep
			// using it, and the next getInstance builds a fresh instance with a null GUID, profile
			// and listeners and debug mode off.
			INSTANCE = null;
		}
	}

	/**
	 * アプリケーションIDを設定します
	 * @param app_id アプリケーションID
	 * @param secret_key シークレットキー
	 * @param game_id ゲームID
	 */
	public void setAppInfo(String app_id, String secret_key, String game_id) {
		if(!isSupport()) {
			return;
		}

		SquareNetwork.getInstance(mContext).setAppId(app_id, secret_key, game_id);
	}

	/**
	 * ログインを行います。<br>
	 * ログイン結果はOnSigninListener#onSignin(int)で通知を受け取ることができます。<br>
	 * @see NoahParty.OnSigninListener
	 */
	public void login() {
		if(!isSupport()) {
			return;
		}

		// Login runs on the SquareThread handler, so the caller's thread is not blocked by the
		// network call.
		Handler handler = SquareThread.getHandler();
		handler.post(new Runnable() {
			public void run() {
				// The listener is read when the task runs, not when login() is called, so a
				// listener set just after login() is still notified.
				final NoahParty.OnSigninListener listener = mOnSigninListener;
				final SquareLoginManager loginManager = SquareLoginManager.getInstance(mContext);
				final int status = loginManager.login();
				// Login data is saved only on success, so a failed attempt leaves stored data
				// untouched.
				if(status == STATUS_SUCCESS) {
					loginManager.save();
				}
				
				if(listener != null) {
					// The result is posted to the main looper, so onSignin always runs on the UI
					// thread.
					Handler uiHandler = new Handler(Looper.getMainLooper());
					uiHandler.post(new Runnable() {
						public void run() {
							listener.onSignin(status);
						}
					});
				}
			}
		});
	}

	/**
	 * サインアウトを行い、ログイン情報を保存します。
	 */
	public void logout() {
		if(!isSupport()) {
			return;
		}

		Handler handler = SquareThread.getHandler();
		handler.post(new Runnable() {
			public void run() {
				final SquareLoginManager loginManager = SquareLoginManager.getInstance(mContext);
				// Logout must come before save so the cleared login state is what gets persisted.
				loginManager.logout();
				loginManager.save();
			}
		});
	}

	/**
	 * Webログイン/アカウント作成のIntentを作成します。<br/>
	 * Webログイン/アカウント登録用のURLにブラウザで遷移するIntentを作成します。<br/>
	 * @param listener 生成後のIntentが渡されるコールバック
	 * @param type 種別（WEB_LOGIN or WEB_REGISTER）
	 */
	public void getLoginIntent(final NoahParty.OnCreateIntentListener listener, int type) {
		if(!isSupport()) {
			return;
		}
		
		if(listener == null) {
			SquareLog.e("create login/register intent: listener is null");
			return;
		}

		// An ACTION_VIEW intent for the returned URL is built only on success; on any other status
		// the listener receives that status with a null intent.
		OnFinishedListener<String> finish = new OnFinishedListener<String>() {
			@Override
			public void onFinished(int status, String result_url, String message) {
				Intent intent = null;
				if(status == STATUS_SUCCESS) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result_url));
				}
				listener.onCreateIntent(status, intent);
			}
		};

		// Any type other than WEB_REGISTER, including unknown values, falls through to the login
		// URL.
		switch(type) {
		case WEB_REGISTER:
			SquareExternalLogin.getRegisterAccountUrl(mContext, finish);
			break;
		case WEB_LOGIN:
		default:
			SquareExternalLogin.getLoginUrl(mContext, false, finish);
			break;
		}
	}

	/**
	 * ログインしているか、つまりAccessTokenが有効期限内かどうかを返します。<br>
	 * @return AccessTokenが有効期限内であればtrue、そうでなければfalseを返します。
	 * @see SquareLoginManager#isAccessTokenValid()
	 */
	public boolean isLoggedIn() {
		if(!isSupport()) {
			return false;
		}

		// No network call is made; the answer comes from the token state held by
		// SquareLoginManager.
		return SquareLoginManager.getInstance(mContext).isAccessTokenValid();
	}

	/**
	 * ログイン情報を保存し、インスタンスを破棄します<br>
	 * @see SquareLoginManager#save()
	 */
	public void onPause() {
		if(!isSupport()) {
			return;
		}

		// Saves before clear(), so login state is persisted even though this object stops being
		// the singleton afterwards.
		SquareLoginManager.getInstance(mContext).save();
		clear();
	}

	/**
	 * ゲーム内ユーザIDを指定し、ゲームユーザ名とともにサーバへ送信します。<br>
	 * @param guid ゲーム内ユーザに一意なIDを指定してください。
	 */
	public void setGuid(String guid) {
		if(!isSupport()) {
			return;
		}

		mGuid = guid;
		// Sent even when no game user name has been set yet, in which case a null name is passed.
		sendGameUserInfo(guid, mGameUserName);
	}

	/**
	 * ゲームアプリ内でのユーザの表示名を指定します。<br>
	 * GUIDが設定済みであれば、ゲームユーザ名をサーバへ送信します。
	 * @param gameUserName ユーザ名
	 */
	public void setGameUserName(String gameUserName) {
		if(!isSupport()) {
			return;
		}

		mGameUserName = gameUserName;
		if(mGuid != null) {
			// mGuidが設定されていなければ、setGuid()のタイミングで送信される
			sendGameUserInfo(mGuid, gameUserName);
		}
	}

	/**
	 * setGuid()で指定されたGUIDを取得します。<br>
	 * setGuid()を一度も呼び出していない場合はnullが返ってきます。
	 * @return GUID
	 */
	String getGuid() {
		return mGuid;
	}

	/**
	 * setGameUserNameで指定されたゲームユーザ名を取得します。<br>
	 * setGameUserNameを一度も呼び出していない場合はnullが返ってきます。
	 * @return ゲームユーザの表示名
	 */
	String getGameUserName() {
		return mGameUserName;
	}

	/**
	 * GUIDとゲームユーザ名を、サーバへ送信せずに設定します。
	 * @param guid GUID
	 * @param gameUserName ゲームユーザ名
	 */
	void setGameUserInfo(String guid, String gameUserName) {
		// Only the fields change here; unlike setGuid and setGameUserName, nothing is sent to the
		// server.
		mGuid = guid;
		mGameUserName = gameUserName;
	}

	private void sendGameUserInfo(final String guid, final String gameUserName) {
		final Context c = mContext;
		// The server call runs on the SquareThread handler. Any exception is logged and swallowed,
		// and the caller gets no notification.
		SquareThread.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					SquareNetwork.getInstance(c).setUserGameSetting(guid, gameUserName);
				} catch (Exception e) {
					SquareLog.e(false, e.getMessage(), e);
				}
			}
		});
	}

	public void setOnSigninListener(NoahParty.OnSigninListener listener) {
		mOnSigninListener = listener;
	}

	/**
	 * NoahPartyUserProfileを取得します。<br>
	 * このAPIはバックグラウンドで処理され、処理結果が終わり次第コールバックにて通知されます。<br>
	 * 1度プロフィールを取得した後は保持したままになり、
	 * 再度このAPIを呼び出した場合には、保持しているプロフィールが通知されます。<br>
	 * @param listener 結果を受け取るリスナー
	 * @see NoahPartyUserProfile
	 */
	public void retrieveProfile(final NoahParty.OnRetriveDataListener<NoahPartyUserProfile> listener) {
		if(!isSupport()) {
			return;
		}

		if(listener == null) {
			SquareLog.e("retrieveProfile failed: listener is null");
			return;
		}

		// Cache hit: the callback is still posted to the main looper, so it runs later on the UI
		// thread rather than inside this call. The verify code is read when the callback runs.
		if(mUserProfile != null) {
			final SquareUserProfile profile = mUserProfile;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					String verifyCode = SquareLoginManager.getInstance(mContext).getVerifyCode();
					NoahPartyUserProfile userProfile = new NoahPartyUserProfile(profile, pref(), verifyCode);
					listener.onRetrieve(STATUS_SUCCESS, userProfile);
				}
			});
			return;
		}
		
		// On success the profile is cached in mUserProfile and later calls are served from the
		// cache until resetUserData clears it. On failure the listener receives the status with a
		// null profile.
		SquareUserProfile.getProfile(mContext, new OnFinishedListener<SquareUserProfile>() {
			@Override
			public void onFinished(int status, SquareUserProfile info, String message) {
				switch(status) {
				case STATUS_SUCCESS:
					mUserProfile = info;

					String verifyCode = SquareLoginManager.getInstance(mContext).getVerifyCode();
					NoahPartyUserProfile userProfile = new NoahPartyUserProfile(mUserProfile, pref(), verifyCode);
					listener.onRetrieve(STATUS_SUCCESS, userProfile);
					break;

				default:
					SquareLog.e(message);
					listener.onRetrieve(status, null);
					break;
				}
			}
		});
	}

	/**
	 * お知らせの未読件数を取得します<br>
	 * このAPIはバックグラウンドで処理され、処理結果が終わり次第コールバックにて通知されます。<br>
	 * @param listener 結果を受け取るリスナー
	 */
	public void retrieveNoticeCount(final NoahParty.OnRetriveDataListener<Integer> listener) {
		if(!isSupport()) {
			return;
		}

		if(listener == null) {
			SquareLog.e("retrieveNoticeCount failed: listener is null");
			return;
		}

		SquareNotice.getInstance(mContext).getNoticeCountFromServer(new OnFinishedListener<Integer>() {
			@Override
			public void onFinished(int status, Integer count, String message) {
				switch(status) {
				case STATUS_SUCCESS:
					listener.onRetrieve(STATUS_SUCCESS, count);
					break;

				default:
					SquareLog.e("retrieveNoticeCount failed: " + status);
					// A failure reports -1 as the count together with the failing status.
					listener.onRetrieve(status, -1);
					break;
				}
			}
		});
	}

	/**
	 * 規約への同意をサーバへ送信します。
	 * @param listener 結果を受け取るリスナー
	 */
	public void agreeToTerms(final NoahParty.OnRetriveDataListener<Void> listener) {
		if(!isSupport()) {
			return;
		}

		// Agreement is always sent as true. The listener is optional here, and the cached profile
		// is updated only if one has already been loaded.
		SquareTerms.sendAgreementStatus(mContext, true, new OnFinishedListener<Void>() {
			@Override
			public void onFinished(int status, Void data, String message) {
				switch (status) {
				case STATUS_SUCCESS:
					// 次回のretriveProfile()でも規約同意済みのフラグを参照するようにフラグを書き換えておく
					if(mUserProfile != null) {
						mUserProfile.agreeAgreement();
					}
					break;

				default:
					SquareLog.e("agreeToTerms failed: "+ status);
					break;
				}
				if(listener != null) {
					listener.onRetrieve(status, null);
				}
			}
		});
	}

	void setUserProfile(SquareUserProfile profile) {
		mUserProfile = profile;
	}

	SquareUserProfile getUserProfile() {
		return mUserProfile;
	}

	SquarePref pref() {
		// SquarePref is created lazily on first use and then reused by every caller.
		if(mPref == null) {
			mPref = new SquarePref(mContext);
		}
		return mPref;
	}

	/**
	 * Party用のユーザ名をサーバに登録します。<br>
	 * 前後の空白を取り除いた名前が空の場合は登録しません。<br>
	 * @param name 登録したいユーザ名
	 * @param listener 結果を受け取るリスナー
	 */
	public void setNickName(String name, final NoahParty.OnRetriveDataListener<Void> listener) {
		if(!isSupport()) {
			return;
		}

		final SquareUserSetting setting = new SquareUserSetting();
		if(name != null) {
			// Surrounding whitespace is removed, so an all-space name such as "   " becomes empty
			// and is rejected below.
			name = SquareUtil.trim(name).toString();
		}

		// For a null or empty name only an error is logged; the listener is never called.
		if(name == null || name.isEmpty()) {
			SquareLog.e("setPartyNickName failed: name is null or empty.");
		} else {
			setting.setName(name);
			setting.sendToServer(mContext, true, false, new OnFinishedListener<Void>() {
				@Override
				public void onFinished(int status, Void data, String message) {
					switch(status) {
					case STATUS_SUCCESS:
						if(mUserProfile != null) {
							// The cached profile takes the name that was actually sent, so the
							// next retrieveProfile shows it without a server round trip.
							mUserProfile.setNickName(setting.getName());
						}
						break;

					default:
						SquareLog.e("setPartyNickName failed: " + status);
						break;
					}

					if(listener != null) {
						listener.onRetrieve(status, null);
					}
				}
			});
		}
	}

	/**
	 * URIを解析し、知り合い登録または認証を行います。<br>
	 * @param uri 解析するURI
	 * @param listener 結果を受け取るリスナー
	 * @return 処理を開始した場合はtrue
	 */
	public boolean openUri(Uri uri, NoahParty.UriResultListener listener) {
		boolean handled = false;
		if(!isSupport()) {
			return handled;
		}

		// The scheme must end with ".party". The "t" query parameter chooses the path: "invite" or
		// "auth". Any other value, or no value, returns false.
		if(uri != null && uri.getScheme() != null && uri.getScheme().endsWith(".party")) {
			String type = uri.getQueryParameter("t");
			if("invite".equals(type)) {
				handled = addFriend(uri, listener);
			} else if("auth".equals(type)) {
				handled = loginWithCode(uri, listener);
			}
		}

		return handled;
	}

	/**
	 * Both "u" and "v" must be present and non-empty. A true result means the request was started,
	 * not that it succeeded; the outcome arrives through the listener.
	 */
	private boolean addFriend(Uri uri, final NoahParty.UriResultListener listener) {
		String user = uri.getQueryParameter("u");
		String verify = uri.getQueryParameter("v");
		boolean started = false;
		if(user != null && !user.isEmpty() && verify != null && !verify.isEmpty()) {
			SquareFriend.addDirectly(mContext, user, verify, new OnFinishedListener<Void>() {
				@Override
				public void onFinished(int status, Void result, String message) {
					switch(status) {
					case STATUS_SUCCESS:
						break;

					default:
						SquareLog.e("openUri(invite) failed: " + message);
						break;
					}

					if(listener != null) {
						listener.onUriResult(URI_TYPE_INVITE, status, null);
					}
				}
			});
			started = true;
		}
		return started;
	}

	/**
	 * Requires non-empty "code" and "rurl". The "v" value is optional and may be stored as null by
	 * setVerifyCode after success.
	 */
	private boolean loginWithCode(Uri uri, final NoahParty.UriResultListener listener){
		String code = uri.getQueryParameter("code");
		final String redirect = uri.getQueryParameter("rurl");
		final String verify = uri.getQueryParameter("v");
		boolean started = false;

		if(code != null && !code.isEmpty() && redirect != null && !redirect.isEmpty()) {
			final String clientCode = code;
			Handler handler = SquareThread.getHandler();
			handler.post(new SquareTask<Void>() {
				@Override
				public Void doInBackGround() {
					
					// Exchanges the authorization code for tokens on the background handler. A
					// non-success status is passed to fail() together with a message.
					int status = SquareLoginManager.getInstance(mContext).requestTokensByAuthorizationCode(clientCode, redirect);
					if(status != STATUS_SUCCESS) {
						fail(status, "Failed to authenticate.");
					}
					return null;
				}

				@Override
				public void onFinished(int status, Void result, String message) {
					switch(status) {
					case STATUS_SUCCESS:
						SquareLoginManager loginManager = SquareLoginManager.getInstance(mContext);
						// The verify code is stored and saved before the user data is reset.
						loginManager.setVerifyCode(verify);
						loginManager.save();
						// The caller is told STATUS_SUCCESS after the tutorial refresh finishes,
						// even if that refresh itself failed.
						resetUserData(new OnFinishedListener<SquareTutorial>() {
							@Override
							public void onFinished(int status, SquareTutorial data, String message) {
								if(listener != null) {
									listener.onUriResult(URI_TYPE_AUTH, STATUS_SUCCESS, null);
								}
							}
						});
						break;

					default:
						SquareLog.e("openUri(auth) failed: " + message);
						if(listener != null) {
							listener.onUriResult(URI_TYPE_AUTH, status, null);
						}
						break;
					}
				}
			});
			started = true;
		}
		return started;
	}

	/**
	 * ソーシャル招待のためのIntentを作成します。<br>
	 * @param type 招待の種別
	 * @param listener 結果を受け取るリスナー. 作成に成功したらIntentが通知されます。
	 */
	public void getSocialInviteIntent(int type, final NoahParty.OnCreateIntentListener listener) {
		if(!isSupport()) {
			return;
		}

		// No null check is made on the listener in this method.
		SquareInvite.getInviteText(mContext, type, new OnFinishedListener<SquareInvite>() {
			@Override
			public void onFinished(int status, SquareInvite invite, String message) {
				switch(status) {
				case STATUS_SUCCESS:
					Intent intent = null;
					try {
						intent = invite.createInviteIntent();
						listener.onCreateIntent(STATUS_SUCCESS, intent);
					} catch (UnsupportedEncodingException e) {
						SquareLog.e(e.getMessage(), e);
						// エンコードに失敗した場合はネットワークエラーとして通知
						listener.onCreateIntent(STATUS_NETWORK_ERROR, null);
					}
					break;

				default:
					listener.onCreateIntent(status, null);
					break;
				}
			}
		});
	}

	/**
	 * アカウントを引き継ぎます<br>
	 * 引き継ぎに成功した場合は、ユーザ情報を再設定してから通知します
	 * @param squareId 引き継ぐアカウントのID
	 * @param password パスワード
	 * @param listener 処理結果のコールバック
	 */
	public void takeOverAccount(final String squareId, final String password, final NoahParty.OnTakeOverAccountListener listener) {
		if(!isSupport()) {
			return;
		}

		// A null id or password returns silently, and no callback is made.
		if(squareId == null || password == null) {
			return;
		}
		Handler handler = SquareThread.getHandler();
		handler.post(new SquareTask<Void>() {
			@Override
			public Void doInBackGround() {
				int status = SquareLoginManager.getInstance(mContext).takeOverAccount(squareId, password);
				if(status != STATUS_SUCCESS) {
					fail(status, "Failed to take over account");
				}
				return null;
			}

			@Override
			public void onFinished(int errorCode, Void data, String errorMessage) {
				switch(errorCode) {
				case STATUS_SUCCESS:
					// As with code login, success is reported once resetUserData completes,
					// whatever the tutorial fetch status.
					resetUserData(new OnFinishedListener<SquareTutorial>() {
						@Override
						public void onFinished(int status, SquareTutorial data, String message) {
							if(listener != null) {
								listener.onTakeOverAccount(STATUS_SUCCESS);
							}
						}
					});
					break;

				default:
					if(listener != null) {
						listener.onTakeOverAccount(errorCode);
					}
					break;
				}
			}
		});

	}

	/**
	 * Drops the cached profile so the next retrieveProfile goes back to the server, and marks the
	 * tutorial as shown. The four guide flags are copied from the server only when the fetch
	 * succeeds; the listener is called in both cases.
	 */
	private void resetUserData(OnFinishedListener<SquareTutorial> listener) {
		mUserProfile = null;
		final SquarePref pref = pref();
		pref.setShownTutorial(true);
		SquareTutorial.getTutorialFlag(mContext, new OnFinishedListener<SquareTutorial>() {
			@Override
			public void onFinished(int status, SquareTutorial data, String message) {
				if(status == STATUS_SUCCESS) {
					pref.setShownGuidePlaza(data.isShownGuidePlaza());
					pref.setShownGuidePlazaList(data.isShownGuidePlazaList());
					pref.setShownGuideFriend(data.isShownGuideFriend());
					pref.setRegisteredName(data.isRegisteredName());
				}
				if(listener != null) {
					listener.onFinished(status, data, message);
				}
			}
		});
	}

	/**
	 * 友達招待画像とQRコードのURLを取得し、NoahPartyAppImageとしてListenerに返します<br>
	 * このAPIは非同期で実行され、処理結果はListenerにて通知されます<br>
	 * @param listener 結果のコールバック
	 */
	public void retrieveAppImage(final NoahParty.OnRetriveDataListener<NoahPartyAppImage> listener) {
		if(!isSupport()) {
			return;
		}

		// Two requests run at once and share these arrays. url[0] holds the invite image and
		// url[1] the QR code. The first success sets isFinished, and the second success sees it
		// set and delivers both URLs. Example: the image arrives first, so isFinished becomes
		// true; when the QR arrives, the listener is called. The first failure reports its status
		// once and sets isError, and every later result is ignored.
		final String[] url = {null, null};
		final boolean[] isError = {false};
		final boolean[] isFinished = {false};

		SquareAppImageInfo.getInfoFromServer(mContext, new OnFinishedListener<SquareAppImageInfo>() {
			@Override
			public void onFinished(int status, SquareAppImageInfo data, String message) {
				if(!isError[0]) {
					if(status == STATUS_SUCCESS) {
						url[0] = data.getFriendInviteImageUrl();
						if(isFinished[0]) {
							callAppImageListener(url, listener);
						}
						isFinished[0] = true;
					} else {
						listener.onRetrieve(status, null);
						isError[0] = true;
					}
				}
			}
		});

		SquareInvite.getQrCodeUrl(mContext, new OnFinishedListener<String>() {
			@Override
			public void onFinished(int status, String data, String message) {
				if(!isError[0]) {
					// A success with null data is treated as a failure for the QR URL.
					if(status == STATUS_SUCCESS && data != null) {
						url[1] = data;
						if(isFinished[0]) {
							callAppImageListener(url, listener);
						}
						isFinished[0] = true;
					} else {
						listener.onRetrieve(status, null);
						isError[0] = true;
					}
				}
			}
		});
	}

	private void callAppImageListener(String[] url, NoahParty.OnRetriveDataListener<NoahPartyAppImage> listener) {
		if(listener != null) {
			// The two-element array is passed as is, with the invite image at index 0 and the QR
			// code at index 1.
			NoahPartyAppImage appImageInfo = new NoahPartyAppImage(url);
			listener.onRetrieve(STATUS_SUCCESS, appImageInfo);
		}
	}

	/**
	 * デバッグモードのフラグを取得します。
	 * @return デバッグモードであるときに true
	 */
	public boolean isDebugMode() {
		return mIsDebugMode;
	}

	/**
	 * デバッグモードのON/OFFを切り替えます。<br>
	 * 初期状態ではデバッグモードはOFFです。<br>
	 * @param isDebugMode デバッグモードならtrue
	 */
	public void setDebugMode(boolean isDebugMode) {
		mIsDebugMode = isDebugMode;
		// Switches the network host and log mode together. Unlike most methods, this one runs
		// without the isSupport() check.
		SquareNetwork.getInstance(mContext).changeHost(isDebugMode);
		SquareLog.setDebugMode(isDebugMode);
	}

	public void setOnPlayListener(NoahParty.OnPlayListener listener) {
		mOnPlayListener = listener;
	}

	NoahParty.OnPlayListener getOnPlayListener() {
		return mOnPlayListener;
	}
}
