/*
 * Stores metadata for each content item as a small JSON object holding the content id, an optional
 * title and an optional last playing time, at a file path that Storages gives for that id, and
 * reads it back. Both methods do nothing for an anonymous user. setContentMetadata first calls
 * getContentMetadata and skips the write when the stored copy equals the new one. Errors are
 * printed and returned as false or null, never thrown.
 */
package com.garnodor.zendator.cms;

import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentMetadataManager {
	private static final String LAST_PLAYING_TIME = "lastPlayingTime";

	public static boolean setContentMetadata(ContentMetadata metadata) {
		if (metadata == null) {
			return false;
		}
		if (Storages.isAnonymous()) {
			return false;
		}
		if (Util.isEmpty(metadata.getContentId())) {
			return false;
		}
		File metadataFile = new File(Storages.getContentMetadataFilePath(metadata.getContentId()));
		if (metadataFile.exists()) {
			// When the file exists but cannot be read or parsed, old is null and the file is
			// overwritten.
			ContentMetadata old = getContentMetadata(metadata.getContentId());
			if (old != null && old.equals(metadata)) {
				return true;
			}
		}
		BufferedWriter writer = null;
		try {
			JSONObject json = new JSONObject();
			json.put("contentId", metadata.getContentId());
			if (!Util.isEmpty(metadata.getTitle())) {
				json.put("title", metadata.getTitle());
			}
			// A negative playing time is left out of the JSON, so a later read keeps the
			// ContentMetadata default for that field.
			if (metadata.getLastPlayingTime() >= 0) {
				json.put(LAST_PLAYING_TIME, metadata.getLastPlayingTime());
			}
			// FileWriter does not create missing directories, so the parent path is made before
			// the writer is opened.
			if (!metadataFile.getParentFile().exists()) {
				metadataFile.getParentFile().mkdirs();
			}
			writer = new BufferedWriter(new FileWriter(metadataFile));
			writer.write(json.toString());
			writer.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(writer);
		}
		return false;
	}

	public static ContentMetadata getContentMetadata(String contentId) {
		if (Storages.isAnonymous()) {
			return null;
		}
		File metadataFile = new File(
				Storages.getContentMetadataFilePath(contentId));
		if (!metadataFile.exists()) {
			return null;
		}
		ContentMetadata metadata = new ContentMetadata();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(metadataFile);
			String metadataString = Util.convertToString(fis);
			fis.close();
			JSONObject json = new JSONObject(metadataString);
			// The id comes from the argument, not the file, so a stored contentId key is never
			// read back.
			metadata.setContentId(contentId);
			if (json.has("title")
					&& !json.isNull("title")) {
				metadata.setTitle(json.getString("title"));
			}
			if (json.has(LAST_PLAYING_TIME)
					&& !json.isNull(LAST_PLAYING_TIME)) {
				metadata.setLastPlayingTime(json.getInt(LAST_PLAYING_TIME));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes the stream again on the error paths that skip the close inside the try.
			Util.close(fis);
		}
		return metadata;
	}
}
