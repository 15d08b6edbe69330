/*
 * Manages offline study videos for a SemPlayer. It downloads a content's expression, subtitle and
 * video files (or a preview's subtitle and video) over HTTP and hands their local paths to the
 * player. Each download chain is a series of AsyncTasks, each started from the previous one's
 * onPostExecute, writing into a temporary directory under the cache dir. When a chain's video step
 * succeeds, that set's files are renamed into a directory under the files dir, so the availability
 * checks see whole sets. A single task field lets cancel() stop the running step; a cancel or
 * failure empties the temporary directory and reports -99. init must run before getInstance
 * returns a tool.
 */
package tutoring.app.sem;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.StatFs;

import com.google.gson.Gson;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.player.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendator.com.zendator.SemContent;
import zendator.com.zendator.SemPlayer;

import tutoring.app.common.TheApp;
import tutoring.framework.android.tools.LogTool;

public class SemTool {
    /**
     * Passed to SemPlayer.init together with whichever account id is being used.
     */
    private static final String SEM_ACCOUNT_PW = "tutoring";

    /**
     * Same folder name under both the cache dir (temporary) and the files dir (finished
     * downloads).
     */
    private static final String SEM_DIR_NAME = "sem";

    /**
     * A full content is three files sharing the content id as base name: video, subtitle and
     * expression.
     */
    private static final String SEM_CONTENT_EXT_VIDEO = ".mp4";

    private static final String SEM_CONTENT_EXT_SUBTITLE = ".smi";

    private static final String SEM_CONTENT_EXT_EXPRESSION = ".exp";

    /**
     * Previews use their own extensions, so a preview and the full content of one id can sit side
     * by side in the same folder.
     */
    private static final String SEM_PREVIEW_EXT_VIDEO = ".pmp4";

    private static final String SEM_PREVIEW_EXT_SUBTITLE = ".psmi";

    private static SemTool instance = null;

    /**
     * Returns null until init has been called.
     */
    public static SemTool getInstance() {
        return instance;
    }

    /**
     * Each call builds a new tool, and its constructor clears the temporary folder.
     */
    public static void init(Context applicationContext) {
        instance = new SemTool(applicationContext);
    }

    /**
     * Static so a later timer can remove the callback still pending from an earlier one.
     */
    private static Handler lastPlayedHandler;

    private static Runnable lastPlayedHandlerCallback;

    public static String semAccountIdSaved;

    private String semDeviceId;

    private SemPlayer player;

    private File downloadedDir;

    private File tmpDir;

