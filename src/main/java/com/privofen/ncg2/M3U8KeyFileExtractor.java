/*
 * Fetches an HLS playlist, finds its key tag and downloads the key file to decide whether it
 * carries a CID and site ID behind the expected header. doExtract runs the steps in order:
 * download, check for the #EXTM3U marker, look for a key URI, and if there is none, follow the
 * first variant entry and look again. The helpers share the mutable fields, so getKeyFileUrl and
 * getSubM3U8Url parse whatever mM3U8Data holds and resolve against the current mM3U8Url. Results
 * are read afterwards through getKeyURL, isNcgContent, getCID and getSiteID; on a fresh instance
 * these stay null or false when no key tag is found.
 */
package com.privofen.ncg2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class M3U8KeyFileExtractor {
	private static final String tagOfSubM3U8File = "#EXT-X-STREAM-INF";
	private static final String tagOfKeyFile = "#EXT-X-KEY";
	private static final String tagOfKeyURI = "URI=\"";
	private static final int NETWORK_TIMEOUT_MS = 10000;
	
	private String mM3U8Url;
	private String mM3U8Data;
	private String mKeyUrl;
	private String mKeyData;
	
	private String mContentID;
	private String mSiteID;
	private boolean mIsNcgContent;	
	
	public String getKeyURL() {
		return mKeyUrl;
	}
	
	public void doExtract(String m3u8Url) throws Ncg2Exception, IOException {
		mM3U8Url = m3u8Url;
		// Only the first 1024 bytes are fetched, so a marker or tag that starts beyond that point
		// is never seen.
		mM3U8Data = downloadUrl(mM3U8Url, 1024);
		
		if (mM3U8Data.indexOf("#EXTM3U") == -1)
			throw new IOException("Invalid M3U8 Content.");
		
		String keyfileUrl = getKeyFileUrl();
		
		if (keyfileUrl != null && keyfileUrl.length() != 0) {			
			mKeyUrl = keyfileUrl;			
			downloadAndParseKeyFile();
		}
		else {
			// maybe, this m3u8 url is master m3u8.
			// so get sub m3u8 url
			String subM3U8Url = getSubM3U8Url();
			// If no key tag is found, the first stream entry is followed, one level only. Its key
			// URI is resolved against the sub playlist's directory, since mM3U8Url is updated.
			if (subM3U8Url != null && subM3U8Url.length() > 0 ) {

				if (subM3U8Url.startsWith("http") == false) {
					// relative url
					int pos = mM3U8Url.lastIndexOf("/");
					subM3U8Url = subM3U8Url.startsWith("/") ? new URL(new URL(mM3U8Url), subM3U8Url).toString()
							: mM3U8Url.substring(0, pos + 1) + subM3U8Url;
				}
				mM3U8Url = subM3U8Url;

				mM3U8Data = downloadUrl(subM3U8Url, 1024);				
				keyfileUrl = getKeyFileUrl();
				
				if (keyfileUrl != null && keyfileUrl.length() != 0) {
					mKeyUrl = keyfileUrl;

					downloadAndParseKeyFile();
				}							
			}
		}
	}
	
	public boolean isNcgContent() {
		return mIsNcgContent;
	}

	public String getCID() {
		return mContentID;
	}
		
	public String getSiteID() {
		return mSiteID;
	}
	
	private void downloadAndParseKeyFile() throws IOException, Ncg2Exception {
		mKeyData = downloadUrl(mKeyUrl, 1024);
		
		// A key file without this leading header is treated as plain. No IDs are parsed and
		// mIsNcgContent is set to false.
		if (mKeyData.startsWith("NCGFILE_HEADER")) {
			int pos1 = mKeyData.lastIndexOf("<cid>");
			if (pos1 == -1)
				throw new Ncg2Exception("Invalid NCG KeyFile.");
			int pos2 = mKeyData.lastIndexOf("</cid>");
			// pos2 must be at least pos1 + 5, the length of the opening tag. For example, <cid> at
			// 20 and </cid> at 28 yield the characters at 25 to 27, and pos2 equal to pos1 + 5
			// yields an empty ID. Because lastIndexOf is used, the last tag pair in the data wins.
			if (pos2 < pos1 + 5)
				throw new Ncg2Exception("Invalid NCG KeyFile.");
			mContentID = mKeyData.substring(pos1 + 5, pos2);
			pos1 = mKeyData.lastIndexOf("<sid>");
			if (pos1 == -1)
				throw new Ncg2Exception("Invalid NCG KeyFile.");
			pos2 = mKeyData.lastIndexOf("</sid>");
			if (pos2 < pos1 + 5)
				throw new Ncg2Exception("Invalid NCG KeyFile.");
			// The site ID follows the same rule as the CID. If this check throws, mContentID has
			// already been set.
			mSiteID = mKeyData.substring(pos1 + 5, pos2);
			
			mIsNcgContent = true;
		}
		else {
			mIsNcgContent = false;
		}
	}

	private String getSubM3U8Url() throws Ncg2Exception {

		int startPos = mM3U8Data.indexOf(tagOfSubM3U8File);

		if (startPos != -1) {
			// The URI is taken to be the whole line after the first stream tag. Both the tag line
			// and the URI line must end with a newline, or the playlist is rejected.
			startPos = mM3U8Data.indexOf("\n", startPos);
			if (startPos == -1)
				throw new Ncg2Exception("Invalid M3U8 Content.");

			startPos++;

			int endPos = mM3U8Data.indexOf("\n", startPos);
			if (endPos == -1)
				throw new Ncg2Exception("Invalid M3U8 Content.");

			// trim also strips a trailing carriage return from CRLF playlists.
			return mM3U8Data.substring(startPos, endPos).trim();
		}
		else {
			// Sub M3U8 URI not found
			return null;
		}
	}
	
	private String getKeyFileUrl() throws IOException {

		int startPos = mM3U8Data.indexOf(tagOfKeyFile);

		if (startPos != -1) {
			// The URI attribute is searched from the first key tag onward, so it can be found on a
			// later line. The value runs to the next double quote.
			startPos = mM3U8Data.indexOf(tagOfKeyURI, startPos);
			if (startPos == -1)
				throw new IOException("Invalid M3U8 Content.");

			startPos += tagOfKeyURI.length();

			int endPos = mM3U8Data.indexOf("\"", startPos);
			if (endPos == -1)
				throw new IOException("Invalid M3U8 Content.");

			String keyUrl = mM3U8Data.substring(startPos, endPos);

			// A relative key URI is resolved the same way as a sub playlist URI in doExtract.
			if (keyUrl.startsWith("http") == false) {
				// relative url
				int pos = mM3U8Url.lastIndexOf("/");
				keyUrl = keyUrl.startsWith("/") ? new URL(new URL(mM3U8Url), keyUrl).toString()
						: mM3U8Url.substring(0, pos + 1) + keyUrl;
			}

			return keyUrl;
		}
		else {
			// Key URI not found
			return null;
		}
	}
	
	private String downloadUrl(String downloadUrl, int downloadSize) throws IOException, Ncg2HttpException {
		InputStream is = null;
		
		// The agent singleton decides the transport. When it holds an HTTP callback, the direct
		// connection below is never opened.
		Ncg2Agent agent = Ncg2SdkFactory.getNcgAgentInstance();
		Ncg2Agent.HttpRequestCallback httpRequestCallback = agent.getHttpRequestCallback();
		
		if (httpRequestCallback != null) {
			// Use the application's HTTP callback when one is registered
			try {				
				// The callback receives an empty post parameter, range 0 and downloadSize as the
				// length. Its bytes are decoded as UTF-8.
				byte[] bytes = 
						httpRequestCallback.sendRequest(downloadUrl, "", 0, downloadSize);

				return new String(bytes, "UTF-8");
			} catch (Ncg2Agent.NcgHttpRequestException e) {
				
				// The callback's exception is wrapped together with the URL and its HTTP status
				// code.
				throw new Ncg2HttpException(e, downloadUrl, e.getMessage(), e.getHttpStatusCode());
			}
		}

		HttpURLConnection conn = null;
		try {
			URL url = new URL(downloadUrl);
			conn = (HttpURLConnection) url.openConnection();

			// For downloadSize 1024 this sends bytes=0-1023, an inclusive range of exactly
			// downloadSize bytes.
			String range = String.format("bytes=0-%d", downloadSize - 1);
			
			conn.setRequestProperty ("Range", range);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(NETWORK_TIMEOUT_MS);
			conn.setReadTimeout(NETWORK_TIMEOUT_MS);
			
			conn.connect();

			int response = conn.getResponseCode();
			String responseMsg = conn.getResponseMessage();
			// 206 is accepted for a server that honours the Range header. A server that ignores it
			// and answers 200 is still read only up to downloadSize bytes.
			if (response != 200 && response != 206) {
				throw new Ncg2HttpException(downloadUrl, responseMsg, response);
			}
			
			is = conn.getInputStream();

	        byte[] buffer = new byte[downloadSize];
	        int totalCount = 0;
	        int len = 0;
	        int remained = 0;
	        
	        // The loop keeps reading until the buffer is full or read returns 0 or -1. A full
	        // buffer ends the loop before read can be called with zero bytes remaining.
	        while (true) {
	        	remained = buffer.length - totalCount;
				len = is.read(buffer, totalCount, remained);
				
				if (len > 0) {
					totalCount += len;
					if (totalCount < downloadSize) {
						continue;
					}					
				}				
				
				break;
	        }
	        
			// This path decodes with the platform default charset, while the callback path uses
			// UTF-8.
			return new String(buffer, 0, totalCount);
		} finally {
			// The stream and connection are released in finally, so they are closed on error
			// statuses and exceptions as well.
			if (is != null) {
				is.close();
			}
			
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
