/*
 * Keeps the unread-notice count and the paging cursor for the notice list in a process-wide
 * singleton. It supplies the SquareLoadListBase hooks: reloadSetting picks the start id, callAPI
 * requests a page from that id, and parseJSON reads the page and records the last id for the next
 * call. getNoticeCountFromServer refreshes the cached count, and read posts a mark-as-read request
 * whose result is not reported.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ一覧を管理するモデルクラスです
 *
 */
class SquareNotice extends SquareLoadListBase<SquareNoticeInfo> {
	/** API引数のタイプ: 親密度が閾値に満たない友達の削除 */
	public static final String TYPE_FRIEND_AUTO = "friend_auto";

	/** API引数のタイプ: 友達が親密度上位3名に入った */
	public static final String TYPE_FRIEND_AUTO_ZERO = "friend_auto_zero";

	/** API引数のタイプ: 自分の友達削除 */
	public static final String TYPE_FRIEND_AUTO_RECEIVE = "friend_auto_recv";

	/** API引数のタイプ: 5人以上の友達追加がある */
	public static final String TYPE_FRIEND_MAX_OTHER = "friend_max_other";

	/** API引数のタイプ: 追加できる最大数まで達している */
	public static final String TYPE_FRIEND_MAX_SELF = "friend_max_self";

	/** API引数のタイプ: 友達申請からの友達追加 */
	public static final String TYPE_FRIEND_REQUEST = "friend_request";

	/** API引数のタイプ: 友達申請の承認による友達追加 */
	public static final String TYPE_FRIEND_APPROVAL = "friend_approval";

	/** API引数のタイプ: QRコードや招待などからの直接追加 */
	public static final String TYPE_GROUP_ADD = "group_add";

	/** API引数のタイプ: 広場への参加申請の結果 */
	public static final String TYPE_PLAZA_REQUEST = "hiroba_request";

	/** API引数のタイプ: 広場解散による除名通知 */
	public static final String TYPE_PLAZA_END = "hiroba_end";

	/** API引数のタイプ: 広場への参加招待 */
	public static final String TYPE_PLAZA_INVITE = "hiroba_invite";

	/** API引数のタイプ: 閉じた広場の承認待ち通知 */
	public static final String TYPE_PLAZA_APPROVAL = "hiroba_approval";

	/** API引数のタイプ: チュートリアル達成通知(広場) */
	public static final String TYPE_TUTORIAL_PLAZA = "tutorial_hiroba";

	/** API引数のタイプ: チュートリアル達成通知(友達招待) */
	public static final String TYPE_TUTORIAL_FRIEND = "tutorial_friend";

	/** API引数のタイプ: アプリ招待による友達追加 */
	public static final String TYPE_APP_INVITE = "app_invite";

	private static SquareNotice INSTANCE = null;

	private Context mContext;
	private int mNoticeCount = 0;

	// ページング中に指定するIDのキャッシュ
	private String mStartId = null;
	private String mLastId = null;

	private SquareNotice(Context c) {
		mContext = c;
	}

	/**
	 * Lazy, synchronized creation; only the first caller's context is kept.
	 */
	public static synchronized SquareNotice getInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new SquareNotice(context);
		}

		return INSTANCE;
	}

	/**
	 * 現在のお知らせ数を取得します<br>
	 * お知らせ件数は、最後にサーバからの取得に成功した値を保持します<br>
	 * @return お知らせ件数
	 */
	public int getNoticeCount() {
		return mNoticeCount;
	}

	/**
	 * サーバからお知らせ件数を取得します。<br>
	 * 取得した値は{@link #getNoticeCount()}から取得できます
	 * @param listener 処理完了時の通知
	 */
	public void getNoticeCountFromServer(final OnFinishedListener<Integer> listener) {
		// Runs on the SquareThread handler. The response body is parsed for its "count" field.
		SquareThread.getHandler().post(new SquareNetworkTask<Integer>(mContext, "get notice count", listener) {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network) throws IOException,
					SquareException {
				return network.noticeCount();
			}

			@Override
			public Integer onNetworkResult(String string) {
				// If parsing fails, the result stays 0, mNoticeCount keeps its previous value, and
				// the task is failed with a network error.
				Integer result = 0;
				try {
					JSONObject json = new JSONObject(string);
					result = json.getInt("count");
					// The cached count is updated only after a successful parse.
					mNoticeCount = result;
				} catch (JSONException e) {
					fail(SquareManager.STATUS_NETWORK_ERROR, "get notice count failed");
				}
				return result;
			}
		});
	}

	/**
	 * お知らせを一覧に追加する前にキャッシュなどを初期化します
	 * @param isAll 全て読み込み直すならtrue、そうでなければfalse
	 */
	@Override
	protected void reloadSetting(boolean isAll) {
		// A full reload, or no page loaded yet, restarts from the first page (null start id).
		// Otherwise paging continues from the last id recorded by parseJSON.
		if(isAll || mLastId == null) {
			mStartId = null;
		} else {
			mStartId = mLastId;
		}
	}

	/**
	 * お知らせ一覧を取得するAPIを呼び出します
	 * @return 通信の結果
	 */
	@Override
	public HttpURLConnection callAPI(SquareNetwork network)
			throws IOException, SquareException {
		return network.noticeList(getUpdateItems(), mStartId);
	}

	@Override
	protected ArrayList<SquareNoticeInfo> parseJSON(String string)
			throws JSONException, ParseException {
		JSONObject json = new JSONObject(string);
		// "last_id" is required; if it is missing, getString throws a JSONException and the page
		// is not parsed.
		mLastId = json.getString("last_id");
		int count = json.getInt("count");
		// More pages are assumed when the server returned at least the requested item count.
		// Example: with 20 requested, a count of 20 gives true and a count of 13 gives false.
		setHasNextItemOnServer(count >= getUpdateItems());

		JSONArray array = json.getJSONArray("data_list");
		ArrayList<SquareNoticeInfo> notices = new ArrayList<SquareNoticeInfo>();
		for(int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			SquareNoticeInfo notice = SquareNoticeInfo.createNoticeInfoFromJSON(obj);
			notices.add(notice);
		}
		return notices;
	}

	public static void read(Context context, final String noticeId) {
		// Fire-and-forget: the listener is null, so the outcome of the read request is not
		// reported.
		SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "notice read", new SquareNetwork.APICallHelper() {
			@Override
			public HttpURLConnection callAPI(SquareNetwork network)
					throws IOException, SquareException {
				return network.noticeRead(noticeId);
			}
		}, null));
	}
}
