/*
 * Downloads an image in the background and decodes it into a Bitmap, but only when the server
 * answers 200 and the body is no larger than maximumSize bytes. In every other case, including
 * network errors, the task returns null. The url and maximumSize fields are read when
 * doInBackground runs, so setter calls after that have no effect on the current run.
 */
package com.dorbevex.android.internal.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<Void, Void, Bitmap> {

    private final Ln logger = new Ln(getClass());

    private String url;
    /**
     * A boxed value, so if it is null the comparison in doInBackground throws while unboxing, the
     * catch handles it, and the result is null.
     */
    private Integer maximumSize;

    /**
     * Creates a task downloading the image at the given URL.
     * @param url  image String.
     * @param maximumSize  value in bytes.
     */
    public ImageDownloaderTask(String url, Integer maximumSize) {
        this.url = url;
        this.maximumSize = maximumSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(Integer maximumSize) {
        this.maximumSize = maximumSize;
    }

    @Override
    protected Bitmap doInBackground(Void... data) {
        Bitmap res = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            URL imageUrl = new URL(url);
            urlConnection = (HttpURLConnection) imageUrl.openConnection();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                // Reads the whole body into memory before the size check. An oversized image is
                // fully downloaded and then discarded.
                byte[] buffer = IOUtils.toByteArray(inputStream);
                int sizeImage = buffer.length;

                //Check if image size is lower than maximumSize.
                if (sizeImage > maximumSize) {
                    logger.d("Image size is greater than the allowed specifications. " +
                            "Actual Image Size  : " + sizeImage
                            + "B , Maximum Allowed Size : " + maximumSize + "B .");
                } else {
                    logger.d("Image size :" + sizeImage + " B .");
                    // decodeByteArray returns null for bytes it can't decode, so a 200 reply may
                    // still give a null bitmap.
                    res = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                }
            }
        } catch (Exception e) {
            logger.d("Error downloading image from " + url);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

        return res;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
    }
}
