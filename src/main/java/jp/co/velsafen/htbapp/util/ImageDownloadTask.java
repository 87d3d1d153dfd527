/*
 * Fetches an image over HttpURLConnection on an AsyncTask worker thread and decodes it to a
 * Bitmap. The static, package-visible download is shared with ImageManager. This task passes its
 * result, or null on any failure, to the Listener in onPostExecute, so setListener must be called
 * before execute for the result to reach anyone.
 */
package jp.co.velsafen.htbapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像をダウンロードし、結果をListenerに返す（失敗時はnull）
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "ImageDownloadTask";

    /**
     * Set as both the connect timeout and the read timeout: up to 15 s to connect and 15 s per
     * blocking read before an IOException ends the download with null.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;

    public interface Listener {
        /** UIスレッドで呼ばれる。失敗時はbitmapがnull */
        void onSuccess(Bitmap bitmap);
    }

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first URL given to execute is downloaded; any further arguments are ignored.
        return download(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (mListener != null) {
            mListener.onSuccess(bitmap);
        }
    }

    /**
     * URLの画像を取得してデコードする。HTTPエラー、通信エラー、デコード不可の場合はnull
     */
    static Bitmap download(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            // Any status of 400 or above counts as failure, and the body is not read.
            if (con.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            byte[] body = HttpManager.readInputStream(con.getInputStream());
            // An empty or missing body is a failure here, so BitmapFactory is never asked to
            // decode zero bytes.
            if (body == null || body.length == 0) {
                return null;
            }
            return BitmapFactory.decodeByteArray(body, 0, body.length);
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + url, e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is always
            // released.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
