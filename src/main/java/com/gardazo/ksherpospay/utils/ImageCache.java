package com.gardazo.ksherpospay.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.network.sign.SignUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an advert image once into the app's cache folder. Run with execute(); an image
 * already cached is not fetched again.
 */
public class ImageCache extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "ImageCache";
    private static final String CACHE_DIR_NAME = "advert";
    private static final int TIMEOUT_MS = 20 * 1000;

    private String mUrl;
    private int mTryCount;

    /**
     * tryCount is how many times the download is attempted before giving up.
     */
    public ImageCache(String url, int tryCount) {
        mUrl = url;
        mTryCount = tryCount;
    }

    /**
     * The file an image URL is cached in, named by the MD5 of the URL. It exists only once the
     * download has finished.
     */
    private static File getCacheFile(String url) {
        File dir = new File(Application.getInstance().getCacheDir(), CACHE_DIR_NAME);
        return new File(dir, SignUtils.md5(url));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (TextUtils.isEmpty(mUrl)) {
            return false;
        }
        File file = getCacheFile(mUrl);
        if (file.exists()) {
            return true;
        }
        for (int i = 0; i < mTryCount; i++) {
            if (download(file)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.d(TAG, "cache " + mUrl + (result ? " done" : " failed"));
    }

    /**
     * Writes to a temporary file first and renames it when complete, so a broken download never
     * looks cached.
     */
    private boolean download(File file) {
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File temp = new File(dir, file.getName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return temp.renameTo(file);
        } catch (Throwable e) {
            e.printStackTrace();
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
