/*
 * Holds the invite image URL and the QR code URL and turns them into a JSON object.
 */
package jp.synotia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 友達招待画像とQRコードのURL
 */
public class NoahPartyAppImage {
    private String mInviteImageUrl;
    private String mQrCodeUrl;

    /**
     * @param urls [0]が友達招待画像、[1]がQRコードのURL
     */
    NoahPartyAppImage(String[] urls) {
        // Throws ArrayIndexOutOfBoundsException if urls has fewer than two entries.
        mInviteImageUrl = urls[0];
        mQrCodeUrl = urls[1];
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("invite_image_url", mInviteImageUrl);
            json.put("qrcode_url", mQrCodeUrl);
        } catch (JSONException e) {
            SquareLog.e(false, e.getMessage(), e);
        }
        return json;
    }
}
