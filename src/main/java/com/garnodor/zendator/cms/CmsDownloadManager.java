/*
 * Keeps one download manager for the process and lets it run one ContentDownloadAsyncTask at a
 * time. The manager also answers whether content files are already on disk by checking the paths
 * that Storages builds from content ids. Starting a new batch cancels the previous task before the
 * new one begins. The completion checks only test whether files exist; they never read them.
 * Because of that, a file that is present counts as done.
 */
package com.garnodor.zendator.cms;

import android.content.Context;

import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.Video;

import java.io.File;
import java.util.List;

public class CmsDownloadManager {

	private static final String TAG = CmsDownloadManager.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call. After that it stays in the static field, so
     * later calls share the same task reference.
     */
    private static CmsDownloadManager mInstance = null;

    /**
     * Only the most recently started task is tracked here. Older tasks are reached only through
     * this field, to cancel them.
     */
    private ContentDownloadAsyncTask mContentDownloadTask = null;


    private CmsDownloadManager() {}

    public static CmsDownloadManager getInstance() {
        if ( null == mInstance) {
            mInstance = new CmsDownloadManager();
        }
        return mInstance;
    }




    /**
     * Cancelling with true interrupts the running task, which then ends through its cancelled path
     * rather than calling the listener. The empty string passed to execute goes through to
     * downloadAll, which does not read its arguments.
     */
    public void downloadContents(Context context, List<DownloadContent> contents, ContentDownloadCompleteCallback listener) {
    	if ( null != mContentDownloadTask ) {
    		mContentDownloadTask.cancel(true);
    	}
    	mContentDownloadTask = new ContentDownloadAsyncTask( context, contents, listener );
		mContentDownloadTask.execute("");
		
    }

    /**
     * Series previews are stored under the id with an "s" prefix, so series id 42 uses "s42",
     * while movies and episodes use the bare id. The subtitle file is required only when a preview
     * subtitle URL is set.
     */
    public boolean isPreviewDownloadCompleted( Video video ) {
        if ( video instanceof  TvSeries ) {
            File file = new File( Storages.getPreviewVideoContentPath("s"+video.getId()) );
            if ( !file.exists() ) {
                return false;
            }
            if ( null == video.getPreviewSubtitleUrl() ) {
                return true;
            }
            file = new File( Storages.getPreviewSubtitleContentPath("s"+video.getId()) );
            return file.exists();
        } else {
            File file = new File( Storages.getPreviewVideoContentPath(video.getId()) );
            if ( !file.exists() ) {
                return false;
            }
            if ( null == video.getPreviewSubtitleUrl() ) {
                return true;
            }
            file = new File( Storages.getPreviewSubtitleContentPath(video.getId()) );
            return file.exists();
        }
    }

    /**
     * Unlike the typed overloads, this requires the video, subtitle and key script files all to
     * exist, whatever URLs the content has.
     */
    public boolean isDownloadCompleted( String contentId ) {
    	if( !new File( Storages.getVideoContentPath(contentId) ).exists()) {
    		return false;
    	}

    	if( !new File( Storages.getSubtitleContentPath(contentId) ).exists()) {
    		return false;
    	}

        if( !new File( Storages.getKeyScriptContentPath(contentId) ).exists()) {
            return false;
        }
		return true;    	
    }
    
    /**
     * A series with no episodes counts as not downloaded. Otherwise every episode must pass the
     * episode check.
     */
    public boolean isDownloadCompleted( TvSeries tvseries ) {
    	List<Episode> episodes = tvseries.getEpisodes();
    	if ( 0 == episodes.size() ) {
    		return false;
    	}
    	for( Episode ep : episodes ) {
    		if  ( !isDownloadCompleted(ep)  ) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Anonymous storage always reports not downloaded. The subtitle and key script files are
     * required only when the episode has the matching URL.
     */
    public boolean isDownloadCompleted( Episode ep ) {
        if(Storages.isAnonymous()) {
            return false;
        }
    	if( !new File( Storages.getVideoContentPath(ep.getId()) ).exists()) {
    		return false;
    	}
    	if ( null != ep.getSubtitleUrl() ) {
    		if( !new File( Storages.getSubtitleContentPath(ep.getId()) ).exists()) {
    			return false;
    		}
    	}
    	if ( null != ep.getKeyExpressionUrl() ) {
    		if( !new File( Storages.getKeyScriptContentPath(ep.getId()) ).exists()) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Applies the same rules as the episode check: anonymous gives false, and the optional files
     * are required only when their URLs are set.
     */
    public boolean isDownloadCompleted( Movie mv ) {
        if(Storages.isAnonymous()) {
            return false;
        }
        if (!new File(Storages.getVideoContentPath(mv.getId())).exists()) {
            return false;
        }
        if ( null != mv.getSubtitleUrl() ) {
            if(!new File(Storages.getSubtitleContentPath(mv.getId())).exists()) {
                return false;
            }
        }
        if ( null != mv.getKeyExpressionUrl() ) {
            if(!new File(Storages.getKeyScriptContentPath(mv.getId())).exists()) {
                return false;
            }
        }
        return true;
    }

    public interface ContentDownloadCompleteCallback {
    	/**
    	 * Receives true only when the task's result string equals the completed message. Any other
    	 * finished result gives false.
    	 */
    	void onDownloadCompleted(boolean success);
    }
    

    
    
    
}
