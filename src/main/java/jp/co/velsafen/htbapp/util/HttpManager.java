/*
 * Wraps HttpURLConnection to send GET, form POST, JSON POST and multipart upload requests, and
 * returns the response body as a String. Each request method opens its own connection and applies
 * the 15-second timeouts where it sets them. It then writes any body, reads the error stream for
 * status 400 and above or the normal stream otherwise, reads that stream fully through
 * readInputStream, and disconnects in finally. Two optional settings on the instance are shared
 * across calls: a Content-Type header and a charset that getQueryString uses to URL-encode values.
 * Both must be set before the request they should affect.
 */
package jp.co.velsafen.htbapp.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpManager {

    final static boolean DEBUG = false;

    static final String TAG = "HttpManager";

    /**
     * Marks the start and end of the single multipart part. Both upload methods build the
     * Content-Type boundary from this same constant, so the header and the body always agree.
     */
    private static final String BOUNDARY = "*****";
    private static final String TWO_HYPHENS = "--";
    private static final String CRLF = "\r\n";

    /**
     * 15,000 ms, used as both the connect and read timeout by doGet, doPost and doPostJson. The
     * two upload methods do not apply it.
     */
    public final int TIMEOUT_MILLIS = 15 * 1000;

    /**
     * When null, this class sets no Content-Type request property.
     */
    private String contentType;

    /**
     * When null, getQueryString appends values as they are, without URL-encoding.
     */
    private String charsetToEncode;

    /**
     * Plain GET with no parameters, decoding the body as UTF-8.
     */
    public String doGet(String url) throws IOException {
        return doGet(url, null, "UTF-8");
    }

    public String doGet(String url, Map<String, String> parameters, String charset) throws IOException {

        String queryString = getQueryString(parameters);

        if (queryString != null && queryString.trim().length() > 0) {
            url += "?" + queryString;
        }

        URL getUrl = new URL(url);

        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) getUrl.openConnection();

            if (this.contentType != null) {
                con.setRequestProperty("Content-Type", this.contentType);
            }

            con.setRequestMethod("GET");
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);

            con.connect();

            InputStream is;
            int responseCode = con.getResponseCode();
            // For status 400 or above, getErrorStream is read so the server's error body is
            // returned like a normal body rather than raising an exception.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.d(TAG, "Error code: " + responseCode);
                is = con.getErrorStream();
            } else {
                is = con.getInputStream();
            }

            byte[] body = readInputStream(is);

            // Unlike the POST methods, doGet also treats an empty body as failure, so a
            // zero-length response throws IOException.
            if (body == null || body.length == 0) {
                throw(new IOException());
            }

            return new String(body, charset);

        } catch (IOException e) {
            // Rethrows unchanged; the finally block still disconnects.
            throw(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * パラメーターをセットしてメソッドをよびだす
     * @param url String
     * @param parameters Map
     * @param charset String
     * @return String
     * @throws IOException
     */
    public String doPost(String url, Map<String, String> parameters, String charset) throws IOException {
        // Values are URL-encoded only if setCharsetToEncode was called. The query is then turned
        // into bytes in charset, e.g. {a=1,b=2} becomes a=1&b=2 in the map's iteration order.
        String queryString = getQueryString(parameters);
        // An empty map, or one whose values are all null, gives no query string and sends no body.
        return doPost(url, queryString != null ? queryString.getBytes(charset) : null, charset);
    }

    /**
     * POSTメソッド（JSONオブジェクトをストリームに出力）
     *
     * @param url String
     * @param parameters String
     * @param charset String
     * @return String
     * @throws IOException
     */
    public String doPostJson(String url, String parameters, String charset) throws IOException {

        URL postUrl = new URL(url);

        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) postUrl.openConnection();

            if (this.contentType != null) {
                con.setRequestProperty("Content-Type", this.contentType);
            }

            con.setRequestMethod("POST");
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.setDoOutput(true);
            con.setDoInput(true);

            con.connect();

            // A null or empty string skips writing, so the POST goes out with no body.
            if (parameters != null && parameters.length() != 0) {

                OutputStream os= con.getOutputStream();
                // PrintStream encodes with the platform default charset; the charset argument is
                // used only to decode the response.
                PrintStream ps = new PrintStream(os);
                ps.print(parameters);
                ps.close();

                os.flush();
                os.close();
            }

            InputStream is;
            int responseCode = con.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.d(TAG, "Error code: " + responseCode);
                is = con.getErrorStream();
            } else {
                is = con.getInputStream();
            }

            // If reading fails, body is null and the call fails with an IOException.
            byte[] body = readInputStream(is);
            if (body == null) {
                throw(new IOException());
            }

            return new String(body, charset);

        } catch (IOException e) {
            throw(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * ファイルアップロード共通処理。
     * RFC1867の仕様で、POSTメソッドをmultipart/form-data形式でアップロードする。
     *
     * @param url
     * @param fieldName フィールド名
     * @param filePath アップロードするファイルパス
     * @return レスポンス本文
     * @throws IOException
     */
    public String doFileUpload(String url, String fieldName, String filePath) throws IOException {
        URL fileUrl = new URL(url);

        HttpURLConnection bcon = null;
        FileInputStream fis = null;

        try {
            bcon = (HttpURLConnection)fileUrl.openConnection();
            bcon.setRequestMethod("POST");
            bcon.setUseCaches(false);
            bcon.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // known total length and is not buffered whole in memory.
            bcon.setChunkedStreamingMode(0);

            bcon.setRequestProperty("Connection", "Keep-Alive");
            bcon.setRequestProperty("Cache-Control", "no-cache");
            bcon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            // Every request property must be set before this line, since getting the output stream
            // starts the connection.
            DataOutputStream opstrm = new DataOutputStream(bcon.getOutputStream());
            // Writes one part: the opening boundary line, its headers, then a blank line
            // separating the headers from the file bytes. writeBytes keeps only the low byte of
            // each char, so non-ASCII characters in fieldName or filePath are cut to that byte.
            opstrm.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            opstrm.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + filePath + "\"" + CRLF);
            opstrm.writeBytes("Content-Type: application/octet-stream" + CRLF);
            opstrm.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
            opstrm.writeBytes(CRLF);

            // ファイルアクセス用
            byte[] buf  = new byte[1024];
            // Opened after the headers are written; closed in finally.
            fis = new FileInputStream(filePath);

            int readSize;
            // read returns -1 only at end of file, so the loop copies every chunk, up to 1024
            // bytes each.
            while ((readSize = fis.read(buf, 0,  1024)) > -1) {
                opstrm.write(buf, 0, readSize);
            }
            // The CRLF ends the file data, and the boundary followed by two hyphens closes the
            // multipart body.
            opstrm.writeBytes(CRLF);
            opstrm.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
            opstrm.flush();
            opstrm.close();

            // レスポンスを取得
            InputStream is;
            int responseCode = bcon.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.d(TAG, "Error code: " + responseCode);
                is = bcon.getErrorStream();
            } else {
                is = bcon.getInputStream();
            }

            byte[] readBytes = readInputStream(is);
            if (readBytes == null) {
                throw(new IOException());
            }

            // The response is always decoded as UTF-8, since there is no charset parameter.
            return new String(readBytes, "UTF-8");

        } catch (IOException e) {
            throw(e);
        } finally {
            if (bcon != null) {
                bcon.disconnect();
            }
            // fis stays null if the failure happened before the file was opened; otherwise it is
            // closed after disconnecting.
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Sends the same multipart request as the path-based overload, but the part content is
     * writeBytes held in memory. Here filePath is only sent as the filename in Content-Disposition
     * and is never read.
     */
    public String doFileUpload(String url, String fieldName, String filePath, byte[] writeBytes) throws IOException {

        URL fileUrl = new URL(url);

        HttpURLConnection bcon = null;

        try {
            bcon = (HttpURLConnection)fileUrl.openConnection();
            bcon.setRequestMethod("POST");
            bcon.setUseCaches(false);
            bcon.setDoOutput(true);
            bcon.setChunkedStreamingMode(0);

            bcon.setRequestProperty("Connection", "Keep-Alive");
            bcon.setRequestProperty("Cache-Control", "no-cache");
            bcon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            DataOutputStream opstrm = new DataOutputStream(bcon.getOutputStream());
            opstrm.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            opstrm.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + filePath + "\"" + CRLF);
            opstrm.writeBytes("Content-Type: application/octet-stream" + CRLF);
            opstrm.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
            opstrm.writeBytes(CRLF);

            // ファイルアクセス用
            opstrm.write(writeBytes);

            opstrm.writeBytes(CRLF);
            opstrm.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
            opstrm.flush();
            opstrm.close();

            // レスポンスを取得
            InputStream is;
            int responseCode = bcon.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.d(TAG, "Error code: " + responseCode);
                is = bcon.getErrorStream();
            } else {
                is = bcon.getInputStream();
            }

            byte[] readBytes = readInputStream(is);
            if (readBytes == null) {
                throw(new IOException());
            }

            return new String(readBytes, "UTF-8");

        } catch (IOException e) {
            throw(e);
        } finally {
            if (bcon != null) {
                bcon.disconnect();
            }
        }
    }

    /**
     * Follows the same flow as doPostJson but writes raw bytes. A null array sends no body, while
     * an empty array is written as zero bytes.
     */
    public String doPost(String url, byte[] parameters, String charset) throws IOException {

        URL postUrl = new URL(url);

        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) postUrl.openConnection();

            if (this.contentType != null) {
                con.setRequestProperty("Content-Type", this.contentType);
            }

            con.setRequestMethod("POST");
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.setDoOutput(true);
            con.setDoInput(true);

            con.connect();

            if (parameters != null) {

                OutputStream os= con.getOutputStream();
                os.write(parameters);

                os.flush();
                os.close();
            }

            InputStream is;
            int responseCode = con.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.d(TAG, "Error code: " + responseCode);
                is = con.getErrorStream();
            } else {
                is = con.getInputStream();
            }

            byte[] body = readInputStream(is);
            // An empty body comes back as an empty string; only a failed read throws.
            if (body == null) {
                throw(new IOException());
            }

            return new String(body, charset);

        } catch (IOException e) {
            throw(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * queryString作成
     * @param parameters Map
     * @return String
     * @throws IOException
     */
    public String getQueryString(Map<String, String> parameters) throws IOException {
        // Returns null for a null or empty map, and also when every value is null, so callers
        // check for null rather than for an empty string.
        if (parameters == null || parameters.size() == 0) {
            return null;
        }

        String name;
        String value;

        String queryString = null;

        // Only values are encoded, never keys; pair order follows the map's iterator.
        for (Iterator<String> it = parameters.keySet().iterator(); it.hasNext();) {
            name = it.next();

            // Null values are skipped entirely, so {a=null,b=2} gives b=2.
            Object objValue = parameters.get(name);
            if (objValue == null) {
                continue;
            }

            value = objValue.toString();

            if (this.charsetToEncode != null) {
                value = URLEncoder.encode(value, this.charsetToEncode);
            }

            // The first pair starts from an empty string and later pairs get a leading '&'. For
            // example, {a=1,b=x y} with charset UTF-8 gives a=1&b=x+y.
            queryString = queryString == null ? "" : queryString + "&";
            queryString += name + "=" + value;
        }

        return queryString;
    }

    /**
     * @param contentType Set content type header
     */
    public void setContentType(String contentType) {
        // Applies only to doGet, doPost and doPostJson; the upload methods always set their own
        // multipart type.
        this.contentType = contentType;
    }

    /**
     * Set charset for encoding parameter value
     * @param  charsetToEncode
     */
    public void setCharsetToEncode(String charsetToEncode) {
        this.charsetToEncode = charsetToEncode;
    }

    /**
     * Returns null on any read failure and always closes the stream. A read of 0 bytes also ends
     * the loop. A null instream throws inside the try, so it is logged and null is returned; the
     * request methods above turn that null into an IOException.
     */
    public static byte[] readInputStream(InputStream instream) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            for (;;) {
                int rsize = instream.read(buffer);
                if (rsize <= 0) {
                    break;
                }
                os.write(buffer, 0, rsize);
            }
            return os.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                os.close();
                // The null check keeps finally from throwing a second time when no stream was
                // given.
                if (instream != null) {
                    instream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }
}
