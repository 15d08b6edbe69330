/*
 * Stores per-user app state in a private SQLite database reached through one shared helper
 * instance: favourite subtitle lines, the set of subtitle lines picked for word trivia, and
 * playback position and count per content. onCreate runs the same stepwise upgrade path from
 * version 0, so fresh installs and upgrades build an identical schema. The trivia lines are
 * computed once per content, saved, and read back on later calls. Playback rows are keyed by the
 * user id from Settings, so those methods do nothing or return 0 while no user id is set.
 */
package com.garnodor.zendator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.player.SubtitleParser;
import com.garnodor.zendator.util.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Schema version 3 must stay in step with the upgrade blocks in onUpgrade; raising it needs a new
 * block guarded by the old version.
 */
public class SemDatabase extends SQLiteOpenHelper {
	private static final String TAG = SemDatabase.class.getSimpleName();
	
	private static final String DB_NAME = "my_semdb_google.sqlite";
	private static final int DB_VERSION = 3;
	private Context mContext;
	
	private final int MAX_WORDS_LIMIT = 5000;
	
	private static SemDatabase mInstance = null;
	private SemDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}
	/**
	 * The first context passed is kept for the life of the instance, and later calls reuse it
	 * whatever context they pass.
	 */
	public static SemDatabase getInstance(Context context) {
		if (mInstance == null)
			mInstance = new SemDatabase(context);
		return mInstance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Upgrading from 0 to 3 creates FAVSUBTITLE, TRIVIALINE and PLAYEDCONTENT, empties the new
		// TRIVIALINE table and adds CONTENT_PATH, giving the same schema an upgraded install
		// reaches.
		onUpgrade( db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// WORDTRIVIA is created only when the target version is exactly 1, so installs built for
		// version 2 or later never get it.
		if (newVersion == 1) {
			db.execSQL("CREATE TABLE IF NOT EXISTS WORDTRIVIA ("
					+ "CONTENT_ID TEXT NOT NULL,"
					+ "SUBTITLE_ID INTEGER NOT NULL,"
					+ "SUBTITLE STRING," + "WORD STRING,"
					+ "PRIMARY KEY (CONTENT_ID, SUBTITLE_ID)" + ");");
		}
		if (oldVersion < 1 && newVersion >= 1) {
			db.execSQL("CREATE TABLE IF NOT EXISTS FAVSUBTITLE ("
					+ "CONTENT_ID TEXT NOT NULL,"
					+ "SUBTITLE_ID INTEGER NOT NULL,"
					+ "PRIMARY KEY (CONTENT_ID, SUBTITLE_ID)" + ");");
		}
		if (oldVersion < 2 && newVersion >= 2) {
			// Create data table for limiting trivia
			db.execSQL("CREATE TABLE IF NOT EXISTS TRIVIALINE ("
					+ "CONTENT_ID TEXT NOT NULL,"
					+ "SUBTITLE_ID INTEGER NOT NULL,"
					+ "PRIMARY KEY (CONTENT_ID, SUBTITLE_ID)" + ");");
			// 재생정보 테이블 추가
			db.execSQL("CREATE TABLE IF NOT EXISTS PLAYEDCONTENT (" 
					+ "USER_ID TEXT NOT NULL," 
					+ "CONTENT_ID TEXT NOT NULL," 
					+ "PLAYED_TIME INTEGER DEFAULT 0," 
					+ "PLAYED_COUNT INTEGER DEFAULT 0," 
					+ "PRIMARY KEY (USER_ID, CONTENT_ID)" + ");");
			// Drop WORDTRIVIA table if oldVersion is 1
			if (oldVersion == 1)
				db.execSQL("DROP TABLE IF EXISTS WORDTRIVIA");
		}
		// Emptying TRIVIALINE makes checkSubtitleWordsLimit recompute every content's trivia lines
		// on its next call.
		if (oldVersion < 3 && newVersion >= 3) {	
			db.execSQL("DELETE FROM TRIVIALINE;");
			
			db.execSQL("ALTER TABLE PLAYEDCONTENT ADD COLUMN CONTENT_PATH TEXT;");
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public synchronized void close() {
		super.close();
		getWritableDatabase().close();
	}
	
	/**
	 * Returns null, not an empty array, when the content has no favourites. Negative ids are
	 * skipped and the array is trimmed to the kept count, so rows 4, -1, 7 give [4, 7].
	 */
	public Integer[] getContentFavoriteSubtitles(String contentID) {
        Integer[] result = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.query("FAVSUBTITLE", new String[] {"SUBTITLE_ID"},
                "CONTENT_ID = ?", new String[] {contentID}, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            int count = 0;
            if (cur.moveToFirst()) {
                result = new Integer[cur.getCount()];
                do {
                    if (cur.getInt(0) >= 0) {
                        result[count] = cur.getInt(0);
                        Log.w(TAG, "getFavSubtitle position : "+result[count]+", content_id : "+contentID);
                        count++;
                    }
                } while (cur.moveToNext());
                result = Arrays.copyOf(result, count);
            }
            cur.close();
        }
        return result;
    }
	
	
	/**
	 * Adds or removes one favourite line. It first checks whether the row exists, with -1 meaning
	 * absent, and returns without writing when the stored state already matches bSet.
	 */
	public void setContentFavoriteSubtitle(String contentID, int position,
            boolean bSet) {
        int db_position = -1;
        Log.w(TAG, "setFavSubtitle position : "+position+", content_id : "+contentID);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cur = db.query("FAVSUBTITLE", new String[] {"SUBTITLE_ID"},
                "CONTENT_ID = ? and SUBTITLE_ID = ?", new String[] {contentID, String.valueOf(position)}, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                db_position = cur.getInt(0);
            }
            Log.w(TAG, "result db : "+db_position);
            cur.close();
        }
        if (cur != null) {
            cur.close();
        }
        
        if (db_position == -1) {
            if (!bSet) {
                Log.w(TAG, "no data!");
                return;
            }
        } else {
            if (bSet) {
                Log.w(TAG, "alread data data!");
                return;
            }
        }
        
        db.beginTransaction();
        if (bSet) {
            db.execSQL("INSERT INTO FAVSUBTITLE VALUES (?, ?)",
                    new Object[] { contentID, position });
        } else {
        	Log.w(TAG, "delete favorite");
            db.execSQL("DELETE FROM FAVSUBTITLE WHERE CONTENT_ID = ? AND SUBTITLE_ID = ?",
                    new Object[] { contentID, position });
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }
	
	/**
	 * Returns the sorted subtitle indexes used for trivia for content id. Stored rows are returned
	 * as they are. Otherwise the subtitles are shuffled with a Random seeded by the id, so the
	 * choice repeats for the same content, and lines are saved until the running word count would
	 * pass MAX_WORDS_LIMIT. The id must parse as a long for this path.
	 */
	public List<Integer> checkSubtitleWordsLimit (String id, LinkedList<SubtitleParser.SmiSubtitle> subtitles) {
		synchronized (this) {
			List<Integer> result = new LinkedList<Integer>();
			SQLiteDatabase db = getWritableDatabase();
			Cursor cur = db.query("TRIVIALINE", 
					new String[] { "SUBTITLE_ID" }, 
					"CONTENT_ID = ?", 
					new String[] { id }, 
					null, null, null);
			// Existing rows take priority, so a changed subtitle list is ignored until TRIVIALINE
			// is cleared.
			if (cur != null && cur.getCount() > 0) {
				if (cur.moveToFirst()) {
					do {
						result.add(cur.getInt(0));
					} while (cur.moveToNext());
				}
				cur.close();
			} else {
				if (cur != null)
					cur.close();
				if (subtitles == null)
					return result;
				
				// Shuffle subtitles with id
				List<SubtitleParser.SmiSubtitle> subtitleList = new LinkedList<SubtitleParser.SmiSubtitle>(subtitles);
				Collections.shuffle(subtitleList, new Random(Long.valueOf(id)));
				ContentValues values = new ContentValues(); 
				int totalWords = 0;
				db.beginTransaction();
				for (SubtitleParser.SmiSubtitle subtitle : subtitleList) {
					String tempSubtitle = subtitle.subtitle;
					String lowerSubtitle = tempSubtitle.toLowerCase();
					// The song tag is searched for in the raw lowercased text because
					// Html.fromHtml below strips tags and would remove it.
					int songIndex = lowerSubtitle.indexOf("<song>");
					tempSubtitle = Html.fromHtml(tempSubtitle).toString();
					if (tempSubtitle == null || tempSubtitle.length() <= 0)
						continue;
					if (songIndex >= 0)
						continue;
					String[] split = Util.extractWordsFromSubtitleString(tempSubtitle);
					if (split == null)
						continue;
					// The line that pushes the total past the limit is not saved. With word counts
					// 3000, 1500 and 800 in shuffled order, the totals are 3000 and 4500, both
					// saved, and then 5300 stops the loop.
					totalWords += split.length;
					if (totalWords > MAX_WORDS_LIMIT)
						break;
					// Rows store the line's position in the original unshuffled list, which is the
					// index callers expect.
					int position = subtitles.indexOf(subtitle);
					values.put("CONTENT_ID", id); 
					values.put("SUBTITLE_ID", position); 
					db.insert("TRIVIALINE", null, values);
					result.add(position);
				}
				// With no words counted, the transaction rolls back and nothing is stored, so the
				// next call tries again.
				if (totalWords > 0) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
			Collections.sort(result);
			return result;
		}
	}
	
	/**
	 * Upserts the current user's row: an existing row keeps its key, gets the new time and path,
	 * and has its count raised by one (2 becomes 3); a new row starts at count 1.
	 */
	public void updateContentPlayedInfo (String contentID, int playedTime, String contentPath) {
		String userID = Settings.getInstance().getId();
		if (userID == null || userID.length() == 0)
			return;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cur = db.query("PLAYEDCONTENT", 
				new String[] { "PLAYED_COUNT" }, 
				"USER_ID = ? AND CONTENT_ID = ?", 
				new String[] { userID, contentID }, 
				null, null, null);
		ContentValues tempValues = new ContentValues(); 
		if (cur != null && cur.getCount() > 0) {
			if (cur.moveToFirst()) {
				int playedCount = cur.getInt(0);
				tempValues.put("CONTENT_PATH", contentPath);
				tempValues.put("PLAYED_TIME", playedTime);
				tempValues.put("PLAYED_COUNT", playedCount + 1);
				db.beginTransaction();
				db.update("PLAYEDCONTENT", 
						tempValues, 
						"USER_ID = ? AND CONTENT_ID = ?", 
						new String[] { userID, contentID });
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} else {
			tempValues.put("USER_ID", userID);
			tempValues.put("CONTENT_ID", contentID);
			tempValues.put("CONTENT_PATH", contentPath);
			tempValues.put("PLAYED_TIME", playedTime);
			tempValues.put("PLAYED_COUNT", 1);
			db.beginTransaction();
			db.insert("PLAYEDCONTENT", null, tempValues);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (cur != null)
			cur.close();
		return;
	}
	
	/**
	 * Gives the saved play time for the current user and content, or 0 when there is no user id or
	 * no row.
	 */
	public int getContentResumeInfo (String contentID) {
		String userID = Settings.getInstance().getId();
		if (userID == null || userID.length() == 0)
			return 0;
		int result = 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cur = db.query("PLAYEDCONTENT", 
				new String[] { "PLAYED_TIME" }, 
				"USER_ID = ? AND CONTENT_ID = ?", 
				new String[] { userID, contentID }, 
				null, null, null);
		if (cur != null && cur.getCount() > 0) {
			if (cur.moveToFirst())
				result = cur.getInt(0);
		}
		if (cur != null)
			cur.close();
		return result;
	}
	
	/**
	 * Clears playback rows for every user, not only the current one.
	 */
	public void deleteAllContentResumeInfo () {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.execSQL("DELETE FROM PLAYEDCONTENT;");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Matches rows by CONTENT_PATH rather than content id, so rows written before the column
	 * existed, whose path is null, are not removed.
	 */
	public void deleteContentResumeInfo (String contentPath) {
		String userID = Settings.getInstance().getId();
		if (userID == null || userID.length() == 0)
			return;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.delete("PLAYEDCONTENT", 
				"USER_ID = ? AND CONTENT_PATH = ?", 
				new String[] { userID, contentPath });
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
