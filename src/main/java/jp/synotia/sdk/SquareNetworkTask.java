/*
 * Base network task whose doInBackGround runs the subclass's callAPI through SquareNetwork.
 * Responses other than 200 and caught exceptions become fail() calls with a status, and a 200 body
 * goes to onNetworkResult. onFinished passes the outcome to the listener if one is set.
 * createSendTask wraps a plain APICallHelper for calls whose body is ignored.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * APIを呼び出し、結果をOnFinishedListenerに通知するタスク
 */
abstract class SquareNetworkTask<T> extends SquareTask<T> implements SquareNetwork.APICallHelper {
    private Context mContext;
    private String mName;
    private OnFinishedListener<T> mListener;

    public SquareNetworkTask(Context context, String name, OnFinishedListener<T> listener) {
        mContext = context;
        mName = name;
        mListener = listener;
    }

    /**
     * ステータス200で返ってきた本文を解析します
     */
    public abstract T onNetworkResult(String content);

    @Override
    public T doInBackGround() {
        try {
            // Passes itself as the APICallHelper, so the subclass's callAPI makes the request.
            SquareNetwork.ResponseData response = SquareNetwork.getInstance(mContext).getContentString(this);
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, such as 404, becomes STATUS_NETWORK_ERROR with the
                // code in the message.
                fail(SquareManager.STATUS_NETWORK_ERROR, mName + " failed: HTTP " + response.getStatusCode());
                return null;
            }
            return onNetworkResult(response.getContentString());
        } catch (IOException e) {
            SquareLog.e(false, e.getMessage(), e);
            fail(SquareManager.STATUS_NETWORK_ERROR, mName + " failed: " + e.getMessage());
        } catch (SquareException e) {
            // Keeps the exception's own status instead of the network error status.
            fail(e.getCode(), mName + " failed: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onFinished(int status, T result, String message) {
        // The listener may be null, and then the outcome is dropped.
        if (mListener != null) {
            mListener.onFinished(status, result, message);
        }
    }

    /**
     * 結果の本文を使わない送信用タスクを作成します
     */
    public static SquareNetworkTask<Void> createSendTask(Context context, String name, final SquareNetwork.APICallHelper helper, OnFinishedListener<Void> listener) {
        return new SquareNetworkTask<Void>(context, name, listener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return helper.callAPI(network);
            }

            @Override
            public Void onNetworkResult(String content) {
                // The body is ignored, so listeners of a send task always receive a null result.
                return null;
            }
        };
    }
}
