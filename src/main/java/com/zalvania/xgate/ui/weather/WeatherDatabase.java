/*
 * Keeps saved weather locations and the list of forecast parameters in a local SQLite database,
 * opened through one shared OpenHelper. The constructor opens the database for writing and
 * compiles the insert statements. The first time it finds wx_settings empty, it seeds that table
 * with a fixed parameter list. Location queries keep only rows with status=1 and put the newest
 * timestamp first. Several of them shift positions by one when the get_current_location preference
 * adds a leading Current Location entry. The database handle and helper are static, so all
 * instances share them; after close(), mOpenDb() must run before the compiled insert statements
 * can be used again.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;
import java.util.List;

public class WeatherDatabase {

	/**
	 * Static, so every instance shares one handle; both the constructor and mOpenDb() reassign it.
	 */
	private static SQLiteDatabase db;
	private static OpenHelper openHelper;
	private static final String DATABASE_NAME = "weather_iridium.db";
	/**
	 * Raising this number makes OpenHelper.onUpgrade drop and recreate both tables, so all stored
	 * locations and settings are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	Context mContext;
	
	//table create statements
    private static final String LOCATIONS_TABLE_CREATE = "CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, latitude DOUBLE, longitude DOUBLE, sortindex INTEGER, status INTEGER, timestamp INTEGER);";
    /**
     * Because code is the primary key, inserting a code that already exists fails. isActive holds
     * 0 or 1 as written by this class, and indexOfSetting gives the display order.
     */
    private static final String WX_SETTINGS_TABLE_CREATE = "CREATE TABLE wx_settings (code TEXT PRIMARY KEY, label TEXT, description TEXT, units TEXT, isActive INTEGER, indexOfSetting INTEGER);";
    
    /** Insert Statements **/
    private static final String INSERT_LOCATIONS = "insert into locations "
			+ "(id, name, latitude,longitude,sortindex,status,timestamp) values (?,?,?,?,?,?,?);";
   
    private static final String INSERT_WX_SETTINGS = "insert into wx_settings "
			+ "(code, label, description, units, isActive, indexOfSetting) values (?,?,?,?,?,?);";
    
    /**
     * Belongs to this instance and stays valid only until close() closes it; mOpenDb() compiles a
     * fresh one.
     */
    private SQLiteStatement insertLocations;
    private SQLiteStatement insertWx_settings;
	
	/**
	 * Getting the writable database runs OpenHelper.onCreate when no database file exists yet.
	 * Seeding only when getWx_settingsCount() is 0 means the default parameters are written once
	 * per database file, not once per construction.
	 */
	public WeatherDatabase(Context context)
	{
		mContext = context;
		openHelper = OpenHelper.getInstance(mContext);
	    db = openHelper.getWritableDatabase();
		
		this.insertLocations = db.compileStatement(INSERT_LOCATIONS);
		this.insertLocations.clearBindings();
		
		this.insertWx_settings = db.compileStatement(INSERT_WX_SETTINGS);
		this.insertWx_settings.clearBindings();
		if(getWx_settingsCount()==0)
			this.populateWx_settings();
	
	}
	
	
	/** get active Location **/
	public List <LocationsShort> getActiveLocations()
	{			
		List <LocationsShort> mLocations = new ArrayList<LocationsShort>();
			
		
		// The other active-location lists use the same newest-first ordering, so a given position
		// refers to the same location in each of them.
		Cursor cursor = db.rawQuery("SELECT name, latitude, longitude FROM " + "locations WHERE status=1 " +
				"ORDER BY timestamp DESC", null);
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list comes back; the other list readers below rely on the same
		// pattern.
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			LocationsShort mLocShort = new LocationsShort();
			mLocShort.setName(cursor.getString(0));
			mLocShort.setLatitude(cursor.getDouble(1));
			mLocShort.setLongitude(cursor.getDouble(2));
			mLocations.add(mLocShort );
			cursor.moveToNext();
		}
		cursor.close();

		
		return mLocations;
	}
	
	/** get active Location Ids in order of timestamp, status = 1  **/
	public List <Integer> getActiveLocationsId()
	{			
		List <Integer> mLocations = new ArrayList<Integer>();
			
		
		Cursor cursor = db.rawQuery("SELECT id FROM " + "locations WHERE status=1 " +
				"ORDER BY timestamp DESC", null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {

			mLocations.add(cursor.getInt(0) );
			cursor.moveToNext();
		}
		cursor.close();

		
		return mLocations;
	}
	
	/** get # of active Locations  **/
	public int getActiveLocationsCount()
	{			
		int mCount = 0;
			
		
		// count(id) always yields exactly one row, holding 0 when no location is active.
		Cursor cursor = db.rawQuery("SELECT count(id) as mcount FROM " + "locations WHERE status=1" , null);
		cursor.moveToFirst();
		
		
		if (cursor.moveToFirst()) {

			mCount = cursor.getInt(cursor.getColumnIndex("mcount"));
			
		}
		
		cursor.close();

		
		return mCount;
	}
	

	/** get a list of the active Location Names  **/
	public List<String> getActiveLocationsName() {
		List <String> locationNames = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT name FROM " + "locations WHERE status=1 " +
				"ORDER BY timestamp DESC", null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {

			locationNames.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
	
		return locationNames;
	}	
	
	/** get a list of the active Location Names plus 'Current Location'  **/
	public List<String> getActiveLocationsNameWithMyLocation() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
		List <String> locationNames = new ArrayList<String>();
		// The preference defaults to true. While it is on, Current Location comes before the
		// stored names, so each stored name sits one position later than in
		// getActiveLocationsName.
		if(sharedPreferences.getBoolean("get_current_location", true)){
			locationNames.add(Config.CURRENT_LOCATION_NAME);
		}
		Cursor cursor = db.rawQuery("SELECT name FROM " + "locations WHERE status=1 " +
				"ORDER BY timestamp DESC", null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {

			locationNames.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
	
		return locationNames;
	}

	
	/** get one active Location id for this name  **/
	public int getActiveLocationId(String name) {
		// The value -1 means no active location has this name. If several do, the ORDER BY makes
		// the newest timestamp win.
		int locationId = -1;
		String sql = "SELECT id FROM " + "locations WHERE status=1 AND name=? " + "ORDER BY timestamp DESC";
		// String.valueOf turns a null name into the text "null", so a null argument looks for a
		// location with that literal name.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
			
		if (cursor.moveToFirst()) {

			locationId = cursor.getInt(cursor.getColumnIndex("id"));
			
		}
		cursor.close();
	
		return locationId;
	}

	/**
	 * get sort order of locations list
	 * - for use when selecting from WX List  
	 * - offsetting for the "Current Location" in the spinner
	 **/
	public int getActiveLocationSortOrder(String mLocName) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
		int i=0;
		int sortOrder = 0;
		// Position 0 belongs to Current Location only while the preference is on; otherwise that
		// name is searched among the stored names like any other.
		if(mLocName.equals(Config.CURRENT_LOCATION_NAME) && sharedPreferences.getBoolean("get_current_location", true))
			return i;
		else {
			List <String> locationNames = new ArrayList<String>();

			Cursor cursor = db.rawQuery("SELECT name FROM " + "locations WHERE status=1 " + " " +

					"ORDER BY timestamp DESC", null);

			cursor.moveToFirst();

			

			while (!cursor.isAfterLast()) {

			

				locationNames.add(cursor.getString(cursor.getColumnIndex("name")));

			

				cursor.moveToNext();

			}

			

			cursor.close();

		

			

			// sortOrder counts the names before the match. If the last name is reached without a
			// match, it becomes -1. Example, preference on, names [Home, Boat, Port]: Boat passes
			// Home (sortOrder 1), then matches and returns 2; an unknown name reaches Port and
			// returns -1. With no active locations the loop does not run and 0 is returned.
			for(i=0,sortOrder=0;i<locationNames.size();i++){

			

				if(!locationNames.get(i).equals(mLocName)) {

					sortOrder++;

					if(i==locationNames.size()-1) {

						sortOrder = -1;

					}

				}

			

				else {
					if(sharedPreferences.getBoolean("get_current_location", true))
						return (sortOrder+1);
					else 
						return sortOrder;
				}

					

			


			}	
			return sortOrder;
			
		}
		
	}

	/** return the db name of the location in the Locations list (position starting from 0) **/
	public String getSelectedLocationName(int position) {
		
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
		String mLocName = null; 
		
		// While the preference is on, list position 0 is Current Location and stored names start
		// at position 1.
		if(position==0 && sharedPreferences.getBoolean("get_current_location", true))
			mLocName = Config.CURRENT_LOCATION_NAME;
		else {
			
			List <String> locationNames = new ArrayList<String>();

			
			Cursor cursor = db.rawQuery("SELECT name FROM " + "locations WHERE status=1 "   + " "+

					"ORDER BY timestamp DESC", null);

			cursor.moveToFirst();
			
			// Example, preference on, names [Home, Boat, Port]: position 2 moves to row 1 and
			// returns Boat. With the preference off, positions map straight to rows.
			if(sharedPreferences.getBoolean("get_current_location", true)) {

					if(position<= cursor.getCount()) {
						if(position>0)
							cursor.moveToPosition(position-1);
						else 
							cursor.moveToPosition(position);
					}
				
			}
			else if(position<cursor.getCount() && position>0) 			
				cursor.moveToPosition(position);


				// If neither branch moved the cursor, the name is read from the row moveToFirst
				// selected, which is the first row.
				mLocName = cursor.getString(cursor.getColumnIndex("name"));


				cursor.close();


				
				
			}		
		
			return mLocName ;
			
		}
		

	/** get number of locations with a name **/
	public int getLocationCountName(String name) {
		int locationCount = 0;
		// The status is not filtered here, so inactive locations with the name are counted too.
		String sql = "SELECT count(name) as mCount FROM " + "locations WHERE name =?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
		
		if (cursor.moveToFirst()) {

			locationCount = cursor.getInt(cursor.getColumnIndex("mCount"));
			
		}
		cursor.close();
	
		return locationCount;
	}	
	
	/** get one Location name for this id  **/
	public String getLocationName(int id) {
		String locationName = "";
		// Returns the empty string when the id is missing or its row's status is not 1.
		String sql = "SELECT name FROM " + "locations WHERE status=1 AND id="+id;
		Cursor cursor = db.rawQuery(sql, null);
			
		if (cursor.moveToFirst()) {

			locationName = cursor.getString(cursor.getColumnIndex("name"));
			
		}
		cursor.close();
	
		return locationName;
	}

	/** get one Location lat for this id  **/
	public double getLocationLat(int id) {
		// Stays 0 when no active row has this id.
		double lat = 0;
		String sql = "SELECT latitude FROM " + "locations WHERE status=1 AND id="+id;
		Cursor cursor = db.rawQuery(sql, null);
			
		if (cursor.moveToFirst()) {

			lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
			
		}
		cursor.close();
	
		return lat;
	}	
	
	/** get one Location lat for this name  **/
	public double getLocationLat(String name) {
		// Stays 0 when no active row has this name. With no ORDER BY, a repeated name gives the
		// first row SQLite returns.
		double lat = 0;
		String sql = "SELECT latitude FROM " + "locations WHERE status=1 " + "AND name=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
		
		if (cursor.moveToFirst()) {

			lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
			
		}
		cursor.close();
	
		return lat;
	}
	
	/** get one Location lon for this id  **/
	public double getLocationLon(int id) {
		// Stays 0 when no active row has this id.
		double lon = 0;
		String sql = "SELECT longitude FROM " + "locations WHERE status=1 AND id="+id;
		Cursor cursor = db.rawQuery(sql, null);
			
		if (cursor.moveToFirst()) {

			lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
			
		}
		cursor.close();
	
		return lon;
	}

	/** get one Location lon for this name  **/
	public double getLocationLon(String name) {
		// Stays 0 when no active row has this name. A repeated name gives the first row returned.
		double lon = 0;
		String sql = "SELECT longitude FROM " + "locations WHERE status=1 " + "AND name=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
		
		if (cursor.moveToFirst()) {

			lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
			
		}
		cursor.close();
	
		return lon;
	}

	
/** Wx Settings **/	
	/** get wx_settings count **/
	public int getWx_settingsCount() {
		
		int wx_settingsCount = 0;
		// count(*) always returns one row, so 0 here means the table is empty; the constructor
		// uses that to decide whether to seed.
		Cursor cursor = db.rawQuery("SELECT count(*) as mCount FROM " + "wx_settings" 
				, null);
		
		if (cursor.moveToFirst()) {

			wx_settingsCount = cursor.getInt(cursor.getColumnIndex("mCount"));
			
		}
		cursor.close();

		return wx_settingsCount;
	}
	
	/** get wx_settings parameter code list **/
	public List<String> getWx_settingsParameterCodes() 
	{		
		List<String> mWx_settings = new ArrayList<String>();
		// Ordered by indexOfSetting, so the seeded icon row (index -1) comes first, followed by
		// parameters from 0 upward. The labels query uses the same order, so list positions line
		// up between the two.
		Cursor cursor = db.rawQuery("SELECT code FROM " + "wx_settings" 
				+ " ORDER BY indexOfSetting", null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {

			mWx_settings.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return mWx_settings;
	}

	/** get wx_settings parameter label list **/
	public List<String> getWx_settingsParameterLabels() 
	{
		List<String> mWx_settings = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT label FROM " + "wx_settings" 
				+ " ORDER BY indexOfSetting", null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {

			mWx_settings.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return mWx_settings;
	}

	/** get the label for a parameter code **/
	public String getWx_settingsLabel(String code) 
	{
		// Stays empty when no row has this code.
		String label="";
		Cursor cursor = db.rawQuery("SELECT label FROM " + "wx_settings" 
				+ " WHERE code = ?" 
				, new String[] { String.valueOf(code) });
		
		if (cursor.moveToFirst()) {

			label = cursor.getString(cursor.getColumnIndex("label"));
			
		}
		cursor.close();
		return label;
	}

	/** get the units for a parameter code **/
	public String getWx_settingsUnits(String code) 
	{
		String units="";
		Cursor cursor = db.rawQuery("SELECT units FROM " + "wx_settings" 
				+ " WHERE code = ?" 
				, new String[] { String.valueOf(code) });
		
		if (cursor.moveToFirst()) {

			units = cursor.getString(cursor.getColumnIndex("units"));
			
		}
		cursor.close();
		return units;
	}
	
	/** get the isActive value (0/1) for a parameter code **/
	public int getWx_settingsIsActive(String code) 
	{
		// Stays 0 when no row has this code, the same as an inactive parameter.
		int isActive=0;
		Cursor cursor = db.rawQuery("SELECT isActive FROM " + "wx_settings" 
				+ " WHERE code = ?" 
				, new String[] { String.valueOf(code) });
		
		if (cursor.moveToFirst()) {

			isActive = cursor.getInt(cursor.getColumnIndex("isActive"));
			
		}
		cursor.close();
		return isActive;
	}
	
	/** get array of active parameter Codes (isActive=1) **/
	public List<String> getWx_settingsActiveParameterCodes() 
	{		
		List <String> mWx_settingsActiveParams = new ArrayList<String>();
		// don't want weather icon since this is not a parameter
		String sql = "SELECT code FROM " + "wx_settings" 
				+ " WHERE isActive = 1 AND code <> '" + Config.ICON_PARAMETER +"'"
				+"ORDER BY indexOfSetting";
				
		// The icon row is seeded with isActive 1, so without that exclusion it would appear here
		// too. The result keeps indexOfSetting order.
		Cursor cursor = db.rawQuery(sql , null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {

			mWx_settingsActiveParams.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return mWx_settingsActiveParams;
	}
	
	/** check if this parameter code exists already **/
	public boolean getWx_settingsParameterCode(String code) {
		int codeCount = 0;
		
		String sql = "SELECT count(code) as mCount FROM " + "wx_settings" 
				+ " WHERE code = ?"; 
		
		Cursor cursor = db.rawQuery(sql , new String[] { String.valueOf(code) });
		
		if (cursor.moveToFirst()) {

			codeCount = cursor.getInt(cursor.getColumnIndex("mCount"));
			
		}
		cursor.close();
		
		if(codeCount==0)
			return false;
		else 
			return true;
	}
	
	/** get max index of wx_settings  **/
	public int getWx_settingsMaxIndex() {
		int maxIndex = 0;
		// Rows with indexOfSetting of 1000 or more are ignored. With only the seeded rows the
		// result is 18.
		Cursor cursor = db.rawQuery("SELECT max(indexOfSetting) as mMaxIndex FROM wx_settings WHERE indexOfSetting<1000", null);
		
		if (cursor.moveToFirst()) {

			maxIndex = cursor.getInt(cursor.getColumnIndex("mMaxIndex"));
			
		}
		cursor.close();
		
		return maxIndex;
	}


	/** update wx_settings parameter isActive value  **/
	public void updateWeatherParameterIsActive(String code, boolean isActive) {
		// true is stored as 1 and false as 0, the values getWx_settingsIsActive returns and
		// getWx_settingsActiveParameterCodes filters on.
		int activeValue = 0;
		if(isActive)
			activeValue=1;
		String sql = "UPDATE wx_settings SET isActive = " + activeValue + " WHERE code =?";
		db.execSQL(sql, new Object[] { String.valueOf(code) });
	}



/** insert wx_settings parameter  **/	
	public void insertWx_settingsParameter(TopLevelWeatherActivity.ParamDesc paramDesc, int indexOfSetting) {
		
		// A new parameter starts inactive (0) at the given index. The bound strings fill code,
		// label, description and units in table column order. A code that already exists breaks
		// the primary key, and execSQL then throws an SQLException.
		String sql = "INSERT INTO wx_settings VALUES(?,?,?,?,0," + indexOfSetting +");";

        db.execSQL(sql, new Object[] {
        		String.valueOf(paramDesc.parameter),
        		String.valueOf(paramDesc.label),
        		String.valueOf(paramDesc.description),
        		String.valueOf(paramDesc.unit) });
        
	}
	
	
/**update wx_settings parameter **/
	public void updateWx_settingsParameter(TopLevelWeatherActivity.ParamDesc paramDesc) {

		// isActive and indexOfSetting are left as they were. A code with no row changes nothing.
		String sql = "UPDATE wx_settings SET label = ?"
				+ ",description = ?"
				+ ",units = ?"
				+ " WHERE code = ?";


        db.execSQL(sql, new Object[] {
        		String.valueOf(paramDesc.label),
        		String.valueOf(paramDesc.description),
        		String.valueOf(paramDesc.unit),
        		String.valueOf(paramDesc.parameter) });
        
	}
	
	/** update a location record **/
	public void editLocation(LocationsRec mLocation) {

		// Only the name is bound; the coordinates, timestamp and id are written into the SQL text.
		// A new timestamp moves the location within every newest-first list, while status and
		// sortindex stay unchanged.
		String sql = "UPDATE locations SET name = ?" 
				+ ", latitude = "	+ mLocation.getLatitude()
				+ ", longitude = "	+ mLocation.getLongitude() 
				+ ", timestamp = "	+ mLocation.getTimestamp() 
				+ " WHERE id="+mLocation.getId();
		
		db.execSQL(sql, new Object[] { String.valueOf(mLocation.getName()) });
	}
	
	/** delete a location record **/
	public void deleteLocation(int locationId) {

		// An id with no row deletes nothing and raises no error.
		String sql = "DELETE FROM locations WHERE id=" +	locationId;
		db.execSQL(sql);
	}
	
	/**
	 * Close the dbHelper
	 */
	public void close()  {
		// Closing the helper also closes the shared db, so every instance sees isOpen() as false
		// until mOpenDb() runs.
		if(openHelper!=null) {
			insertLocations.close();
			insertWx_settings.close();
			openHelper.close();
		}

		
	}			
	
	/**
	 * Return true if DB is open
	 */
	public boolean isOpen() {
		// Reports the state of the shared handle, which close() on any instance affects.
		if(db.isOpen())
			return true;
		else 
			return false;
	}
	
    /**
     * Begin a transaction
     */
	public void mBeginTransaction() {

		// Statements on db issued before mCommitTransaction all join this one transaction.
		db.beginTransaction();

	}
	
	/**
	 * Commit a transaction begun with mBeginTransaction
	 */
	public void mCommitTransaction() {
		// Marking the transaction successful first makes endTransaction commit instead of roll
		// back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public int mIsOpen() {

		// Same check as isOpen(), returned as 1 or 0.
		if(db.isOpen())
			return 1 ;
		else 
			return 0;
	}
	
	public void mOpenDb() {
		// Reopens the shared database after close() and compiles the insert statements against it.
		db = openHelper.getWritableDatabase();
		this.insertLocations = db.compileStatement(INSERT_LOCATIONS);
		this.insertWx_settings = db.compileStatement(INSERT_WX_SETTINGS);
	}
	
    
    /** INSERT LOCATION USING TRANSACTION  **/
    public void insertLocationsTransac(LocationsRec mLocations)
    {	
		
		// Binding null to id lets AUTOINCREMENT assign it. Indexes 2 to 7 follow the column order
		// of INSERT_LOCATIONS. The insert runs inside a transaction only when the caller called
		// mBeginTransaction first; otherwise each call commits on its own.
		this.insertLocations.bindNull(1);
		this.insertLocations.bindString(2, mLocations.getName());	
		this.insertLocations.bindDouble(3, mLocations.getLatitude());
		this.insertLocations.bindDouble(4, mLocations.getLongitude());
		this.insertLocations.bindLong(5, mLocations.getSortindex());
		this.insertLocations.bindLong(6, mLocations.getStatus());
		this.insertLocations.bindLong(7, mLocations.getTimestamp());	

        insertLocations.executeInsert();
        
        // Clearing after the insert means the next call starts with no values left over from this
        // one.
        this.insertLocations.clearBindings();
 
    }
    
    private void populateWx_settings() {

		// Wrapping all 20 inserts in one transaction writes them together instead of committing
		// each row separately.
		mBeginTransaction();
	
	// always put the iconid parameter first
	String sql = "INSERT INTO wx_settings VALUES('" + Config.ICON_PARAMETER
	+ "','Weather Icon','the weather icon','iconid',1,-1);";
	
	// Index -1 makes ordering by indexOfSetting place the icon row before every seeded parameter.
	db.execSQL(sql);
	
	// note that the index value used in sort order starts from 0
	db.execSQL("INSERT INTO wx_settings VALUES('TMP','Surface Temperature','The temperature at the surface','K',1,0);");
	db.execSQL("INSERT INTO wx_settings VALUES('PTMP','Perceived Temperature','the temperature felt when considering the effect of humidity','K',1,1);");
	db.execSQL("INSERT INTO wx_settings VALUES('PRMSL','Mean\u00a0Sea\u00a0Level\u00a0Pressure','pressure\u00a0extrapolated\u00a0to\u00a0sea\u00a0level(most\u00a0commonly\u00a0reported\u00a0forecast\u00a0pressure)','Pa',1,2);");
	db.execSQL("INSERT INTO wx_settings VALUES('WNDSPD','Wind Speed','The speed of the wind','M/Sec',1,3);");
	db.execSQL("INSERT INTO wx_settings VALUES('WNDDIR','Wind Direction(True)','the direction of the wind in degrees from true north','DegT',1,4);");
	// From here on, rows are seeded inactive; only the icon row and the five rows above start
	// active.
	db.execSQL("INSERT INTO wx_settings VALUES('TCLC','Total Cloud Cover','percentage\u00a0of\u00a0total\u00a0cloud\u00a0for\u00a0all\u00a0cloud\u00a0types','%',0,5);");
	db.execSQL("INSERT INTO wx_settings VALUES('CRAIN','Raining? (Y/N)','Is it raining','Y/N',0,6);");
	db.execSQL("INSERT INTO wx_settings VALUES('PRATE','Total Precipitation','the total precipitation over the forecast forecast interval','mm',0,7);");
	db.execSQL("INSERT INTO wx_settings VALUES('CICEP','Ice Pellets? (Y/N)','Is it hailing?(Y/N)','Y/N',0,8);");
	db.execSQL("INSERT INTO wx_settings VALUES('CFRZR','Freezing Rain? (Y/N)','Is there freezing rain?(Y/N)','Y/N',0,9);");
	db.execSQL("INSERT INTO wx_settings VALUES('CSNOW','Snowing? (Y/N)','Is it snowing?(Y/N)]','Y/N',0,10);");
	db.execSQL("INSERT INTO wx_settings VALUES('HTSGW','Wave Height','average height of the highest third of waves','M',0,11);");
	db.execSQL("INSERT INTO wx_settings VALUES('DIRPW','Wave Direction(True)','direction the wave is coming from measured from true north','DegT',0,12);");
	db.execSQL("INSERT INTO wx_settings VALUES('PERPW','Wave Period','the average time between significant wave crests','s',0,13);");
	db.execSQL("INSERT INTO wx_settings VALUES('VIS','Visibility','largest distance you can see','M',0,14);");
	db.execSQL("INSERT INTO wx_settings VALUES('UVI','UV Index ','a measure of the intensity of UV radiation(low:0-2,medium:3-5,high:6-7,very high:8-10,extreme:11+','number',0,15);");
	db.execSQL("INSERT INTO wx_settings VALUES('DEWP','Dew Point','temperature at which water condenses given the current humidity','K',0,16);");
	db.execSQL("INSERT INTO wx_settings VALUES('4LFTX','Atmospheric Instablity','negative number means higher atmospheric instability','number',0,17);");
	db.execSQL("INSERT INTO wx_settings VALUES('THP','Thunderstorm Probability','an estimate of the thunderstorm probability','%_chance',0,18);");
	
		
		mCommitTransaction();
	}


	/**
	 * For opening and creating the locations/wx_settings database 
	 */
	public static class OpenHelper extends SQLiteOpenHelper {
	
		/**
	     * An instance variable for OpenHelper.
	     */
	   private static OpenHelper mInstance;
	
	
	   /**
	    * Constructor for the SQL objects.
	    */
	    private OpenHelper(Context context)  {
	    	
	        super( context, DATABASE_NAME, null, DATABASE_VERSION );
	    }
	    
	    //Singleton   getInstance() method to get the static instance of the OpenHelper
	    public static OpenHelper getInstance(Context ctx) {
	        // Use the application context, which will ensure that you 
	        // don't accidentally leak an Activity's context.
	        if (mInstance == null) {
	          // The helper is built once, from the first caller's context; later calls get the
	          // same helper whatever context they pass.
	          mInstance = new OpenHelper(ctx.getApplicationContext());
	        }
	        return mInstance;
		}
	 
		/** Called when no database exists in disk and the helper class needs
	    	* to create a new one. 
	    	*/ 
	   @Override
	     public void onCreate( SQLiteDatabase db )  {   
	           // Create tables for the weather database
	           db.execSQL(LOCATIONS_TABLE_CREATE );
	           db.execSQL(WX_SETTINGS_TABLE_CREATE );
	   } 
	
	   /** Called when there is a database version mismatch meaning that
	     * the version of the database on disk needs to be upgraded to 
	     * the current version. 
	     */
	      @Override
	      public void onUpgrade( SQLiteDatabase db, int oldVersion, 
	                            int newVersion )  {
	            // Drop the tables, recreate them
	    	    db.execSQL("DROP TABLE IF EXISTS locations;" );
	    	    db.execSQL("DROP TABLE IF EXISTS wx_settings;" );
	    	    // Every row in both tables is discarded. The next WeatherDatabase constructor then
	    	    // finds wx_settings empty and seeds it again.
	    	    onCreate( db );
	      } 
	}
}
