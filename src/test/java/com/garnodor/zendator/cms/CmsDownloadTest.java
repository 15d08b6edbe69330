/*
 * Drives CmsDownloadManager.downloadContents from start to finish and checks the files, dialogs
 * and metadata it leaves behind. The download helper builds a DownloadContent and its
 * ContentMetadata from a Movie and starts the download on a real Activity. It then blocks in await
 * until the manager's callback stores a result. setUp registers a large free space for the base
 * storage directory with ShadowStatFs; one test shrinks that space to force a refusal. The four
 * tests cover resuming from a partial temp file, a signed-out user, too little free space, and a
 * video URL that returns nothing.
 */
package com.garnodor.zendator.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandIns.await;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.ui.dialog.DownloadProgressDialog;
import com.garnodor.zendator.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import standin.CmsServer;
import standin.StandIns;

/** Downloads with resume, the downloaded checks and the content metadata. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class CmsDownloadTest {
	private CmsServer mCms;
	private Activity mActivity;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		// Downloads need an Activity, which shows their progress and error dialogs.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// the device's storage: 4 GB free
		ShadowStatFs.registerStats(Storages.getBaseStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
	}

	/**
	 * Copies the movie's video, subtitle and key-expression URLs and its id and title into a
	 * DownloadContent, then waits for the manager's verdict. The Boolean is null until the
	 * callback runs, which is why await polls for a non-null value.
	 */
	private Boolean download(Movie movie) {
		DownloadContent content = new DownloadContent();
		content.setContentId(movie.getId());
		content.setTitle(movie.getTitle());
		content.setUrl(DownloadContent.URLType.VIDEO_URL, movie.getVideoUrl());
		content.setUrl(DownloadContent.URLType.SUBTITLE_URL, movie.getSubtitleUrl());
		content.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, movie.getKeyExpressionUrl());
		ContentMetadata metadata = new ContentMetadata();
		metadata.setContentId(movie.getId());
		metadata.setTitle(movie.getTitle());
		content.setContentMetadata(metadata);
		// The callback may run on another thread; the AtomicReference hands its value back visibly
		// to the waiting test thread.
		AtomicReference<Boolean> result = new AtomicReference<>();
		CmsDownloadManager.getInstance().downloadContents(mActivity, Collections.singletonList(content), result::set);
		await(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void downloadResumesFromThePartialFile() throws IOException {
		CmsClient client = CmsAccountTest.signIn(mCms, "download@example.com");
		Movie movie = client.getMovie("101");
		assertFalse(CmsDownloadManager.getInstance().isDownloadCompleted(movie));
		byte[] whole = new byte[256 * 1024];
		// Fills the 262,144 bytes with a pattern that depends on each byte's position. Bytes
		// written at the wrong offset after resuming would then break the array comparison below.
		for (int i = 0; i < whole.length; i++) whole[i] = (byte) (i * 31 + "101.mp4".length());
		// The partial download lives at the temp path, separate from the final video path checked
		// after the download.
		File partial = new File(Storages.getVideoTempContentPath("101"));
		partial.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(partial)) {
			// Only the first 100,000 bytes are written, so the manager should ask the server for
			// the rest starting at byte 100000.
			out.write(whole, 0, 100_000);
		}

		assertTrue(download(movie));

		// The download showed a DownloadProgressDialog as the latest dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
		// The recorded Range header proves the download resumed at the partial file's length
		// rather than starting over.
		assertTrue(mCms.requests.contains("GET /media/101.mp4 Range: bytes=100000-"));
		// The final file must equal the whole pattern: 100,000 bytes already on disk plus 162,144
		// bytes from the server.
		assertArrayEquals(whole, Files.readAllBytes(new File(Storages.getVideoContentPath("101")).toPath()));
		assertTrue(CmsDownloadManager.getInstance().isDownloadCompleted(movie));
		// isDownloadCompleted accepts either a Movie or its content id.
		assertTrue(CmsDownloadManager.getInstance().isDownloadCompleted("101"));
		assertEquals("The Lighthouse Keeper", ContentMetadataManager.getContentMetadata("101").getTitle());
	}

	@Test
	public void signedOutUsersDownloadNothing() {
		Movie movie = CmsClient.getInstance().getMovie("102");
		// Clearing the stored id signs the user out before the download starts.
		Settings.getInstance().setId(null);
		assertFalse(download(movie));
		assertFalse(CmsDownloadManager.getInstance().isDownloadCompleted(movie));
		// setContentMetadata also returns false in this signed-out state.
		assertFalse(ContentMetadataManager.setContentMetadata(new ContentMetadata()));
	}

	@Test
	public void downloadStopsWhenTheFileDoesNotFit() {
		CmsClient client = CmsAccountTest.signIn(mCms, "full@example.com");
		Movie movie = client.getMovie("103");
		// Re-registers the stats with only 10 free blocks, far below the 256 KiB video.
		ShadowStatFs.registerStats(Storages.getBaseStorageDirectory(), 1000, 10, 10);

		assertFalse(download(movie));

		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog quotes the shortfall: the file size minus the free space, 262,144 − 10 ×
		// BLOCK_SIZE bytes, in the same format Util.convertFileSizeFormat produces.
		String needed = Util.convertFileSizeFormat(256 * 1024 - 10 * ShadowStatFs.BLOCK_SIZE);
		assertTrue(shadowOf(shown).getMessage().toString().contains(needed));
		// When the space check stops the download, nothing is created at the final path.
		assertFalse(new File(Storages.getVideoContentPath("103")).exists());
	}

	@Test
	public void aMissingVideoFailsAndLeavesNoFile() {
		CmsClient client = CmsAccountTest.signIn(mCms, "missing@example.com");
		// setVideoUrl returns the movie, so the chained call yields a Movie whose video URL points
		// at a data path instead of a media file.
		Movie movie = client.getMovie("102").setVideoUrl(mCms.baseUrl() + "/api/v.1.0/app/data/nothing");
		assertFalse(download(movie));
		// A failed download leaves no file at the final video path.
		assertFalse(new File(Storages.getVideoContentPath("102")).exists());
	}
}
