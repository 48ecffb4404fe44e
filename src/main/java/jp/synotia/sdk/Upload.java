/*
 * Posts a multipart/form-data body of text fields plus at most one file. Callers set headers,
 * params and file data first; doUpload then writes each part with a fixed boundary, closes the
 * body and returns the connected connection for the caller to read.
 */
package jp.synotia.sdk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * multipart/form-dataでのアップロード
 */
class Upload {
    private static final String BOUNDARY = "----SquareUploadBoundary";
    private String mUserAgent;
    private String mUrl;
    private SquareHttp.Header[] mHeaders = null;
    private Map<String, String> mParams = null;
    private String mFileKey = null;
    private String mFileName = null;
    private byte[] mFileData = null;
    private String mFileType = null;

    public Upload(String ua, String url) {
        mUserAgent = ua;
        mUrl = url;
    }

    public void setHeaders(SquareHttp.Header[] headers) {
        mHeaders = headers;
    }

    public void setParams(Map<String, String> params) {
        mParams = params;
    }

    /**
     * A second call replaces the earlier file, since only one set of file fields is kept.
     */
    public void addUploadData(String key, String fileName, byte[] data, String contentType) {
        mFileKey = key;
        mFileName = fileName;
        mFileData = data;
        mFileType = contentType;
    }

    public HttpURLConnection doUpload() throws IOException {
        HttpURLConnection conn = SquareHttp.createConnection(mUrl, mUserAgent, true, mHeaders);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        try {
            if (mParams != null) {
                for (Map.Entry<String, String> param : mParams.entrySet()) {
                    // Each param is one part; for key a and value b it writes --boundary,
                    // name="a", a blank line, then b and CRLF, all as UTF-8.
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            // No file part is written when no data was added; params are likewise skipped when
            // null.
            if (mFileData != null) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + mFileKey
                        + "\"; filename=\"" + mFileName + "\"\r\nContent-Type: " + mFileType + "\r\n\r\n").getBytes("UTF-8"));
                out.write(mFileData);
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter ends with --, and is written even when there are no parts.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
        conn.connect();
        return conn;
    }
}
