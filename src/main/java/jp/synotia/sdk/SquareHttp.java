/*
 * Builds and opens HttpURLConnections for GET requests and for form-encoded POST requests. Every
 * path goes through createConnection, which applies the shared 30-second connect and read
 * timeouts, the User-Agent, an x-party-language header from the default locale and any extra
 * Header objects. get then connects, while post first writes the encoded body. encodeParams joins
 * parameters as key=value pairs, with spaces sent as %20. The caller gets the connection back and
 * reads the status and response from it.
 */
package jp.synotia.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP通信を司る
 */
class SquareHttp {
    /** パラメータ用文字エンコーディング */
    private static final String UTF_8 = "UTF-8";
    /** タイムアウト */
    private static final int TIMEOUT = 30000;
    
    private static final String HEADER_X_PARTY_LANGUAGE = "x-party-language";

    public static HttpURLConnection get(String ua, String url) throws IOException {
        // No query string is added here, and redirects are followed.
        return get(ua, url, true, null);
    }

    /**
     * GETメソッドでアクセス
     */
    public static HttpURLConnection get(String ua, String url, Map<String, String> params) throws IOException {
        return get(ua, url, params, true);
    }

    public static HttpURLConnection get(String ua, String url, Map<String, String> params, boolean followsRedirect) throws IOException {
        // Appends "?" even when params is empty, so the URL then ends in a bare "?". params must
        // not be null, because encodeParams iterates it.
        return get(ua, url + "?" + encodeParams(params, UTF_8), followsRedirect, null);
    }

    /**
     * GETメソッドでアクセス
     */
    public static HttpURLConnection get(String ua, String url, boolean followsRedirect, Header[] headers) throws IOException {
        SquareLog.v("UA:" + ua);
        SquareLog.v("URL:" + url);
        
        HttpURLConnection conn = createConnection(url, ua, followsRedirect, headers);
        conn.setRequestMethod("GET");
        conn.connect();
        
        return conn;
    }
    
    public static HttpURLConnection post(String ua, String url, Map<String, String> params) throws IOException {
        return post(ua, url, params, true);
    }

    /**
     * 共通POST処理
     */
    public static HttpURLConnection post(String ua, String url, Map<String, String> params, boolean followsRedirect) throws IOException {
        // POST requests get only the default headers from createConnection, and no extra Header
        // objects.
        HttpURLConnection conn = createConnection(url, ua, followsRedirect, null);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);   // POSTを許可

        conn.setRequestProperty("Accept-Charset", UTF_8);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + UTF_8);

        // パラメータをエンコードして文字列化
        String data = encodeParams(params, UTF_8);

        SquareLog.v("POST DATA: " + data);

        // getOutputStream opens the connection itself, so the connect() call after the body is
        // written has nothing left to do.
        OutputStream out = conn.getOutputStream();
        try {
            out.write(data.getBytes(UTF_8));
        }
        finally {
            out.close();
        }
        
        conn.connect();
        
        return conn;
    }
    
    public static HttpURLConnection createConnection(String url, String ua, boolean followsRedirect, Header[] headers) throws IOException {
        URL urlObj = new URL(url);
        
        HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
        conn.setInstanceFollowRedirects(followsRedirect);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("User-Agent", ua);
        
        String language = Locale.getDefault().getLanguage();
        // An empty language still sends the header, with an empty value.
        if (language == null) language = "";
        conn.setRequestProperty(HEADER_X_PARTY_LANGUAGE, language);
        
        if (headers != null) {
            for (Header header : headers) {
                // These are applied after the defaults, and setRequestProperty replaces values, so
                // a Header named User-Agent or x-party-language overrides the default.
                header.setToConnection(conn);
            }
        }
        
        return conn;
    }
    
    /**
     * パラメータをエンコード
     */
    private static String encodeParams(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        StringBuilder data = new StringBuilder();
        String separator = "";

        // Pair order follows the map's iteration order. For example, an insertion-ordered map
        // {a=1, b=x y} yields a=1&b=x%20y.
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = urlEncode(param.getKey(), encoding);
            String value = urlEncode(param.getValue(), encoding);
            
            data.append(separator).append(key).append('=').append(value);
            separator = "&";
        }
        
        return data.toString();
    }
    
    /**
     * URLエンコード
     */
    private static String urlEncode(String s, String encoding) throws UnsupportedEncodingException {
        // URLEncoder#encodeは" "→"+"のエンコードをするため、"+"を"%20"に置き換える。
        
        String value = URLEncoder.encode(s, encoding);
        // URLEncoder already turns a literal plus into %2B, so every '+' here came from a space
        // and the swap cannot corrupt real plus signs.
        if (value.indexOf("+") != -1) value = value.replaceAll("\\+", "%20");
        
        return value;
    }
    
    /**
     * A name/value pair applied through setRequestProperty, so it replaces rather than adds to an
     * existing header of the same name.
     */
    public static class Header {
        String mName;
        String mValue;
        public Header(String name, String value) {
            mName = name;
            mValue = value;
        }
        
        public void setToConnection(HttpURLConnection connection) {
            connection.setRequestProperty(mName, mValue);
        }
    }
}
