/*
 * Runs network work on AsyncTask's thread pool and hands the outcome to a callback on the main
 * thread. Posting, image upload and multi-file upload each pack their arguments into an Object
 * array that the matching task unpacks by position, call into tutoring.framework.tools.HttpTool
 * for the request, and pass the returned string to an optional Block in onPostExecute. Downloading
 * is handled here directly: the response body is streamed into a file named from
 * Content-Disposition or the URL, after isInsideDir confirms that the file lands under the chosen
 * directory.
 */
package tutoring.framework.android.tools;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTool {

    /**
     * Callback taking the string a task produced; the upload tasks pass null when they return
     * early on empty input.
     */
    public interface Block {
        void run(String result);
    }

    public interface BlockNoParam {
        void run();
    }

    /**
     * Chunk size in bytes for copying a download from the connection to disk.
     */
    private static final int BUFFER_SIZE = 4096;

    public static PostHttpAsyncTask postHttp(String urlString, String param) {
        // Fire-and-forget form: with no Block the result is dropped once the task finishes.
        return postHttp(urlString, param, null);
    }

    public static PostHttpAsyncTask postHttp(String urlString, String param, Block block) {
        PostHttpAsyncTask task = new PostHttpAsyncTask();
        // THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing on AsyncTask's
        // default serial executor; the order of these three arguments must match the casts in
        // doInBackground.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString, param,
                block);
        // The task is returned so the caller can cancel it; a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so the Block is not run.
        return task;
    }

    public static void uploadImage(String url, String path, Bitmap bmp, Block block) {
        new UploadImageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, path, bmp, block);
    }

    public static void uploadFiles(String url, String path, String[] pathFiles, Block block) {
        new UploadFilesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, path, pathFiles, block);
    }

    public static class PostHttpAsyncTask extends AsyncTask<Object, Void, String> {
        Block block;

        @Override
        protected String doInBackground(Object... params) {
            String urlString = (String) params[0];
            String param = (String) params[1];
            // The callback is kept in a field because onPostExecute only receives the result;
            // AsyncTask makes this write visible on the main thread.
            block = (Block) params[2];

            return tutoring.framework.tools.HttpTool.post(urlString, param);
        }

        @Override
        protected void onPostExecute(String result) {
            if (block != null) {
                block.run(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private static class UploadImageAsyncTask extends AsyncTask<Object, Void, String> {

        Block block;

        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            String path = (String) params[1];
            Bitmap bmp = (Bitmap) params[2];
            block = (Block) params[3];

            String result = null;
            // With no bitmap nothing is sent and the Block, if any, receives null.
            if (bmp == null) {
                return null;
            }

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The whole image is encoded as JPEG at quality 80 into memory, then wrapped in an
            // input stream for the upload call.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
            result = tutoring.framework.tools.HttpTool.uploadByInputStream(url, path, inputStream);
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (block != null) {
                block.run(result);
            }
        }
    }

    private static class UploadFilesAsyncTask extends AsyncTask<Object, Void, String> {

        Block block;

        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            String path = (String) params[1];
            String[] pathFiles = (String[]) params[2];
            block = (Block) params[3];

            String result = null;
            // Null or empty input skips the request and the Block receives null.
            if (pathFiles == null || pathFiles.length == 0) {
                return null;
            }

            File[] files = new File[pathFiles.length];
            // Paths are only wrapped as File objects in the same order; nothing here checks that
            // they exist.
            for (int i = 0; i < pathFiles.length; i++) {
                files[i] = new File(pathFiles[i]);
            }

            result = tutoring.framework.tools.HttpTool.uploadFiles(url, path, files);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (block != null) {
                block.run(result);
            }
        }
    }

    //region download file

    public static void downloadFile(String url, File saveDir) {
        // Returns at once; success or failure shows only in the log, since the task returns
        // nothing and takes no callback.
        new DownloadFileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, saveDir);
    }

    private static class DownloadFileAsyncTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            String fileURL = (String) params[0];
            File saveDir = (File) params[1];

            try {
                URL url = new URL(fileURL);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                int responseCode = httpConn.getResponseCode();

                // Any status other than 200 is logged and nothing is written.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String fileName = "";

                    String contentType = httpConn.getContentType();
                    int contentLength = httpConn.getContentLength();
                    String disposition = httpConn.getHeaderField("Content-Disposition");

                    if (disposition != null) {
                        // extracts file name from header field
                        String pattern = "filename=";
                        int index = disposition.indexOf(pattern);
                        // Reads a quoted name up to its closing quote, or an unquoted name up to the
                        // next parameter. For attachment; filename="a.pdf" this gives a.pdf. A
                        // header that starts with filename= has index 0 and leaves the name empty.
                        if (index > 0) {
                            String value = disposition.substring(index + pattern.length()).trim();
                            if (value.startsWith("\"")) {
                                int end = value.indexOf('"', 1);
                                fileName = end > 0 ? value.substring(1, end) : value.substring(1);
                            } else {
                                int end = value.indexOf(';');
                                fileName = (end >= 0 ? value.substring(0, end) : value).trim();
                            }
                        }
                    } else {
                        // extracts file name from URL
                        fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
                                fileURL.length());
                    }

                    LogTool.d("downloadFile", "Content-Type = " + contentType);
                    LogTool.d("downloadFile", "Content-Disposition = " + disposition);
                    LogTool.d("downloadFile", "Content-Length = " + contentLength);
                    LogTool.d("downloadFile", "fileName = " + fileName);

                    File file = new File(saveDir, fileName);
                    // A name with .. or separators can point outside saveDir, and an empty name
                    // resolves to saveDir itself, whose canonical path lacks the trailing
                    // separator that isInsideDir requires, so both are rejected here.
                    if (!isInsideDir(saveDir, file)) {
                        LogTool.d("downloadFile", "File name does not resolve inside the save directory: " + fileName);
                        httpConn.disconnect();
                        return null;
                    }

                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    // Streams are closed in nested finally blocks so that a failing close of the
                    // file still closes the network stream and disconnects.
                    try {
                        // opens input stream from the HTTP connection
                        inputStream = httpConn.getInputStream();
                        // opens an output stream to save into file
                        outputStream = new FileOutputStream(file);

                        int bytesRead = -1;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // read returns -1 only at end of stream; each pass writes just the
                        // bytesRead it filled, never the whole buffer.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } finally {
                                httpConn.disconnect();
                            }
                        }
                    }

                    LogTool.d("downloadFile", "File downloaded");
                } else {
                    LogTool.d("downloadFile", "No file to download. Server replied HTTP code: " + responseCode);
                }
                httpConn.disconnect();
            } catch (IOException e) {
                // A network or file error, including one from the canonical path check, ends the
                // task with only a stack trace; a partly written file is left in place.
                e.printStackTrace();
            }

            return null;
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // A null directory means the process's current working directory, which is where new
        // File("") resolves canonically.
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        // The trailing separator stops a sibling such as /data/dl2 from matching base /data/dl; a
        // root path already ends with one.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // Canonical paths resolve .. segments and symbolic links before the prefix test.
        return file.getCanonicalPath().startsWith(base);
    }
    //endregion download file
}
