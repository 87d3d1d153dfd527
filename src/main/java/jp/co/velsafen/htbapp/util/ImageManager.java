/*
 * Downloads the first URL given to execute through ImageDownloadTask.download on a worker thread.
 * In onPostExecute, on the UI thread, it sets the Bitmap on the ImageView passed to the
 * constructor.
 */
package jp.co.velsafen.htbapp.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * 画像をダウンロードして指定のImageViewに表示する
 * new ImageManager(imageView).execute(url)
 */
public class ImageManager extends AsyncTask<String, Void, Bitmap> {

    private final ImageView mImageView;

    public ImageManager(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return ImageDownloadTask.download(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // 取得に失敗した場合は表示を変えない
        if (bitmap != null && mImageView != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