    /**
     * mkdir creates one level only, which is enough because the cache and files dirs come from the
     * Context. Clearing the temporary folder drops any partial files left by an earlier run.
     */
    public SemTool(Context applicationContext) {
        tmpDir = new File(applicationContext.getCacheDir(), SEM_DIR_NAME);
        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }
        downloadedDir = new File(applicationContext.getFilesDir(), SEM_DIR_NAME);
        if (!downloadedDir.exists()) {
            downloadedDir.mkdir();
        }
        cleanTmpDir();
    }

    private void initSemSDK(Context context, String semAccountId, String englishSubtitleColor, String koreanSubtitleColor) {
        // The player is created, and the subtitle colours applied, only on this path; later calls
        // with the same account leave the earlier colours in place.
        if (player == null || semAccountIdSaved != semAccountId) {
            semAccountIdSaved = semAccountId;
            // The account id doubles as the device id, which catalogueContent later sends to the
            // catalogue.
            semDeviceId = semAccountId;
            player = SemPlayer.init(context, semAccountId, SEM_ACCOUNT_PW, semDeviceId);
            // English defaults to white and Korean to yellow; null or unrecognised names keep
            // these defaults.
            SemPlayer.SemSubtitleColor ec = SemPlayer.SemSubtitleColor.WHITE;
            if ("YELLOW".equals(englishSubtitleColor)) {
                ec = SemPlayer.SemSubtitleColor.YELLOW;
            } else if ("PURPLE".equals(englishSubtitleColor)) {
                ec = SemPlayer.SemSubtitleColor.PURPLE;
            } else if ("BLACK".equals(englishSubtitleColor)) {
                ec = SemPlayer.SemSubtitleColor.BLACK;
            }
            SemPlayer.SemSubtitleColor kc = SemPlayer.SemSubtitleColor.YELLOW;
            if ("WHITE".equals(koreanSubtitleColor)) {
                kc = SemPlayer.SemSubtitleColor.WHITE;
            } else if ("PURPLE".equals(koreanSubtitleColor)) {
                kc = SemPlayer.SemSubtitleColor.PURPLE;
            } else if ("BLACK".equals(koreanSubtitleColor)) {
                kc = SemPlayer.SemSubtitleColor.BLACK;
            }
            player.setEnglishSubtitleColor(context, ec);
            player.setKoreanSubtitleColor(context, kc);
        }
    }


    /**
     * Downloads run one after another: expression, then subtitle, then video. Each step starts
     * from the previous task's onFinished and is stored for cancel(). Only the video step reports
     * its progress; any step reports a cancel.
     */
    public void downloadContent(final String contentId, String contentUrl, String subtitleUrl, String expressionUrl, final ProgressAsyncTask progressAsyncTask) {
        // Overwriting the field means cancel() reaches only the most recently started chain.
        downloadFileAsyncTask = new DownloadFileAsyncTask();
        downloadFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                contentId, SEM_CONTENT_EXT_EXPRESSION, expressionUrl, progressAsyncTask,
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread after the expression step succeeds, and replaces
                        // the stored task so cancel() targets this step.
                        downloadFileAsyncTask = new DownloadFileAsyncTask();
                        downloadFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                contentId, SEM_CONTENT_EXT_SUBTITLE, subtitleUrl, progressAsyncTask,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // This step has no follow-up, which is what makes
                                        // DownloadFileAsyncTask report its progress and move the
                                        // finished set into place.
                                        downloadFileAsyncTask = new DownloadFileAsyncTask();
                                        downloadFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                contentId, SEM_CONTENT_EXT_VIDEO, contentUrl, progressAsyncTask, null);
                                    }
                                });
                    }
                });
    }

    /**
     * Same chaining as downloadContent but with two steps, subtitle then video, using the preview
     * extensions. Only the video step reports progress.
     */
    public void downloadPreview(final String contentId, String contentUrl, String subtitleUrl, final ProgressAsyncTask progressAsyncTask) {
        downloadFileAsyncTask = new DownloadFileAsyncTask();
        downloadFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                contentId, SEM_PREVIEW_EXT_SUBTITLE, subtitleUrl, progressAsyncTask,
                new Runnable() {
                    @Override
                    public void run() {
                        downloadFileAsyncTask = new DownloadFileAsyncTask();
                        downloadFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                contentId, SEM_PREVIEW_EXT_VIDEO, contentUrl, progressAsyncTask, null);
                    }
                });
    }

    private DownloadFileAsyncTask downloadFileAsyncTask;

    /**
     * Cancels the step the last chain is in; a cancelled step starts no next one.
     */
    public void cancel() {
        if (downloadFileAsyncTask != null)
            downloadFileAsyncTask.cancel(true);
    }

    /** The catalogue's fields of the content; offline, or on an error reply, only its id, so the downloaded files still play. */
    private SemContent catalogueContent(String contentId) {
        // semDeviceId is set by initSemSDK, so both play methods call that first.
        Movie movie = CmsClient.getInstance().getMovieWithDeviceId(contentId, semDeviceId);
        SemContent content = movie != null ? SemContent.fromMovie(movie) : new SemContent();
        content.contentId = contentId;
        return content;
    }

    public void playContent(String semAccountId, String contentId, String englishSubtitleColor, String koreanSubtitleColor, Activity activity) {
        initSemSDK(activity, semAccountId, englishSubtitleColor, koreanSubtitleColor);
        SemContent content = catalogueContent(contentId);
        // These paths match where moveTmpToDownloaded places the files.
        content.videoFilePath = downloadedDir.getPath() + "/" + contentId + SEM_CONTENT_EXT_VIDEO;
        content.subtitleFilePath = downloadedDir.getPath() + "/" + contentId + SEM_CONTENT_EXT_SUBTITLE;
        content.expressionFilePath = downloadedDir.getPath() + "/" + contentId + SEM_CONTENT_EXT_EXPRESSION;
        player.play(activity, content);
    }

    public void playPreview(String semAccountId, String contentId, String englishSubtitleColor, String koreanSubtitleColor, Activity activity) {
        initSemSDK(activity, semAccountId, englishSubtitleColor, koreanSubtitleColor);
        SemContent content = catalogueContent(contentId);
        content.videoFilePath = downloadedDir.getPath() + "/" + contentId + SEM_PREVIEW_EXT_VIDEO;
        content.subtitleFilePath = downloadedDir.getPath() + "/" + contentId + SEM_PREVIEW_EXT_SUBTITLE;
        player.play(activity, content);
    }

    private void closeOnTimeout(int totalRunTimeSec) {
        // The player is closed five seconds after the run time; for example, 60 s gives 65 s,
        // posted as 65000 ms.
        final int waitSec = (totalRunTimeSec + 5);

        // SemSDK 종료처리
        if (lastPlayedHandler != null) {
            lastPlayedHandler.removeCallbacks(lastPlayedHandlerCallback);
        }

        // A Handler built without a Looper uses the calling thread's Looper, so this must be
        // called on such a thread, normally the main one.
        lastPlayedHandler = new Handler();
        lastPlayedHandlerCallback = new Runnable() {
            @Override
            public void run() {
                // Finishes the top activity only if it is still the video player when the timer
                // fires.
                if (TheApp.instance.getTopActivity() instanceof VideoPlayerActivity) {
                    TheApp.instance.getTopActivity().finish();
                }
            }
        };
        lastPlayedHandler.postDelayed(lastPlayedHandlerCallback, waitSec * 1000);
    }

    public boolean isAvailableContent(String contentId) {
        File expFile = new File(downloadedDir, contentId + SEM_CONTENT_EXT_EXPRESSION);
        File smiFile = new File(downloadedDir, contentId + SEM_CONTENT_EXT_SUBTITLE);
        File mp4File = new File(downloadedDir, contentId + SEM_CONTENT_EXT_VIDEO);
        // True only when all three files exist. They arrive here together, because the video step
        // moves the whole set.
        return expFile.exists() && smiFile.exists() && mp4File.exists();
    }

    public boolean isAvailablePreview(String contentId) {
        // Despite the variable name, this is the preview subtitle file.
        File mp4File = new File(downloadedDir, contentId + SEM_PREVIEW_EXT_SUBTITLE);
        File pmp4File = new File(downloadedDir, contentId + SEM_PREVIEW_EXT_VIDEO);
        return mp4File.exists() && pmp4File.exists();
    }

    /**
     * Builds JSON of the form {"meta":{"total":..,"free":..},"contents":[{"id":..,"isPreview":0 or
     * 1},..]}, with byte counts for the storage holding the download folder.
     */
    public String getAllContents() {
        HashMap<String, Object> root = new HashMap<>();

        HashMap<String, Object> meta = new HashMap<>();
        StatFs stat = new StatFs(downloadedDir.getPath());
        meta.put("total", stat.getTotalBytes());
        meta.put("free", stat.getFreeBytes());
        root.put("meta", meta);

        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // One entry per video file, so a content that has both a full and a preview
                // download yields two entries.
                return filename.endsWith(SEM_CONTENT_EXT_VIDEO) || filename.endsWith(SEM_PREVIEW_EXT_VIDEO);
            }
        };
        List<Map<String, Object>> contents = new ArrayList<>();
        File[] files = downloadedDir.listFiles(filenameFilter);
        // Sorted by path, so entries come out in file-name order.
        Arrays.sort(files);
        for (File file : files) {
            Map<String, Object> map = new HashMap<>();
            // For example, "abc.pmp4" does not contain ".mp4" (a "p" comes after the dot), so the
            // first replace leaves it alone and the second gives "abc".
            map.put("id", file.getName().replace(SEM_CONTENT_EXT_VIDEO,  "").replace(SEM_PREVIEW_EXT_VIDEO,  ""));
            map.put("isPreview", file.getName().endsWith(SEM_PREVIEW_EXT_VIDEO) || file.getName().endsWith(SEM_PREVIEW_EXT_SUBTITLE) ? 1 : 0);
            contents.add(map);
        }
        root.put("contents", contents);
        return new Gson().toJson(root);
    }

    /**
     * Removes only the full-content files; a preview of the same id stays. Files that do not exist
     * are skipped.
     */
    public void delContent(String contentId) {
        File expFile = new File(downloadedDir, contentId + SEM_CONTENT_EXT_EXPRESSION);
        File smiFile = new File(downloadedDir, contentId + SEM_CONTENT_EXT_SUBTITLE);
        File mp4File = new File(downloadedDir, contentId + SEM_CONTENT_EXT_VIDEO);
        if (expFile.exists()) {
            expFile.delete();
        }
        if (smiFile.exists()) {
            smiFile.delete();
        }
        if (mp4File.exists()) {
            mp4File.delete();
        }
    }

    public void delPreview(String contentId) {
        File smiFile = new File(downloadedDir, contentId + SEM_PREVIEW_EXT_SUBTITLE);
        File mp4File = new File(downloadedDir, contentId + SEM_PREVIEW_EXT_VIDEO);
        if (smiFile.exists()) {
            smiFile.delete();
        }
        if (mp4File.exists()) {
            mp4File.delete();
        }
    }

    /**
     * Deletes every entry in the download folder, full contents and previews alike.
     */
    public void delAllContents() {
        for (File file : downloadedDir.listFiles()) {
            file.delete();
        }
    }

    /**
     * Deletes every file in the temporary folder, not just one download's files, so it also
     * removes the earlier steps of a chain that is cancelled or fails.
     */
    public void cleanTmpDir() {
        for (File file : tmpDir.listFiles()) {
            file.delete();
        }
    }

    /**
     * Bytes per read; cancellation and progress are checked once per read.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Receives 0 to 100 while the video downloads, and -99 when it is cancelled or fails.
     */
    public interface ProgressAsyncTask {
        void onProgress(int percent);
    }

    /**
     * One instance handles one step. Its parameters arrive in order as content id, extension, URL,
     * progress listener and follow-up Runnable (null on the last step).
     */
    private class DownloadFileAsyncTask extends AsyncTask<Object, Void, Void> {
        private Runnable onFinished;

        @Override
        protected Void doInBackground(Object... params) {
            // A null or malformed URL makes new URL throw MalformedURLException, an IOException,
            // so the step reports -99 and the chain stops.
            String contentId = (String) params[0];
            String ext = (String) params[1];
            String fileURL = (String) params[2];
            ProgressAsyncTask progressAsyncTask = (ProgressAsyncTask) params[3];
            // Runs in onPostExecute on the main thread after doInBackground returns. A non-200
            // response or an IOException clears it, so the chain stops there. After cancel(true),
            // AsyncTask calls onCancelled instead, so the chain also stops there.
            onFinished = (Runnable) params[4];

            HttpURLConnection httpConn = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                URL url = new URL(fileURL);
                httpConn = (HttpURLConnection) url.openConnection();
                int responseCode = httpConn.getResponseCode();

                // always check HTTP response code first
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Header values are read only for logging; the saved name is always the
                    // content id plus the extension.
                    String disposition = httpConn.getHeaderField("Content-Disposition");
                    String contentType = httpConn.getContentType();
                    int contentLength = httpConn.getContentLength();
                    String fileName = contentId + ext;

                    LogTool.d("downloadFile", "Content-Type = " + contentType);
                    LogTool.d("downloadFile", "Content-Disposition = " + disposition);
                    LogTool.d("downloadFile", "Content-Length = " + contentLength);
                    LogTool.d("downloadFile", "fileName = " + fileName);

                    // opens input stream from the HTTP connection
                    inputStream = httpConn.getInputStream();
                    // opens an output stream to save into file
                    outputStream = new FileOutputStream(new File(tmpDir, fileName));

                    int bytesRead = -1;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int totalRead = 0;
                    // Starting at 0 means 0% is never reported.
                    int lastPercent = 0;
                    while (!isCancelled() && (bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        // A null follow-up marks the last step, so only that step reports
                        // progress. The listener is called on this worker thread, not the main
                        // thread. getContentLength returns -1 when the length is unknown or
                        // exceeds an int, and in that case no progress is sent.
                        if (progressAsyncTask != null && onFinished == null && contentLength > 0) {
                            totalRead += bytesRead;
                            // For example, with a length of 1000000, after 4096 bytes the value is
                            // 0.41, which becomes 0 and sends nothing; after 10240 bytes it
                            // becomes 1 and sends 1.
                            int percent = (int) ((double) totalRead / contentLength * 100);
                            if (lastPercent != percent) {
                                progressAsyncTask.onProgress(percent);
                                lastPercent = percent;
                            }
                        }
                    }

                    outputStream.close();
                    inputStream.close();

                    // cancel(true) also interrupts this thread, which can surface as an
                    // IOException from read and end in the catch below instead.
                    if (isCancelled()) {
                        LogTool.d("sem download", "Download canceled");
                        cleanTmpDir();
                        if (progressAsyncTask != null) {
                            // -99 tells the listener the download was canceled
                            progressAsyncTask.onProgress(-99);
                        }
                    } else {
                        LogTool.d("sem download", "Download complete!!");
                        // Only the video step moves files, and it moves the set's earlier files
                        // with it. Expression and subtitle files wait in the temporary folder
                        // until then.
                        if (SEM_CONTENT_EXT_VIDEO.equals(ext)) {
                            moveTmpToDownloaded(contentId, false);
                        } else if (SEM_PREVIEW_EXT_VIDEO.equals(ext)) {
                            moveTmpToDownloaded(contentId, true);
                        }
                    }
                } else {
                    LogTool.d("downloadFile", "No file to download. Server replied HTTP code: " + responseCode);
                    cleanTmpDir();
                    onFinished = null;
                    if (progressAsyncTask != null) {
                        progressAsyncTask.onProgress(-99);
                    }
                }

            } catch (IOException e) {
                cleanTmpDir();
                e.printStackTrace();
                onFinished = null;
                if (progressAsyncTask != null) {
                    progressAsyncTask.onProgress(-99);
                }
            } finally {
                // On the success path the streams were already closed; this closes them when an
                // exception skipped that, and any error from close is ignored.
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                } catch (Exception e) {
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            return null;
        }

        /**
         * renameTo results are not checked, so a file missing from the temporary folder is simply
         * not moved.
         */
        private void moveTmpToDownloaded(String contentId, boolean isPreview) {
            if (isPreview) {
                new File(tmpDir, contentId + SEM_PREVIEW_EXT_SUBTITLE).renameTo(new File(downloadedDir, contentId + SEM_PREVIEW_EXT_SUBTITLE));
                new File(tmpDir, contentId + SEM_PREVIEW_EXT_VIDEO).renameTo(new File(downloadedDir, contentId + SEM_PREVIEW_EXT_VIDEO));
            } else {
                new File(tmpDir, contentId + SEM_CONTENT_EXT_EXPRESSION).renameTo(new File(downloadedDir, contentId + SEM_CONTENT_EXT_EXPRESSION));
                new File(tmpDir, contentId + SEM_CONTENT_EXT_SUBTITLE).renameTo(new File(downloadedDir, contentId + SEM_CONTENT_EXT_SUBTITLE));
                new File(tmpDir, contentId + SEM_CONTENT_EXT_VIDEO).renameTo(new File(downloadedDir, contentId + SEM_CONTENT_EXT_VIDEO));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The next step's task is created here, so a chain's tasks run one at a time even on
            // the thread pool executor.
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }
}
