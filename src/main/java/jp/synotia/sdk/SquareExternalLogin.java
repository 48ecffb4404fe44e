/*
 * Builds the web login and account registration URLs inside UrlTask on SquareThread's handler.
 * UrlTask turns a null URL into an unauthorized failure and forwards the status, URL and message
 * to the listener.
 */
package jp.synotia.sdk;

import android.content.Context;

/**
 * Webログイン/アカウント登録ページのURLを作成します
 */
class SquareExternalLogin {

    /**
     * @param isSwitch 別のアカウントに切り替えるならtrue
     */
    public static void getLoginUrl(final Context context, final boolean isSwitch, final OnFinishedListener<String> listener) {
        SquareThread.getHandler().post(new UrlTask(listener) {
            @Override
            public String doInBackGround() {
                // The nonce from the login manager goes into the login URL.
                String nonce = SquareLoginManager.getInstance(context).getNonce();
                return checkUrl(SquareNetwork.getInstance(context).createLoginUrl(isSwitch, nonce));
            }
        });
    }

    public static void getRegisterAccountUrl(final Context context, final OnFinishedListener<String> listener) {
        SquareThread.getHandler().post(new UrlTask(listener) {
            @Override
            public String doInBackGround() {
                return checkUrl(SquareNetwork.getInstance(context).createRegisterAccountUrl());
            }
        });
    }

    /**
     * URLはアクセストークンを含むため、ログインできなければ作成できません
     */
    private abstract static class UrlTask extends SquareTask<String> {
        private OnFinishedListener<String> mListener;

        UrlTask(OnFinishedListener<String> listener) {
            mListener = listener;
        }

        /**
         * Calls fail() with the unauthorized status when url is null; the url is returned either
         * way.
         */
        String checkUrl(String url) {
            if (url == null) {
                fail(SquareManager.STATUS_UNAUTHORIZED, "not logged in");
            }
            return url;
        }

        @Override
        public void onFinished(int status, String url, String message) {
            // mListener is called directly, so it must not be null.
            mListener.onFinished(status, url, message);
        }
    }
}
