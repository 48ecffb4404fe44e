/*
 * Sends whether the user agrees to the terms of use as a task posted to SquareThread, reporting
 * completion to the listener with no result value.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 利用規約
 */
class SquareTerms {
    public static void sendAgreementStatus(Context context, final boolean agree, OnFinishedListener<Void> listener) {
        SquareThread.getHandler().post(SquareNetworkTask.createSendTask(context, "terms agree", new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.termsAgree(agree);
            }
        }, listener));
    }
}
