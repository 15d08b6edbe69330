/*
 * Downloads every URL of a list of DownloadContent items on an AsyncTask, showing a progress
 * dialog with the file name, the file count and a rolling speed. downloadAll runs on the
 * background thread and walks each content's URL types in enum order. It downloads each missing
 * file into a temp path through downloadFile, then renames the temp file to the final path.
 * downloadFile resumes partial temp files with an HTTP Range request and reports an integer
 * status, which downloadAll turns into a localized result string. The size, progress and speed
 * fields are written on the background thread and read on the UI thread in updateProgress.
 * handleResult then matches the result string against resources to show a space dialog and to call
 * the callback.
 */
package com.garnodor.zendator.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.ui.dialog.DownloadProgressDialog;
import com.garnodor.zendator.util.StorageUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ContentDownloadAsyncTask extends AsyncTask<String, Void, String> {

	private static final String TAG = ContentDownloadAsyncTask.class.getSimpleName();

	/**
	 * Status codes returned from downloadFile. The retry code makes downloadAll call downloadFile
	 * again on the same temp file, and the error codes end the whole batch with an error message.
	 */
	private final int NETWORK_ERROR = -3;
	private final int ERROR_NO_SPACE = -2;
	private final int FAILED = -1;
	private final int CANCEL = 0;
	private final int SUCCESS = 1;
	private final int ALREADY_COMPLETED = 2;
	private final int RETRY = 3;

	private List<DownloadContent> mDownloadContents;
	private Context mContext;
	private DownloadProgressDialog mProgressDialog;
	private AlertDialog mDonwloadCompleteDialog;
	/**
	 * Byte totals for the file now being fetched. They include the part resumed from an earlier
	 * temp file, so the dialog shows progress over the whole file.
	 */
	private long mCurFileSize;
	private long mCurProgressSize;
	private boolean mIsPreview = false;
	private File mContentDir;
	private String mContentId;
	private String mDownloadedPath;
	/**
	 * Holds up to 40 samples, each one the number of bytes received in one 250 ms interval, which
	 * covers about the last ten seconds.
	 */
	private List<Integer> mSpeeds;
	private boolean mIsProgressDialogEnable;


	private String mCurFileName;
	/**
	 * Average bytes per second over the samples in mSpeeds, shown in the dialog.
	 */
	private int mEverageSpeedInSecond;
	private int mTotalFileCount;
	private int mProgressFileIndex;

	private CmsDownloadManager.ContentDownloadCompleteCallback mCallback;

	
    public ContentDownloadAsyncTask(Context context, File contentDir, String contentId, boolean isPreview, CmsDownloadManager.ContentDownloadCompleteCallback callback) {
    	mContext = context;
    	mContentDir = contentDir;
    	mContentId = contentId;
    	mIsPreview = isPreview;
    	mCallback = callback;
    }

	/**
	 * The progress dialog is shown by default. setProgressDialogEnable must be called before
	 * execute, because onPreExecute reads the flag.
	 */
	public ContentDownloadAsyncTask(Context context, List<DownloadContent> downloadContents, CmsDownloadManager.ContentDownloadCompleteCallback callback) {
    	mContext = context;
		mDownloadContents = downloadContents;
    	mCallback = callback;
        mSpeeds = new ArrayList<Integer>(10);
        mIsProgressDialogEnable = true;
    }

    public void setProgressDialogEnable( boolean isEnable ) {
        mIsProgressDialogEnable = isEnable;
    }

	@Override
	protected String doInBackground(String... params) {
		return downloadAll(params);
	}

	/**
	 * A cancelled task only shows an error dialog with the result text. The completion callback is
	 * not called on this path.
	 */
	@Override
	protected void onCancelled(String result) {
		showError(result);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
				
	}

    protected void showError( String result ) {
        if ( null != mProgressDialog  && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
        AlertDialog alert = builder.setTitle( R.string.download_error )
                .setMessage( result )
                .show();
    }




    /**
     * The result is one of several resource strings, so the branches compare by text. Changing a
     * string resource changes which branch runs.
     */
    protected void handleResult( String result ) {
        super.onPostExecute(result);

        if ( result.equals( mContext.getString( R.string.lack_of_available_space ) ) ) {
            long availableSpace = StorageUtil.getStorageAvailableBytes( Storages.getBaseStorageDirectory() );
            // The shortfall is the remaining bytes of the current file minus the free space. For
            // example, a 500 MB file with 100 MB done and 300 MB free gives 100 MB lacking.
            long lackSpace = (mCurFileSize - mCurProgressSize) - availableSpace;
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            builder.setCancelable( false )
                    .setTitle( mContext.getString( R.string.download_failure ) )
                    .setMessage( String.format( mContext.getString( R.string.failed_download_by_available_space_lack ), Util.convertFileSizeFormat(lackSpace) ) )
                    .setPositiveButton( mContext.getString( R.string.confirm ), null )
                    .show();
        }
        if ( null != mCallback ) {
            boolean success = (result.equals( mContext.getString( R.string.downlaod_completed ) ));
            mCallback.onDownloadCompleted(success);
        }
        if ( null != mProgressDialog  && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

	@Override
	protected void onPreExecute() {
        Log.w(TAG, "mContext : " + mContext);
		mProgressDialog = new DownloadProgressDialog(mContext);
		// Cancelling the dialog cancels the task with interruption. doInBackground then sees
		// isCancelled at its next check.
		mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
        // The dialog is created even when hidden, and updateProgress skips all updates when it is
        // not showing.
        if ( mIsProgressDialogEnable ) {
		    mProgressDialog.show();
        }
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		updateProgress(values);
	}

    protected void updateProgress( Void... values ) {

        if ( null != mProgressDialog && mProgressDialog.isShowing() ) {
			// The dialog works in kilobytes so the values fit in an int. For example, a
			// 5,242,880-byte file gives a maximum of 5120.
			int max = (int) (mCurFileSize > 0 ? mCurFileSize / 1024 : 0);
            mProgressDialog.setMax( max );
			int curPos = (int) (mCurProgressSize > 0 ? mCurProgressSize / 1024 : 0);
			mProgressDialog.setProgress( curPos );
			mProgressDialog.setFileName( mCurFileName );
			mProgressDialog.setFileCount(mTotalFileCount);
			mProgressDialog.setFileIndex(mProgressFileIndex);
			mProgressDialog.setSpeed(mEverageSpeedInSecond);
        }
    }

    protected String downloadAll( String... params ) {
    	// The first pass only totals the URL count of all contents, so the dialog can show "index
    	// of total" before any download starts.
    	int totalCount = 0;
    	for ( int i = 0; i < mDownloadContents.size(); i++ ) {
    		if ( isCancelled() ) {
       			return mContext.getString( R.string.downlaod_cancelled );
    		}
    		DownloadContent content = mDownloadContents.get(i);
			totalCount+=content.getUrlCount();
    	}

    	mTotalFileCount = totalCount;
    	mProgressFileIndex = 0;
		mCurFileSize = 0;
		mCurProgressSize = 0;
		mEverageSpeedInSecond = 0;

    	long byteOffset = 0;
    	for ( int i = 0; i < mDownloadContents.size(); i++ ) {
    		if ( isCancelled() ) {
       			return mContext.getString( R.string.downlaod_cancelled );
    		}
    		DownloadContent content = mDownloadContents.get(i);
			mCurFileName = content.getTitle();
			// URL types are fetched in the order the enum declares them, each to its own final and
			// temp path.
			for ( DownloadContent.URLType urlType : DownloadContent.URLType.values() ) {
	    		if ( isCancelled() ) {
	       			return mContext.getString( R.string.downlaod_cancelled );
	    		}
	    		
	    		if ( content.hasUrl(urlType) ) {
	    			String url = content.getUrl(urlType);
					// A declared but null URL still advances the file index, so the index stays in
					// step with the counted total.
					if ( null == url ) {
						mProgressFileIndex++;
						continue;
					}
					byteOffset = mCurProgressSize;
					mProgressFileIndex++;

		    		try {
	    				File file = getFile( urlType, content.getContentId()  );
	    				// A file already at its final path is skipped without a request. Its index
	    				// was still counted above.
	    				if ( !file.exists() ) {
	    					File tempFile = getTempFile(urlType, content.getContentId() );
                            int ret;
                            // The loop repeats only on the retry code, which follows a deleted
                            // temp file, so the next attempt starts from zero bytes.
                            while ( true ) {
                                boolean retry = false;
                                ret = downloadFile(tempFile.getPath(), url);
                                switch ( ret ) {
                                    case NETWORK_ERROR :
                                        return mContext.getString(R.string.download_error);
                                    case ERROR_NO_SPACE:
                                        return mContext.getString(R.string.lack_of_available_space);
                                    case FAILED:
                                        return mContext.getString(R.string.download_error);
                                    case RETRY:
                                        retry = true;
                                        break;
                                    case SUCCESS:
                                    // Success falls through to the empty default. A cancel code
                                    // also reaches the default without renaming, and the next
                                    // isCancelled check then returns the cancelled message.
                                    case ALREADY_COMPLETED:
                                        if ( tempFile.exists() ) {
                                            tempFile.renameTo(file);
                                        }
                                    default:
                                }
                                if ( !retry ) {
                                    break;
                                }
                            }
	    				}
		    		} catch ( ClientProtocolException e ) {
		    		    e.printStackTrace();
                        return mContext.getString(R.string.download_error);
		    		} catch ( IOException e ) {
		    		    e.printStackTrace();
                        return mContext.getString(R.string.download_error);
		    		} catch ( Exception e ) {
		    		    e.printStackTrace();
                        return mContext.getString(R.string.download_error);
		    		}
	    		}
			}
            // Metadata is saved only after every URL of this content has been handled without an
            // early return.
            if(content.getContentMetadata() != null) {
                ContentMetadataManager.setContentMetadata(content.getContentMetadata());
            }
	    }
		return mContext.getString( R.string.downlaod_completed );
	}

	private int downloadFile(String filePath, String url) throws ClientProtocolException, IOException {
		if (isCancelled()) {
			return CANCEL;
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		File file = new File(filePath);
		// The size of a partial temp file from an earlier attempt is the point the download
		// resumes from.
		long byteOffset = file.length();

		HttpGet request = new HttpGet(url);
		request.addHeader("Connection", "close");
		request.addHeader("Referer", "video-service.example");
		request.addHeader("User-Agent", Util.getHttpUserAgent());

		if ( byteOffset > 0 ) {
			// Requests only the bytes after the existing data. For example, a 1,000,000-byte temp
			// file sends "bytes=1000000-".
			request.addHeader("Range", "bytes=" + byteOffset + "-");
		}

		HttpResponse response;
		HttpClient httpClient = new DefaultHttpClient();
		response = httpClient.execute(request);

		int statusCode = response.getStatusLine().getStatusCode();
		// The range lies at or past the server's end, so the local data cannot be resumed.
		if ( byteOffset > 0 && statusCode == 416 ) {
			httpClient.getConnectionManager().shutdown();
			file.delete();
			return RETRY;
		}
		// Any redirect or error status ends this file as failed. No data is written.
		if ( statusCode >= 300 ) {
			httpClient.getConnectionManager().shutdown();
			return FAILED;
		}
		// The server ignored the range and sends the whole file, so it is written from the start.
		if ( byteOffset > 0 && statusCode != 206 ) {
			byteOffset = 0;
		}

		// The value stays -1 when Content-Length is missing or unparsable, and in that case the
		// free-space check and the final length check never trigger.
		long byteRemaining = -1;
		Header contentLengthHeader = response.getLastHeader("Content-Length");
		if (null != contentLengthHeader) {
		    String contentLengthString = contentLengthHeader.getValue();
		    if ( contentLengthString != null ) {
		        try {
		            byteRemaining = Long.parseLong(contentLengthString);
		            // On a 206 response the length covers only the rest of the file. For example,
		            // an offset of 1,000,000 and a length of 4,000,000 give a total of 5,000,000.
		            mCurFileSize = byteRemaining + byteOffset;
		        } catch ( NumberFormatException e ) {
		            e.printStackTrace();
		        }
		    }
		}

		String serverEtag = null;
		Header eTagHeader = response.getLastHeader("Etag");
		if (null != eTagHeader) {
		    serverEtag = eTagHeader.getValue();
		}

		// Only the bytes still to come must fit in the free space, because the data already saved
		// stays in place.
		if (StorageUtil.getStorageAvailableBytes(Storages.getBaseStorageDirectory()) < byteRemaining) {
		    mCurProgressSize = byteOffset;
		    httpClient.getConnectionManager().shutdown();
		    return ERROR_NO_SPACE;
		}
		
		// A temp file longer than the server's full size cannot be a prefix of it, so it is
		// deleted and downloaded again.
		if ( byteRemaining > 0 && (file.length() > 0 ) && file.length() > (byteRemaining + byteOffset) ) {
		    Log.w(TAG, "size of local file is bigger than size of server file. (local:" + file.length() + "bytes , server:" + byteRemaining + "bytes)");
			httpClient.getConnectionManager().shutdown();
			file.delete();
		    return RETRY;
		}

		publishProgress();

        // The temp file's folder may not exist yet, so it is created before the file is opened.
        File dirRoot = file.getParentFile();
        if(!dirRoot.exists()) {
            dirRoot.mkdirs();
        }

		long startOffset = byteOffset;
		try {
		    HttpEntity entity = response.getEntity();
		    inputStream = entity.getContent();

		    // Appends only when the server honoured the range. If the offset was reset to zero
		    // above, the old temp data is overwritten.
		    outputStream = new FileOutputStream(file, (byteOffset > 0));
		    final byte[] data = new byte[32768];
		    int bytesRead;

			int currentEverage = 0;
		    long lastByteOffset = byteOffset;
		    // Starting 251 ms in the past makes the first chunk read take a speed sample at once.
		    long lastMeasureTime = System.currentTimeMillis() - 250 - 1;
		    mCurProgressSize = byteOffset;

		    while ((bytesRead = inputStream.read(data)) > 0) {
		        if ( isCancelled() ) {
		            // Returning here still runs the finally block, so the streams and the
		            // connection are closed. The partial temp file is kept for a later resume.
		            return CANCEL;
		        }
		        outputStream.write(data, 0, bytesRead);
		        byteOffset += bytesRead;
				mCurProgressSize = byteOffset;


                // A speed sample is taken at most once per 250 ms, however many chunks arrive in
                // between.
                if ((lastMeasureTime + 250) < System.currentTimeMillis()) {
                	int elapsedMilliseconds = (int) (System.currentTimeMillis() - lastMeasureTime);
                	int elapsedIntervals = elapsedMilliseconds / 250;
                	lastMeasureTime = System.currentTimeMillis();

                	// The cap keeps the padding below the 40-sample window. At most 38 zero
                	// samples are added before the real one.
                	elapsedIntervals = (elapsedIntervals >= 40) ? 39 : elapsedIntervals;

                	// intervals without any measurement count as zero speed
                	while ((elapsedIntervals--) > 1) {
                        mSpeeds.add( 0 );
                    }
                    // The bytes since the last sample all go into one slot. A gap of three
                    // intervals adds two zeros and then this count.
                    mSpeeds.add( (int) (byteOffset - lastByteOffset) );

                    while (mSpeeds.size() > 40) {
                        mSpeeds.remove( 0 );
                    }
                    float everage = 0;
                    for (int speed: mSpeeds) everage += speed;
                    if (everage > 0) everage = everage / ((float)mSpeeds.size());
                    // The mean is bytes per 250 ms, so multiplying by four gives bytes per second.
                    // For example, samples averaging 10,000 give 40,000 B/s.
                    currentEverage = (int) (everage * 1000 / 250);
					lastByteOffset = byteOffset;

					mEverageSpeedInSecond = currentEverage;
					publishProgress();
                }

		    }
		    outputStream.close();

		    mCurProgressSize = byteOffset;
		    publishProgress();
		} catch (Exception e) {
		    long availableSpace = StorageUtil.getStorageAvailableBytes(Storages.getBaseStorageDirectory());
		    if (availableSpace <= 0 ) {
		        return ERROR_NO_SPACE;
		    }
		    return NETWORK_ERROR;
		} finally {
		    Util.close(inputStream);
		    Util.close(outputStream);
		    httpClient.getConnectionManager().shutdown();
		}

		// The length check runs only when the server sent an ETag and a known length. A short or
		// long file is then deleted and reported as failed.
		if ( (null != serverEtag) && (byteRemaining > 0) ) {
		    if ( file.length() != ( startOffset + byteRemaining ) ) {
		        file.delete();
		        return FAILED;
		    }
		}
		return SUCCESS;
    }
    
	/**
	 * Returns true only when the file exists and its MD5 matches serverMd5 ignoring case. A
	 * missing checksum on either side gives false.
	 */
	private boolean equalsMd5Checksum( File file, String serverMd5 ) {
		if ( file.exists() ) {
			String localMd5 = Util.getMD5Checksum( file );
	    	if ( localMd5 == null || serverMd5 == null ) {
	    		return false;
	    	}
	    	if ( localMd5.equalsIgnoreCase(serverMd5) ) {
	    		return true;
	    	}
		}
		return false;
	}
	
	/**
	 * Maps each URL type to its final storage path. Any type not listed here gives null.
	 */
	private File getFile( DownloadContent.URLType type, String contentId ) {
		switch ( type ) {
		case VIDEO_URL:
			return new File(Storages.getVideoContentPath(contentId));
		case SUBTITLE_URL:
			return new File(Storages.getSubtitleContentPath(contentId));
        case KEY_SCRIPT_URL:
            return new File(Storages.getKeyScriptContentPath(contentId));
        case PREVIEW_VIDEO_URL:
            return new File(Storages.getPreviewVideoContentPath(contentId));
        case PREVIEW_SUBTITLE_URL:
            return new File(Storages.getPreviewSubtitleContentPath(contentId));
		default:
			return null;
		}
	}
	
	/**
	 * Maps each URL type to a temp path alongside the final one. The temp file is renamed to the
	 * final path after a successful download.
	 */
	private File getTempFile( DownloadContent.URLType type, String contentId ) {
		switch ( type ) {
		case VIDEO_URL:
			return new File(Storages.getVideoTempContentPath(contentId));
		case SUBTITLE_URL:
			return new File(Storages.getSubtitleTempContentPath(contentId));
        case KEY_SCRIPT_URL:
            return new File(Storages.getKeyScriptTempContentPath(contentId));
        case PREVIEW_VIDEO_URL:
            return new File(Storages.getPreviewVideoTempContentPath(contentId));
        case PREVIEW_SUBTITLE_URL:
            return new File(Storages.getPreviewSubtitleTempContentPath(contentId));
		default:
			return null;
		}
	}



}
