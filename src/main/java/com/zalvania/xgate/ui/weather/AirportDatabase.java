/*
 * Runs read-only queries against an airports table in a SQLite database that ships with the app.
 * The constructor builds the nested asset helper and opens one readable handle, which every query
 * method then shares. Lookups by row id fall back to "" or 0 when no row matches. getAirportLike
 * and getAirportIdLike use the same filter and the same name ordering, so a position in the list
 * from the first can be turned into a row id with the second.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class AirportDatabase {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "airport.db";
	Context mContext;

	SQLiteDatabase db;
	AssetHelper assetHelper;

	public AirportDatabase(Context pContext) {
		assetHelper = new AssetHelper(pContext);
		// The handle is opened once, here, and every query method depends on it.
		db = assetHelper.getReadableDatabase();
	}


	public class AssetHelper extends SQLiteAssetHelper {
		public AssetHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// With SQLiteAssetHelper, a forced upgrade replaces the local database with the
			// bundled copy whenever DATABASE_VERSION increases, instead of running upgrade
			// scripts.
			setForcedUpgrade();
		}
	}

	public int getAirportCount() {
		int mCount = 0;

		Cursor cur = db.rawQuery("SELECT count(*) as mCount FROM airports", null);
		if (cur.moveToFirst()) {
			mCount = cur.getInt(cur.getColumnIndex("mCount"));
		}
		cur.close();

		return mCount;
	}

	/**
	 * Rows with the same name count once and NULL names are not counted, so this can be lower than
	 * getAirportCount.
	 */
	public int getDistinctAirportCount() {
		int mCount = 0;

		Cursor cur = db.rawQuery("SELECT count(DISTINCT name) as mCount FROM airports", null);
		if (cur.moveToFirst()) {
			mCount = cur.getInt(cur.getColumnIndex("mCount"));
		}
		cur.close();

		return mCount;
	}

	public String getAirportName(int rowID) {
		String query = "SELECT name FROM airports WHERE id=" + rowID;
		String mName = "";

		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			mName = cur.getString(cur.getColumnIndex("name"));
		}
		cur.close();

		return mName;
	}

	/**
	 * Counts rows whose name is exactly equal to the filter; String.valueOf turns a null filter
	 * into the text "null".
	 */
	public int getAirportCountName(String mNameFilter) {
		int mCount = 0;

		String query = "SELECT count(name) as mCount FROM airports WHERE name = ?";

		Cursor cur = db.rawQuery(query, new String[] { String.valueOf(mNameFilter) });
		if (cur.moveToFirst()) {
			mCount = cur.getInt(cur.getColumnIndex("mCount"));
		}
		cur.close();

		return mCount;
	}


	public String getAirportCityName(int rowID) {
		// For city "Town" and country "Land", the result is "Town - Land". In SQLite, a NULL city
		// or country makes the whole concatenation NULL.
		String query = "SELECT  city || ' - ' || country as full_name FROM airports WHERE id=" + rowID;
		String mCityCountry = "";

		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			mCityCountry = cur.getString(cur.getColumnIndex("full_name"));
		}
		cur.close();

		return mCityCountry;
	}

	/**
	 * Returns 0 when no row has this id; getAirportLongitude behaves the same way.
	 */
	public double getAirportLatitude(int rowID) {
		String query = "SELECT latitude FROM airports WHERE id=" + rowID;
		double mLatitude = 0;

		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			mLatitude = cur.getDouble(cur.getColumnIndex("latitude"));
		}
		cur.close();

		return mLatitude;
	}

	public double getAirportLongitude(int rowID) {
		String query = "SELECT longitude FROM airports WHERE id=" + rowID;
		double mLongitude = 0;

		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst()) {
			mLongitude = cur.getDouble(cur.getColumnIndex("longitude"));
		}
		cur.close();

		return mLongitude;
	}

	public ArrayList<String> getAirportLike(String mNameFilter) {
		String query = "";

		ArrayList<String> list = new ArrayList<String>();

		String[] sa = {mNameFilter};
		Cursor cur;

		// An empty filter lists every airport. Any other filter is matched as a substring.
		if (mNameFilter.length() > 0) {
			sa[0] = "%" + mNameFilter + "%";

			// The same wildcard pattern is bound to all five placeholders, so "own" matches any
			// row whose code, name, city or country contains it. SQLite's LIKE ignores case for
			// ASCII letters.
			sa = new String[] { sa[0], sa[0], sa[0], sa[0], sa[0]};
			// With icao "ABCD", iata "ABC", name "Central", city "Town" and country "Land", the
			// result is "ABCD, ABC\nCentral\nTown, Land". The comma is added only when both codes
			// are non-empty, and the first newline only when at least one code is.
			query = "SELECT ( icao || CASE WHEN (length(iata) > 0 AND length(icao) > 0) THEN ', ' ELSE  '' END " 
					+ "|| iata || CASE  WHEN (length(iata) > 0 OR length(icao) > 0) THEN '\n'  ELSE  '' END ||  "
					+ "name || '\n' || city || ', ' || country) as airport_loc  "
					+ "FROM airports  WHERE (icao LIKE ? OR iata LIKE ? OR name LIKE ? OR city LIKE ? OR country LIKE ?)  "
					+ "ORDER BY name ASC";
			cur = db.rawQuery(query, sa);
		} else {
			sa[0] = "'" + mNameFilter + "'";
			query = "SELECT ( icao || CASE WHEN (length(iata) > 0 AND length(icao) > 0) THEN ', ' ELSE  '' END " 
					+ "|| iata || CASE  WHEN (length(iata) > 0 OR length(icao) > 0) THEN '\n'  ELSE  '' END ||  "
					+ "name || '\n' || city || ', ' || country) as airport_loc "
					+ "FROM airports ORDER BY name ASC";
			cur = db.rawQuery(query, null);
		}

		// Only column 0 is read, which is the combined text. An empty result leaves the list
		// empty.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			list.add(cur.getString(0));
			cur.moveToNext();
		}
		cur.close();

		return list;
	}

	/**
	 * Repeats getAirportLike's filter and ordering and returns the id at zero-based position pPos.
	 * For example, pPos 0 gives the id of the first matching row by name.
	 */
	public int getAirportIdLike(String mNameFilter, int pPos) {
		String query = "";

		String[] sa = {mNameFilter};
		Cursor cur;

		if (mNameFilter.length() > 0) {
			sa[0] = "%" + mNameFilter + "%";

			sa = new String[] { sa[0], sa[0], sa[0], sa[0], sa[0]};
			query = "SELECT id FROM airports WHERE (icao LIKE ? OR iata LIKE ? OR name LIKE ? OR city LIKE ? OR country LIKE ?) "
					+ "ORDER BY name ASC";
			cur = db.rawQuery(query, sa);
		} else {
			sa[0] = "'" + mNameFilter + "'";
			query = "SELECT id FROM airports ORDER BY name ASC";
			cur = db.rawQuery(query, null);
		}

		int mCursorID = -1;

		// moveToPosition fails for a negative pPos or one past the last row, and -1 is then
		// returned.
		if (cur.moveToPosition(pPos)) {
			mCursorID = cur.getInt(cur.getColumnIndex("id"));
		}
		cur.close();

		return mCursorID;
	}
}
