/*
 * Keeps the app's local SQLite data: flyers (events with city, category, date and an attending
 * flag), categories, subcategories and friends. Every public method first calls init again if the
 * shared db handle is still null, then runs raw SQL or ContentValues writes on that one handle.
 * Flyer queries map each cursor row into a new Flyer. Category sync runs in a fixed order:
 * startUpdate marks every category and subcategory with lock = 1, addCategory and addSubcategory
 * clear the lock on the rows they are given, and stopUpdate deletes the rows that are still
 * locked. Filter choices live in the caton and subon flags, which toggleCat and toggleSub write
 * and which getCategories and getFlyersForCity read back.
 */
package nl.zenrofen.StuDo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DB extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper calls onUpgrade when this is higher than the stored version. onUpgrade only
	 * adds missing flyer columns, so raising it can add columns but changes nothing else in the
	 * schema.
	 */
	private static final int DATABASE_VERSION = 7; //increase value when database needs to be updated
    /**
     * One writable handle shared by all methods. It stays null when getWritableDatabase threw, and
     * each method then retries init before it uses the handle.
     */
    private SQLiteDatabase db;

    public DB(Context context) {
        super(context, "studo", null, DATABASE_VERSION);
        // Opens the database at once, which runs onCreate or onUpgrade when needed.
        init();
    }
        
    public void init() {
    	try {
    		// An exception is printed and swallowed, so the helper is still built and db is left
    		// null for the next method call to retry.
    		db = getWritableDatabase();
    	} catch(Exception e) { e.printStackTrace(); }
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a brand-new database, so it already has the deleted, website and attending
        // columns that onUpgrade adds to older ones.
        String CREATE_FLYERS_TABLE = "CREATE TABLE flyers (id INTEGER PRIMARY KEY,img VARCHAR, city VARCHAR,category INTEGER,subcategory INTEGER,date VARCHAR,deleted INTEGER,website VARCHAR,attending INTEGER)";
        db.execSQL(CREATE_FLYERS_TABLE);
        // caton marks the selected category and lock marks rows awaiting confirmation during a
        // sync. In subcategories, cat holds the id of the parent category and subon is the filter
        // switch.
        String CREATE_CATEGORY_TABLE = "CREATE TABLE categories(id INTEGER PRIMARY KEY, name VARCHAR, caton INTEGER, lock INTEGER)";
        db.execSQL(CREATE_CATEGORY_TABLE);
        String CREATE_SUBCATEGORY_TABLE = "CREATE TABLE subcategories(id INTEGER PRIMARY KEY, name VARCHAR, cat INTEGER,subon INTEGER,lock INTEGER)";
        db.execSQL(CREATE_SUBCATEGORY_TABLE);
        // Keyed by phone, so adding a number again replaces that row's name.
        String CREATE_FRIENDS_TABLE = "CREATE TABLE friends(phone VARCHAR PRIMARY KEY, name VARCHAR)";
        db.execSQL(CREATE_FRIENDS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// LIMIT 0 returns no rows, but the cursor still reports the table's columns, and that is
    	// how each missing column is found.
    	Cursor cursor = db.rawQuery("SELECT * FROM flyers LIMIT 0", null);
    	String ALTER_FLYERS_DELETED = "ALTER TABLE flyers ADD COLUMN deleted INTEGER";
        // Each ALTER runs only when its column is absent, so an upgrade from any older version
        // adds exactly the missing columns and can run again with no error.
        if(cursor.getColumnIndex("deleted") < 0) db.execSQL(ALTER_FLYERS_DELETED);
        String ALTER_FLYERS_WEBSITE = "ALTER TABLE flyers ADD COLUMN website VARCHAR";
        if(cursor.getColumnIndex("website") < 0) db.execSQL(ALTER_FLYERS_WEBSITE);
        String ALTER_FLYERS_ATTENDING = "ALTER TABLE flyers ADD COLUMN attending INTEGER";
        if(cursor.getColumnIndex("attending") < 0) db.execSQL(ALTER_FLYERS_ATTENDING);
        cursor.close();
    }
    
    /**
     * Returns all flyers, latest date first, whatever their deleted value. The dates are text, and
     * for yyyy-MM-dd strings (the format getOldFlyers parses) text order matches calendar order.
     * The attending column is not read.
     */
    public List<Flyer> getFlyers(){
    	if(db == null) init();
    	List<Flyer> flyerList = new ArrayList<Flyer>();
    	String selectQuery = "SELECT id, img, city, category, subcategory, date, deleted, website FROM flyers ORDER BY date DESC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
					Flyer f = new Flyer();
					f.fid = cursor.getInt(cursor.getColumnIndex("id"));
					f.img = cursor.getString(cursor.getColumnIndex("img"));
					f.city = cursor.getString(cursor.getColumnIndex("city"));
					f.date = cursor.getString(cursor.getColumnIndex("date"));
					f.category = cursor.getInt(cursor.getColumnIndex("category"));
					f.subcategory = cursor.getInt(cursor.getColumnIndex("subcategory"));
					f.website = cursor.getString(cursor.getColumnIndex("website"));
					f.deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
					flyerList.add(f);
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return flyerList;
    }
    
    /**
     * Same mapping as getFlyers, but ordered by id, highest first.
     */
    public List<Flyer> getFlyersNew(){
    	if(db == null) init();
    	List<Flyer> flyerList = new ArrayList<Flyer>();
    	String selectQuery = "SELECT id, img, city, category, subcategory, date, deleted, website FROM flyers ORDER BY id DESC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
					Flyer f = new Flyer();
					f.fid = cursor.getInt(cursor.getColumnIndex("id"));
					f.img = cursor.getString(cursor.getColumnIndex("img"));
					f.city = cursor.getString(cursor.getColumnIndex("city"));
					f.date = cursor.getString(cursor.getColumnIndex("date"));
					f.website = cursor.getString(cursor.getColumnIndex("website"));
					f.deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
					f.category = cursor.getInt(cursor.getColumnIndex("category"));
					f.subcategory = cursor.getInt(cursor.getColumnIndex("subcategory"));
					flyerList.add(f);
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return flyerList;
    }
    
    /**
     * Only flyers that attendEvent has flagged and removeEvent has not reset.
     */
    public List<Flyer> getFlyersAttending(){
    	if(db == null) init();
    	List<Flyer> flyerList = new ArrayList<Flyer>();
    	String selectQuery = "SELECT id, img, city, category, subcategory, date, deleted, website FROM flyers WHERE attending > 0 ORDER BY id DESC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
					Flyer f = new Flyer();
					f.fid = cursor.getInt(cursor.getColumnIndex("id"));
					f.img = cursor.getString(cursor.getColumnIndex("img"));
					f.city = cursor.getString(cursor.getColumnIndex("city"));
					f.date = cursor.getString(cursor.getColumnIndex("date"));
					f.category = cursor.getInt(cursor.getColumnIndex("category"));
					f.subcategory = cursor.getInt(cursor.getColumnIndex("subcategory"));
					f.website = cursor.getString(cursor.getColumnIndex("website"));
					f.deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
					flyerList.add(f);
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return flyerList;
    }
    
    /**
     * city must not be null. Only flyers whose subcategory is switched on (subon > 0) are
     * returned, so a flyer with an unknown subcategory never shows.
     */
    public List<Flyer> getFlyersForCity(String city){
    	if(db == null) init();
    	List<Flyer> flyerList = new ArrayList<Flyer>();
    	String selectQuery = "SELECT id, img, city, category, subcategory, date, deleted, website FROM flyers WHERE city LIKE ? AND subcategory IN (SELECT id FROM subcategories WHERE subon > 0) ORDER BY id DESC";
		// A city longer than one character is wrapped in % for a substring match, so "Delft"
		// becomes "%Delft%". SQLite's LIKE also ignores ASCII case. An empty or one-character city
		// is used as is, so "" matches only flyers with an empty city.
		Cursor cursor = db.rawQuery(selectQuery, new String[]{city.length()>1?"%"+city+"%":city});
		if (cursor.moveToFirst()) {
			do  {
					Flyer f = new Flyer();
					f.fid = cursor.getInt(cursor.getColumnIndex("id"));
					f.img = cursor.getString(cursor.getColumnIndex("img"));
					f.city = cursor.getString(cursor.getColumnIndex("city"));
					f.date = cursor.getString(cursor.getColumnIndex("date"));
					f.category = cursor.getInt(cursor.getColumnIndex("category"));
					f.subcategory = cursor.getInt(cursor.getColumnIndex("subcategory"));
					f.website = cursor.getString(cursor.getColumnIndex("website"));
					f.deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
					flyerList.add(f);
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return flyerList;
    }
    
    /**
     * Inserts the flyer or updates it by id. The UPDATE branch leaves attending untouched, so a
     * refreshed flyer keeps the user's attendance. The REPLACE branch writes a whole new row with
     * attending unset. A null field goes through String.valueOf and is stored as the text "null".
     */
    public void addFlyer(Flyer f){
    	if(db == null) init();
		String query = "SELECT id FROM flyers WHERE id = \""+f.fid+"\"";
		Cursor cursor = db.rawQuery(query, null);
		Integer state = 0;
		// state holds the stored id. For a fid of 0 or below it stays 0 even when the row exists,
		// and the REPLACE branch is taken.
		if (cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		
		String[] args;
		if(state > 0) {
			query = "UPDATE flyers SET img=?, city=?, category=?, subcategory=?, date=?, deleted = ?, website=? WHERE id =?";
			args = new String[]{String.valueOf(f.img), String.valueOf(f.city), String.valueOf(f.category), String.valueOf(f.subcategory), String.valueOf(f.date), String.valueOf(f.deleted), String.valueOf(f.website), String.valueOf(f.fid)};
		} else {
			query = "REPLACE INTO flyers (id, img, city, category, subcategory, date, deleted, website) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
			args = new String[]{String.valueOf(f.fid), String.valueOf(f.img), String.valueOf(f.city), String.valueOf(f.category), String.valueOf(f.subcategory), String.valueOf(f.date), String.valueOf(f.deleted), String.valueOf(f.website)};
		}
		db.execSQL(query, args);
    }
    
    //lock to indicate when a category is deleted, if this doesnt function as expected this may disturb filter function
    public void startUpdate() {
    	if(db == null) init();
    	String query = "UPDATE categories SET lock = 1";
    	db.execSQL(query);
    	query = "UPDATE subcategories SET lock = 1";
    	db.execSQL(query);
    }
    
    //then delete categories that are not confirmed
    public void stopUpdate() {
    	if(db == null) init();
    	// Each table is cleared on its own lock flag. Deleting a category does not delete its
    	// subcategories unless they are locked too.
    	String query = "DELETE FROM categories WHERE lock = 1";
    	db.execSQL(query);
    	query = "DELETE FROM subcategories WHERE lock = 1";
    	db.execSQL(query);
    }
    
    /**
     * An existing row is found by name, not by id. The UPDATE is keyed by the passed id, and it
     * keeps the row's caton. A new row starts with caton 0 and lock 0. Because replace also
     * overwrites any row with the same id, it resets that row's caton.
     */
    public void addCategory(Integer id, String name){
    	if(db == null) init();
		String query = "SELECT id FROM categories WHERE name = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});
		Integer state = 0;
		if (cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		if(state > 0) {
			query = "UPDATE categories SET lock=0, name =? WHERE id=?";
			db.execSQL(query, new String[]{String.valueOf(name), String.valueOf(id)});
		} else {
	    	ContentValues values = new ContentValues();
			values.put("id", id);
	        values.put("name", name);
	        values.put("caton", 0);
	        values.put("lock", 0);
	        db.replace("categories", null, values);	
		}
    }
    
    /**
     * Works like addCategory. The update branch also moves the subcategory to the given category
     * and keeps its subon. New subcategories start with subon 1, so getFlyersForCity shows their
     * flyers by default.
     */
    public void addSubcategory(Integer id, String name, Integer category){
    	if(db == null) init();
		String query = "SELECT id FROM subcategories WHERE name = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});
		Integer state = 0;
		if (cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		if(state > 0) {
			query = "UPDATE subcategories SET lock=0, name =?, cat = "+category+" WHERE id=?";
			db.execSQL(query, new String[]{String.valueOf(name), String.valueOf(id)});
		} else {
	    	ContentValues values = new ContentValues();
			values.put("id", id);
	        values.put("name", name);
	        values.put("cat", category);
	        values.put("subon", 1);
	        values.put("lock", 0);
	        System.out.println("addsub "+id+" - "+name);
	        db.replace("subcategories", null, values);	
		}

    }
    
    /**
     * Sets the attending flag that getFlyersAttending, getDates, checkDate and getFlyerForDate
     * filter on. An unknown id changes nothing.
     */
    public void attendEvent(Integer id) {
    	if(db == null) init();
		String query = "UPDATE flyers SET attending = 1 WHERE id = "+id;
		db.execSQL(query);    	
    }
    
    /**
     * Clears the attending flag. An unknown id changes nothing.
     */
    public void removeEvent(Integer id) {
    	if(db == null) init();
		String query = "UPDATE flyers SET attending = 0 WHERE id = "+id;
		db.execSQL(query);    	
    }
    
    /**
     * Dates of the attended flyers, latest first, with duplicates kept when several events share a
     * date.
     */
    public ArrayList<String> getDates() {
    	if(db == null) init();
    	ArrayList<String> dateList = new ArrayList<String>();
    	String selectQuery = "SELECT date FROM flyers WHERE attending > 0 ORDER BY date DESC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
					String dbDate = cursor.getString(cursor.getColumnIndex("date"));
					dateList.add(dbDate);
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return dateList;
    }
    
    /**
     * date is a LIKE pattern, so % and _ act as wildcards. The loop keeps the date of the last
     * matching row. The result is true only when that date is longer than one character, and any
     * exception (such as a null stored date) gives false.
     */
    public boolean checkDate(String date) {
    	if(db == null) init();
    	String dbDate = "";
    	String selectQuery = "SELECT id, date FROM flyers WHERE attending > 0 AND date LIKE ?";
		try {
			Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});
			if (cursor.moveToFirst()) {
				do  {
						dbDate = cursor.getString(cursor.getColumnIndex("date"));
				}  while (cursor.moveToNext());
			}
			cursor.close();
			if(dbDate.length() > 1) return true;
			else return false;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
    
    
    public List<String> getCities(){
    	if(db == null) init();
    	List<String> cityList = new ArrayList<String>();
    	// "All" always comes first, ahead of the distinct stored cities in ascending order.
    	cityList.add("All");
    	String selectQuery = "SELECT DISTINCT(city) FROM flyers ORDER BY city ASC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
					cityList.add(cursor.getString(cursor.getColumnIndex("city")));
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return cityList;
    }
    /**
     * replace on the phone key either inserts the friend or renames an existing number.
     */
    public void addFriend(String name, String number){
    	if(db == null) init();
    	ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", number);
        db.replace("friends", null, values);	
    }
    
    public List<String> getFriends(){
    	if(db == null) init();
    	List<String> friendList = new ArrayList<String>();
    	// "Clear" always comes first. The entries after it are phone numbers, not names, in table
    	// order.
    	friendList.add("Clear");
        String selectQuery = "SELECT phone FROM friends";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
					friendList.add(cursor.getString(cursor.getColumnIndex("phone")));
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return friendList;
    }

    /**
     * phones is pasted as is inside IN (...), so it must already be a comma-separated list of SQL
     * literals, such as '0611','0622'. The result joins the matched names with a ";" after each
     * one, such as "Ann;Bob;", and is "" when nothing matches.
     */
    public String getFriendsForPhones(String phones){
    	if(db == null) init();
    	String friends = "";
        String selectQuery = "SELECT name FROM friends WHERE phone IN ("+phones+")";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
				friends += cursor.getString(cursor.getColumnIndex("name"));
				friends += ";";
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return friends;
    }
    
    /**
     * Builds the filter list: one row per category, with the subcategories of the selected
     * category joined in. Other categories get NULL subid, which getInt reads as 0. Example:
     * category 1 (caton 0) and category 2 (caton 1, subcategories 5 and 6) give category 1, a
     * header for 2, then 2/5 and 2/6. There is no ORDER BY, so row order is whatever SQLite
     * returns.
     */
    public List<FilterRow> getCategories(){
    	if(db == null) init();
    	List<FilterRow> categories = new ArrayList<FilterRow>();
        
        Integer oldCid = 0;
        
        //only the subcategories of the first active category are joined
        String selectQuery = "SELECT categories.id AS id, categories.name AS name, subcategories.id AS subid, subcategories.name AS subname, caton, subon FROM categories LEFT JOIN (SELECT * FROM subcategories WHERE cat = (SELECT id FROM categories WHERE caton = 1 LIMIT 1)) AS subcategories ON categories.id=subcategories.cat";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
				FilterRow f = new FilterRow();
				f.cid = cursor.getInt(cursor.getColumnIndex("id"));
				f.name = cursor.getString(cursor.getColumnIndex("name"));
				f.subid = cursor.getInt(cursor.getColumnIndex("subid"));
				f.subname =  cursor.getString(cursor.getColumnIndex("subname"));
				f.caton = cursor.getInt(cursor.getColumnIndex("caton"));
				f.subon =  cursor.getInt(cursor.getColumnIndex("subon"));
				// The first joined row of a category adds a header row before it, with cid, name
				// and caton = 1 set. oldCid stops the header from repeating for that category's
				// later subcategory rows.
				if(f.subid > 0 && !oldCid.equals(f.cid)) {
					oldCid = f.cid;
					FilterRow f2 = new FilterRow();
					f2.cid = f.cid;
					f2.name = f.name;
					f2.caton = 1;
					categories.add(f2);
				}
				categories.add(f);
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return categories;
    }
    
    /**
     * Ids of the subcategories that are switched on.
     */
    public List<Integer> getSubCategories(){
    	if(db == null) init();
    	List<Integer> categories = new ArrayList<Integer>();
        
        String selectQuery = "SELECT id FROM subcategories WHERE subon > 0";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
					Integer id = cursor.getInt(cursor.getColumnIndex("id"));
					categories.add(id);
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return categories;
    }
    
    /**
     * Deselects the category if it is selected. Otherwise it clears caton on every category before
     * setting this one, so at most one category is selected, which is what the LIMIT 1 in
     * getCategories relies on. An unknown id clears every selection and selects nothing.
     */
    public void toggleCat(Integer cat) {
    	if(db == null) init();
		String query = "SELECT caton FROM categories WHERE id = \""+cat+"\"";
		Cursor cursor = db.rawQuery(query, null);
		Integer state = 0;
		if (cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex("caton"));
		}
		cursor.close();
		
		if(state > 0) {
			query = "UPDATE categories SET caton = 0 WHERE id =\""+cat+"\"";
			db.execSQL(query);
		} else {
			query = "UPDATE categories SET caton = 0";
			db.execSQL(query);
			query = "UPDATE categories SET caton = 1 WHERE id =\""+cat+"\"";
			db.execSQL(query);
		}
    }
    
    /**
     * Flips subon between 0 and 1. An unknown id reads state 0, and its UPDATE matches no row.
     */
    public void toggleSub(Integer sub) {
    	if(db == null) init();
		String query = "SELECT subon FROM subcategories WHERE id = \""+sub+"\"";
		Cursor cursor = db.rawQuery(query, null);
		Integer state = 0;
		if (cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex("subon"));
		}
		cursor.close();
		
		if(state > 0) {
			query = "UPDATE subcategories SET subon = 0 WHERE id =\""+sub+"\"";
			db.execSQL(query);
		} else {
			query = "UPDATE subcategories SET subon = 1 WHERE id =\""+sub+"\"";
			db.execSQL(query);
		}
		
    }
    
    /**
     * date is a LIKE pattern. Returns the id of one attended flyer with a matching date, or 0 when
     * none matches. Because of LIMIT 1, the loop runs at most once.
     */
    public int getFlyerForDate(String date) {
    	if(db == null) init();
    	int flyerId = 0;
    	String selectQuery = "SELECT id FROM flyers WHERE attending > 0 AND date LIKE ? LIMIT 1";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});
		if (cursor.moveToFirst()) {
			do  {
					flyerId = cursor.getInt(cursor.getColumnIndex("id"));
			}  while (cursor.moveToNext());
		}
		cursor.close();
		return flyerId;
    }
    
    /**
     * Collects every flyer dated more than two weeks before now and deletes each one while the
     * cursor is still open. Those deleted flyers are what it returns. A date that cannot be parsed
     * as yyyy-MM-dd throws inside the try, so that flyer is kept.
     */
    public List<Flyer> getOldFlyers(){
    	if(db == null) init();
    	List<Flyer> flyerList = new ArrayList<Flyer>();
    	String selectQuery = "SELECT id, img, city, category, subcategory, date FROM flyers ORDER BY date DESC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do  {
				Flyer f = new Flyer();
				f.fid = cursor.getInt(cursor.getColumnIndex("id"));
				f.img = cursor.getString(cursor.getColumnIndex("img"));
				f.city = cursor.getString(cursor.getColumnIndex("city"));
				f.date = cursor.getString(cursor.getColumnIndex("date"));
				f.category = cursor.getInt(cursor.getColumnIndex("category"));
				f.subcategory = cursor.getInt(cursor.getColumnIndex("subcategory"));
				
		    	try {
		    		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd", Locale.ENGLISH);
		    		Date date = sdf.parse(f.date);
		    		Calendar c = Calendar.getInstance(); 
		    		// The border is the current time minus two weeks, but a parsed date is
		    		// midnight. So a flyer dated exactly 14 days ago counts as before the border,
		    		// while one dated 13 days ago stays.
		    		c.add(Calendar.WEEK_OF_YEAR, -2);
		    		Date borderDate = c.getTime();
		    		if(date.before(borderDate)) {
		    			flyerList.add(f);
		    			System.out.println("StuDo: deleting "+f.img);
		    			deleteFlyer(f.fid);
		    		}
		    	}catch(Exception e) {
		    		e.printStackTrace();
		    	}
			}  while (cursor.moveToNext());

		}
		cursor.close();
		
		return flyerList;
    }
    
    /**
     * An unknown fid deletes nothing.
     */
    public void deleteFlyer(int fid){
    	if(db == null) init();
    	String query = "DELETE FROM flyers WHERE id = "+fid;
		db.execSQL(query);    	
    }
}
