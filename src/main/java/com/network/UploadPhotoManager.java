/*
 * Uploads a bitmap as JPEG, or the content behind a Uri, as the raw body of a request to the API
 * host, each on an AsyncTask. The static entry points build the task, which picks POST without an
 * image id and PUT with one unless a method is given. The task appends the endpoint and id to
 * APIManager's base URL, sends the stored token in an X-TOKEN header, writes the body in chunks of
 * up to 1024 bytes, then reads the reply. The outcome goes to an UploadProgressListener:
 * onUploadStarted and onProgress run on the UI thread, while onUploadSuccess and onUploadFailed
 * are called from the background thread.
 */
package com.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPhotoManager {

    /**
     * Created eagerly; the upload entry points are static and do not go through this instance.
     */
    private static final UploadPhotoManager ourInstance = new UploadPhotoManager();

    public static UploadPhotoManager getInstance() {
        return ourInstance;
    }

    private UploadPhotoManager() {

    }

    /**
     * A non-null imageId picks the constructor that appends it to the URL, and a null or empty
     * connectionMethod leaves the task to choose POST or PUT itself. As with any AsyncTask,
     * execute must be called from the main thread, and each task object runs only once.
     */
    public static void uploadBitmap(Context context, Bitmap photoToUpload, String endpoint, String imageId,
                                    String  connectionMethod, UploadProgressListener progressListener){
        UploadBitmapTask task;
        if(imageId != null) {
            task = new UploadBitmapTask(context, imageId, endpoint, progressListener);
        }else {
            task = new UploadBitmapTask(context, endpoint, progressListener);
        }
        task.connectionMethod = connectionMethod;

        task.execute(photoToUpload);
    }
    /**
     * Unlike uploadBitmap, this has no method override: the request is POST without imageId and
     * PUT with one, and the body is sent as image/mp4.
     */
    public static void uploadFile(Context context, Uri uri, String endpoint, String imageId,
                                  UploadProgressListener progressListener){
        uploadVideoTask task;
        if(imageId != null) {
            task = new uploadVideoTask(context, imageId, endpoint, progressListener);

        }else {
            task = new uploadVideoTask(context, endpoint, progressListener);
        }

        task.execute(uri);
    }

    /**
     * Reads line by line and appends a newline after each line, so line endings become \n and
     * non-empty text always ends with one. An IOException partway through returns the text read so
     * far, and the stream is closed in every case. Bytes are decoded with the platform default
     * charset.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * The constructor sets the task state, and uploadBitmap sets connectionMethod, before execute;
     * after that the fields are only read.
     */
    public static class UploadBitmapTask  extends AsyncTask<Bitmap, Integer, String> {
        Context context;
        String imageId;
        private String endpoint = "";
        /**
         * Empty or null means the method is derived from imageId.
         */
        String connectionMethod="";

        UploadProgressListener progressListener;

        public UploadBitmapTask(Context context, String imageId, String endpoint, UploadProgressListener progressListener) {
            this.progressListener = progressListener;
            this.imageId = imageId;
            this.context = context;
            this.endpoint = endpoint;
        }

        public UploadBitmapTask(Context context, String endpoint, UploadProgressListener progressListener) {
            this.progressListener = progressListener;
            this.context = context;
            this.endpoint = endpoint;
        }

        @Override
        protected void onPreExecute() {
            if (progressListener != null)
                progressListener.onUploadStarted();
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            try {
                // For example, base B, endpoint /photos and imageId 7 give B/photos/7.
                String newUrl = APIManager.getInstance().getBaseUrl() + endpoint;
                if(imageId != null )
                    newUrl = newUrl + "/" + imageId;

                URL url = new URL(newUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "image/jpeg");
                // The token comes from APIManager's in-memory copy, so loadSavedToken or saveToken
                // must have run for it to be set.
                conn.setRequestProperty("X-TOKEN", APIManager.getInstance().getToken());
                // An explicit method wins; otherwise no imageId means POST and an imageId means
                // PUT. For example, connectionMethod "" with imageId "7" gives PUT.
                if(connectionMethod != null && !connectionMethod.equals(""))
                    conn.setRequestMethod(connectionMethod);
                else{
                    if ( imageId == null) // doing a POST if no image id is given
                        conn.setRequestMethod("POST");
                    else
                        conn.setRequestMethod("PUT");
                }
                OutputStream out = conn.getOutputStream();
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                // The whole image is first compressed in memory to JPEG at quality 90, so the
                // total length is known for progress.
                params[0].compress(Bitmap.CompressFormat.JPEG, 90, outstr);

                byte[] buffer = outstr.toByteArray();
                Log.d("NETWORK DEBUG", "TOTAL SIZE: "+buffer.length);
                int bytesSent = 0;
                // Sends at most 1024 bytes per write and publishes the percent sent after each
                // write. For a 2500-byte image the chunks are 1024, 1024 and 452, and the integer
                // percents are 40, 81 and 100. An empty buffer publishes nothing.
                while (bytesSent<buffer.length) {
                    int chunkLength = Math.min(buffer.length - bytesSent, 1024);
                    Log.d("NETWORK DEBUG", "CHUNK SIZE: "+chunkLength);
                    out.write(buffer, bytesSent, chunkLength);
                    Log.d("NETWORK DEBUG", "WRITING AT INDEX: "+bytesSent);
                    bytesSent += chunkLength;
                    publishProgress(bytesSent * 100 / buffer.length);
                    Log.d("NETWORK DEBUG", "BYTES SENT: "+bytesSent);
                }

                outstr.close();
                out.close();

                conn.connect();
                // Only 200 counts as success; any other status, including other 2xx codes, goes to
                // onUploadFailed with the text of the error stream.
                int serverResponseCode = conn.getResponseCode();
                if (serverResponseCode ==  HttpURLConnection.HTTP_OK) {
                    InputStream is = new BufferedInputStream(conn.getInputStream());
                    String imageJsonString = convertStreamToString(is);
                    if (progressListener != null)
                        progressListener.onUploadSuccess(imageJsonString);
                    return imageJsonString;
                } else{
                    InputStream is = new BufferedInputStream(conn.getErrorStream());
                    String imageJsonString = convertStreamToString(is);
                    if (progressListener != null)
                        progressListener.onUploadFailed(imageJsonString);
                    return imageJsonString;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (progressListener != null)
                    progressListener.onUploadFailed(e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("NETWORK DEBUG", "Response from server: "+ result);
            super.onPostExecute(result);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d("NETWORK DEBUG", "UPLOAD PROGRESS" + values[0]);
            if (progressListener != null)
                progressListener.onProgress(values[0]);
        }

    }


    /**
     * Sends the content behind a Uri, read through the Context's ContentResolver, as the request
     * body. It has no method override and publishes no progress, so onProgress is never called for
     * this task.
     */
    public static class uploadVideoTask extends AsyncTask<Uri, Integer, String> {
        Context context;
        String imageId;
        private String endpoint = "";

        UploadProgressListener progressListener;

        public uploadVideoTask(Context context, String imageId, String endpoint, UploadProgressListener progressListener) {
            this.progressListener = progressListener;
            this.imageId = imageId;
            this.context = context;
            this.endpoint = endpoint;
        }

       public uploadVideoTask(Context context, String endpoint, UploadProgressListener progressListener){
           this.progressListener = progressListener;
           this.context = context;
           this.endpoint = endpoint;
       }

        @Override
        protected void onPreExecute() {
            if (progressListener != null)
                progressListener.onUploadStarted();
        }


        @Override
        protected String doInBackground(Uri... params) {

            String newUrl = APIManager.getInstance().getBaseUrl() + endpoint;
            if(imageId != null )
                 newUrl = newUrl + "/" + imageId;
                        try {
                            URL url = new URL(newUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "image/mp4");
                            connection.setRequestProperty("X-TOKEN", APIManager.getInstance().getToken());
                            if (imageId == null)
                                connection.setRequestMethod("POST");
                            else
                                connection.setRequestMethod("PUT");

                            OutputStream out = connection.getOutputStream();

                            // Opening the Uri can fail with FileNotFoundException, which is an
                            // IOException and is reported by the outer catch.
                            InputStream is = context.getContentResolver().openInputStream(params[0]);

                            // Reads chunks of up to 1024 bytes and sends the bytes each read
                            // returned. The loop stops at the end of the stream (-1).
                            final int MAX_BUFFER_SIZE = 1024;

                            byte[] buffer = new byte[MAX_BUFFER_SIZE];
                            int bytesRead = is.read(buffer, 0, MAX_BUFFER_SIZE);

                            // A failure while copying calls onUploadFailed and returns
                            // "outofmemoryerror" or "error" as the result.
                            try {

                                while (bytesRead > 0) {
                                    out.write(buffer, 0, bytesRead);
                                    bytesRead = is.read(buffer, 0, MAX_BUFFER_SIZE);
                                }

                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                if (progressListener != null)
                                    progressListener.onUploadFailed(e.getLocalizedMessage());
                                return "outofmemoryerror";
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (progressListener != null)
                                    progressListener.onUploadFailed(e.getLocalizedMessage());
                                return "error";
                            }

                             /* Close streams */

                            is.close();
                            out.close();
                            connection.connect();
                            // As in the bitmap task, only 200 is success; other codes report the
                            // error stream's text through onUploadFailed and return it.
                            int serverResponseCode = connection.getResponseCode();
                            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                                InputStream responseStream = new BufferedInputStream(connection.getInputStream());
                                String serverResponse = convertStreamToString(responseStream);
                                if (progressListener != null)
                                    progressListener.onUploadSuccess(serverResponse);
                                return serverResponse;
                            } else{
                                InputStream responseStream = new BufferedInputStream(connection.getErrorStream());
                                String serverResponse = convertStreamToString(responseStream);
                                if (progressListener != null)
                                    progressListener.onUploadFailed(serverResponse);
                                return serverResponse;
                            }
                            } catch (IOException e) {

                        e.printStackTrace();
                                if (progressListener != null)
                                    progressListener.onUploadFailed(e.getLocalizedMessage());
                    }

            return null;
        }



        @Override
        protected void onPostExecute(String result) {
            Log.e("NETWORK DEBUG", "Response from server: "+ result);
            super.onPostExecute(result);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d("NETWORK DEBUG", "UPLOAD PROGRESS" + values[0]);
            if (progressListener != null)
                progressListener.onProgress(values[0]);
        }

    }

    /**
     * For each upload the order is onUploadStarted, then zero or more onProgress calls with 0 to
     * 100, then onUploadSuccess or onUploadFailed with the server text or an exception message.
     */
    public interface UploadProgressListener {
        void onUploadStarted();
        void onProgress(int percent);
        void onUploadSuccess(String serverResponse);
        void onUploadFailed(String serverResponse);
    }

    public interface OnPhotoUploadListener {
        void onSuccess();
        void onFailed();
    }
}
