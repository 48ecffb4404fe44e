/*
 * Fetches invite text or a QR-code URL from the server and turns the invite text into an Android
 * Intent for the chosen sharing channel. getInviteText and getQrCodeUrl each post a
 * SquareNetworkTask to the SquareThread handler. There, callAPI opens the connection through
 * SquareNetwork and onNetworkResult parses the JSON reply. A SquareInvite remembers the MEANS_*
 * channel it was requested for. createInviteIntent later switches on that value to build the
 * matching intent from the subject, body and page URL.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー招待情報
 */
class SquareInvite {
    /**
     * The MEANS_* values also serve as indexes into MEANS_STRING, so their order must match it:
     * MEANS_FACEBOOK = 2 sends "fb".
     */
    public static final int MEANS_LINE = 0;
    public static final int MEANS_MAIL = 1;
    public static final int MEANS_FACEBOOK = 2;
    public static final int MEANS_SMS = 3;
    public static final int MEANS_TWITTER = 4;
    
    /**
     * This is the upper bound for valid means values. Adding a channel means updating this count,
     * MEANS_STRING and the switch in createInviteIntent together.
     */
    private static final int MEANS_COUNT = 5;
    private static final String[] MEANS_STRING = {"line", "mail", "fb", "sms", "twitter"};
    private static final String URI_LINE = "line://msg/text/";
    private static final String URI_TWITTER = "https://twitter.com/intent/tweet?text=";
    
    private int mMeans;
    private String mSubject;
    private String mBody;
    private String mUrl;
    
    /**
     * All three keys are required, and any missing one throws JSONException to the caller.
     */
    private static SquareInvite createFromJSON(JSONObject json, int means) throws JSONException {
        SquareInvite invite = new SquareInvite();
        
        invite.mMeans = means;
        invite.mSubject = json.getString("invite_subject");
        invite.mBody = json.getString("invite_body");
        invite.mUrl = json.getString("invite_page");
        
        return invite;
    }
    
    public int getMeans() { return mMeans; }
    public String getSubject() { return mSubject; }
    public String getBody() { return mBody; }
    public String getUrl() { return mUrl; }

    public static void getInviteText(final Context context, final int means, OnFinishedListener<SquareInvite> onFinishedListener) {
        // An out-of-range means, such as 5 or -1, returns at once without posting a task, so the
        // listener is never handed to anything.
        if (means < 0 || means >= MEANS_COUNT) return;
        
        SquareThread.getHandler().post(new SquareNetworkTask<SquareInvite>(context, "get invite text", onFinishedListener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                // means was range-checked before posting, so this index stays inside MEANS_STRING.
                return network.invite(MEANS_STRING[means]);
            }

            @Override
            public SquareInvite onNetworkResult(String contentString) {
                SquareInvite result = null;
                
                try {
                    JSONObject json = new JSONObject(contentString);
                    result = createFromJSON(json, means);
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // Unparsable JSON, or a missing invite_subject, invite_body or invite_page,
                    // fails the task with STATUS_NETWORK_ERROR and yields null.
                    fail(SquareManager.STATUS_NETWORK_ERROR, e.getMessage());
                }
                
                return result;
            }});
    }
    
    /**
     * The reply must be a JSON object, and its qrcode_url string is returned unchanged.
     */
    public static void getQrCodeUrl(Context context, OnFinishedListener<String> onFinishedListener) {
        SquareThread.getHandler().post(new SquareNetworkTask<String>(context, "get qrcode url", onFinishedListener) {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.getQrCodeUrl();
            }

            @Override
            public String onNetworkResult(String contentString) {
                String result = null;
                
                try {
                    JSONObject json = new JSONObject(contentString);
                    result = json.getString("qrcode_url");
                } catch (JSONException e) {
                    SquareLog.e(false, e.getMessage(), e);
                    // A missing qrcode_url also fails the task and yields null.
                    fail(SquareManager.STATUS_NETWORK_ERROR, e.getMessage());
                }
                
                return result;
            }});
    }

    /**
     * 招待メッセージ送信用インテントを生成
     */
    public Intent createInviteIntent() throws UnsupportedEncodingException {
        Intent intent = null;
        // The body and invite page URL, joined by a newline, form the text shared by every channel
        // except MEANS_FACEBOOK.
        String inviteText = mBody + "\n" + mUrl;
        
        SquareLog.d("invite text: " + inviteText);
        
        switch (mMeans) {
        case MEANS_MAIL:
            // メール
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            // A bare mailto: with ACTION_SENDTO leaves the recipient empty for the user to fill
            // in.
            intent.putExtra(Intent.EXTRA_TEXT, inviteText);
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            break;
            
        case MEANS_SMS:
            // SMS
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            // The message text is prefilled through the sms_body extra rather than EXTRA_TEXT.
            intent.putExtra("sms_body", inviteText);
            break;
            
        case MEANS_TWITTER:
            // Twitter
            String uri = URI_TWITTER + URLEncoder.encode(inviteText, "UTF-8");
            // URLEncoder encodes spaces as '+' in this query string, unlike SquareHttp, which
            // sends them as %20.
            SquareLog.d("intent url: " + uri);
            
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            break;
            
        // Only the invite page URL is opened, and the subject and body are not used for this
        // channel.
        case MEANS_FACEBOOK:
            // Facebook: 招待ページのURLを開く
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            break;
            
        case MEANS_LINE:
            // LINE
            String uriStr = URI_LINE + URLEncoder.encode(inviteText, "UTF-8");
            SquareLog.d("intent url: " + uriStr);
            
            // URI_LINE takes the encoded text as the last path segment.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
            break;
        }
        
        // The result is null if mMeans matches no case, which the range check in getInviteText
        // rules out for the objects it creates.
        return intent;
    }
}
