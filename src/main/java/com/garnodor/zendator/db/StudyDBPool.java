/*
 * Opens a single SQLite file under the external storage directory and serves sentence,
 * key-expression and favourite data from it. The handle is kept in a static field shared by every
 * instance, and clearInstance closes it and drops the singleton so the next getInstance opens it
 * again. The constructor taking a context seeds the file from the bundled asset of the same name,
 * while the no-argument constructor creates an empty database if the file is missing. If opening
 * fails, db stays null, and only getKeyExpressionListItem checks for that.
 */
package com.garnodor.zendator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garnodor.zendator.ui.mypage.Sentence;
import com.garnodor.zendator.ui.mypage.SentenceFill;
import com.garnodor.zendator.ui.mypage.SentenceMake;
import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StudyDBPool {
	public static final String DB_NAME = "sem.sqlite";
	
	public static final String ExternalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+
			"/sem/";

	
	
	public static final String DB_FILE_DIR = ExternalDirectory + "database/";

	/**
	 * Both fields are static, so a second construction replaces the handle the first one opened.
	 */
	private static StudyDBPool instance;
	private static SQLiteDatabase db;

	private String DB_FILE_PATH = DB_FILE_DIR + DB_NAME;

	public static StudyDBPool getInstance(Context c) {
		if (instance == null)
			instance = new StudyDBPool(c);

		return instance;
	}

	public static StudyDBPool getInstance() {
		if (instance == null)
			instance = new StudyDBPool();

		return instance;
	}

	/**
	 * Any failure, whether creating the directory, copying the asset or opening the file, leaves
	 * db untouched and returns quietly.
	 */
	public StudyDBPool(Context c) {
		
		File file = new File(DB_FILE_DIR);

		if (!file.exists()) {
			if (!file.mkdirs()) {
				return;
			}

		}

		file = new File(DB_FILE_PATH);
		if (!file.exists()) {

			InputStream is = null;
			OutputStream os = null;
			try {

				is = c.getAssets().open(DB_NAME);
				os = new FileOutputStream(DB_FILE_PATH);
				int length;
				byte[] buffer = new byte[1024];
				// Copies the asset in 1024-byte chunks until read returns no more data.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				os.flush();
				os.close();
				is.close();

			} catch (Exception e) {
				try {
					if (os != null)
						os.close();
				} catch (Exception ignored) {
				}
				try {
					if (is != null)
						is.close();
				} catch (Exception ignored) {
				}
				// A partly written copy is deleted so the next construction copies the asset again
				// instead of opening a truncated file.
				file.delete();
				return;

			}
		}

		try {
			if (!file.exists())
				return;

			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e) {
		}

	}

	/**
	 * A missing file is created empty, so queries on tables the asset would have supplied will
	 * find none.
	 */
	public StudyDBPool() {
		File file = new File(DB_FILE_DIR);

		if (!file.exists()) {
			if (!file.mkdirs()) {

				return;
			}
		}

		file = new File(DB_FILE_PATH);
		if (!file.exists()) {
			try {
				db = SQLiteDatabase.openOrCreateDatabase(DB_FILE_PATH, null);

			} catch (Exception e) {
				return;
			}

		} else
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);

	}

	public static void clearInstance() {
		synchronized (StudyDBPool.class) {
			if (db != null) {
				db.close();
				db = null;
			}
			StudyDBPool.instance = null;
		}
	}

	public ArrayList<KeyExpressionListItem> getSentencesFromFill(int productID) {
		ArrayList<KeyExpressionListItem> sentenceList = new ArrayList<KeyExpressionListItem>();
		// Like the other query methods, this returns null rather than an empty list when no row
		// matches.
		String query = String.format("SELECT * FROM Product where productID = %d ", productID);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// Columns 1 to 5 of Product map to the SentenceFill fields in order; column 0 is
				// not read.
				sentenceList.add(new SentenceFill(cursor.getInt(1), cursor.getString(2), cursor
						.getString(3), cursor.getString(4), cursor.getString(5)));

				cursor.moveToNext();
			}
			cursor.close();
		} else {
			cursor.close();
			return null;
		}

		return sentenceList;
	}

	public ArrayList<KeyExpressionListItem> getSentencesFromMake(int productID) {
		ArrayList<KeyExpressionListItem> sentenceList = new ArrayList<KeyExpressionListItem>();
		String query = String.format("SELECT * FROM Product where productID = %d ", productID);
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				sentenceList.add(new SentenceMake(cursor.getInt(1), cursor.getString(2), cursor
						.getString(3)));

				cursor.moveToNext();
			}
			cursor.close();
		} else {
			cursor.close();
			return null;
		}

		return sentenceList;
	}

	public ArrayList<Sentence> getSentencesFromCategoryAndFavorite(String category) {

		ArrayList<Sentence> s = new ArrayList<Sentence>();

		// The category string is used as the table name, so it must name a table that has a
		// favorite column.
		String query = String.format("SELECT * FROM %s where favorite = 1", category);

		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Sentence data;
				
				// Column 4 is read as the favourite flag, where only the value 1 counts as true.
				data = new Sentence(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
						cursor.getString(3), (cursor.getInt(4) == 1) ? true : false);

				s.add(data);
				cursor.moveToNext();
			}
			cursor.close();

		} else {
			cursor.close();
			return null;
		}

		return s;
	}
	
	
	public ArrayList<KeyExpressionListItem> getKeyExpressionListItem(String productID)
	{
		if(db == null) return null;
		
		ArrayList<KeyExpressionListItem> items = new ArrayList<KeyExpressionListItem>();
		String query = "SELECT * FROM Product where productID = ? ";
		Cursor cursor = db.rawQuery(query, new String[] { productID });

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				items.add(new KeyExpressionListItem(cursor.getInt(1), cursor.getString(2), cursor.getString(3)));

				cursor.moveToNext();
			}
			cursor.close();
		} else {
			cursor.close();
			return null;
		}

		return items;
	}

	public synchronized boolean updateTypeAccessTime(String time, int id) {

		boolean result = false;
		try {
			db.execSQL("update title set access_time = ? where id = ? ",
					new Object[] { String.valueOf(time), Long.valueOf(id) });
			result = true;
		} catch (Exception ex) {

		}

		return result;
	}

	public synchronized boolean updateFavorite(String category, boolean favorite, int categoryID,
			int id) {
		// Returns true unless execSQL throws, even when no row matched.
		boolean result = true;

		try {
			db.execSQL(String.format("UPDATE %s SET favorite = %d WHERE category = %d AND _id = %d",
					category, favorite ? 1 : 0, categoryID, id));

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public boolean isFavorite(int category, int id) {
		boolean result = false;

		Cursor cursor = db.query("favorite", null, "category = ? and id = ?", new String[] {
				String.valueOf(category), String.valueOf(id) }, null, null, null, "1");
		if (cursor.getCount() > 0)
			result = true;

		cursor.close();
		return result;
	}

	public synchronized boolean insertFavorite(int category, int id) {
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("id", id);

		// insert returns -1 on failure, for example a constraint violation, which is reported as
		// false.
		long ret = db.insert("favorite", null, values);
		if (ret != -1)
			result = true;

		return result;

	}

	public synchronized void deleteFavorite(int category, int id) {
		db.execSQL("DELETE FROM favorite WHERE category = " + category + " and id = " + id);
	}
	

	/**
	 * Only the file is removed; the static db handle stays as it is until clearInstance is called.
	 */
	public synchronized void deleteDBFiles()
	{
		File f = new File(DB_FILE_DIR + DB_NAME);
		if (f.exists())
			f.delete();
	}
}
