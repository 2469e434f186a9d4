/*
 * Opens the app's one SQLite database, which is seeded from a bundled raw resource into the
 * external storage folder when it is mounted, or else into the app's databases directory. The
 * Context-only constructor sets that directory and copies the file if it is absent. After that,
 * getDb lazily opens one static connection shared by every instance, and all the insert, select,
 * update and delete helpers run on it. onUpgrade applies stepwise migrations to the same file that
 * getPathDb picks, and the static checks test whether a file, table or column exists.
 */
package veltatia.salewell.libs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import veltatia.salewell.pages.R;
import veltatia.salewell.pages.sql.UpdateDbFile;

@SuppressLint("UseSparseArrays")
public class DatabaseHelper  extends SQLiteOpenHelper{
	private static final String _PACKAGE_NAME = "com.veltatia";// 数据库存放的文件夹名字
	private static final int _DB_RAW_PATH = R.raw.veltatia_snack;
	/**
	 * Default only; the Context-only constructor replaces it with the platform databases directory
	 * before any copy is made.
	 */
	private static String _DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + _PACKAGE_NAME + "/databases/";
	public static final String _DB_PATH2 = Environment.getExternalStorageDirectory() + "/" + _PACKAGE_NAME + "/";
	public static final String _DB_NAME ="veltatia_snack.s3db";
	public static final String _DB_NAME_CACHE = "veltatia_snack.s3db-journal";
	private static final int _VERSION = 5;
    /**
     * Static, so every helper shares one connection; dbDestory on any instance closes it for all
     * of them.
     */
    public static SQLiteDatabase mDb  = null;
    /**
     * Used to open the raw resource and by onUpgrade's migrations; copyDataBase clears it.
     */
    private Context mContext  = null;
    
    public DatabaseHelper( Context context, String name, SQLiteDatabase.CursorFactory factory,
    		int version) {
        super( context, name, factory, version );	
        setContext(context);
    }
    
    public DatabaseHelper( Context context, String name, int version ) {
        this( context, name, null, version );
        setContext(context);
    }

    public DatabaseHelper( Context context, String name ) {
        this( context, name, getVersion( ) );
        setContext(context);
    }

    public DatabaseHelper( Context context ) {
        this( context, getDbName(), getVersion( ) );
        setContext(context);
        // Must run before CreateDB, which reads this path through getDbPath when external storage
        // is not mounted.
        _DB_PATH = context.getDatabasePath(_DB_NAME).getParent() + "/";
        CreateDB();
    }

	private void setContext(Context context){
    	mContext = context;
    }
    
    private Context getContext(){
    	return mContext;
    }
    
    public SQLiteDatabase getMDb() {
		try {
			if (mDb == null || !mDb.isOpen()) {
				// Called even when the result is discarded, because opening through
				// SQLiteOpenHelper is what triggers onCreate and onUpgrade for the version number.
				SQLiteDatabase dbs = getWritableDatabase();
				if (!existSDCard()) {
					mDb = dbs;
				} else {
					// With storage mounted, the live connection is a plain open of the external
					// file, so the helper-managed connection above goes unused.
					mDb = SQLiteDatabase.openOrCreateDatabase(getPathDb(), null);
				}
			}
		}catch (SQLiteDatabaseLockedException e) {
			Log.d("DatabaseHelper", "getDb SQLiteDatabaseLockedException");
			// Each failure closes and clears mDb, so this returns null and getDb's loop retries.
			dbDestory();
		}catch (SQLiteDatabaseCorruptException e) {
			Log.d("DatabaseHelper","getDb SQLiteDatabaseCorruptException");
			dbDestory();
		}catch (SQLiteException e) {
			Log.d("DatabaseHelper", "getDb SQLiteException");
			dbDestory();
		} catch (SQLException e) {
			Log.d("DatabaseHelper","getDb SQLException");
			dbDestory();
		} catch (RuntimeException e) {
			Log.d("DatabaseHelper", "getDb RuntimeException");
			dbDestory();
		}
		return mDb;
	}
	
	public SQLiteDatabase getDb() {
		// A vanished file drops the cached connection, so it is not reused for a file that is
		// gone.
		if(!dbExists()){
			dbDestory();
		}
		
    	int tries = 0;
    	// Only a null result counts as a try; a non-null but closed connection is simply reopened
    	// on the next pass.
    	while (mDb == null || !mDb.isOpen()) {
    		getMDb();//初始化数据库
    		if (mDb == null) {
    			// A database that still cannot be opened after ten seconds is given up.
    			if (++tries >= 20) {
    				throw new SQLiteCantOpenDatabaseException("cannot open " + getPathDb());
    			}
    			try {
    				Thread.sleep(500);//等待数据库初始化
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
        return mDb;
    }
	
	public void dbDestory() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
        }
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    SQLiteDatabase DBS  = null;
	    Log.d("onUpgrade", "oldVersion = " + oldVersion + " newVersion = " + newVersion );
        // Picks the same file that getMDb uses, so migrations reach the external copy when it is
        // mounted rather than only the helper's own file.
        if (!existSDCard()) {
        	DBS = db;
		}else{
			DBS = SQLiteDatabase.openOrCreateDatabase(getPathDb(), null);
		}
        
        // Runs only with a live context, which copyDataBase clears, and an app version code of at
        // least 37. Each step above oldVersion runs in order; for example, oldVersion 2 runs
        // version3, version4 and version5.
        if (oldVersion < newVersion && DBS != null
        		&& getContext() != null
        		&& Function.getVersionCode(getContext()) >= 37) {
        	if( oldVersion < 2 )
                UpdateDbFile.version2( getContext(), DBS );
            if( oldVersion < 3 )
            	UpdateDbFile.version3( getContext(), DBS );
            if( oldVersion < 4 )
            	UpdateDbFile.version4(getContext(), DBS);
            if( oldVersion < 5 )
            	UpdateDbFile.version5(getContext(), DBS);
        }
        // Closes only a separately opened external connection; the db passed in belongs to
        // SQLiteOpenHelper.
        if (DBS != null && DBS != db && DBS.isOpen()) {
        	DBS.close();
        }
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("onDowngrade", "oldVersion = " + oldVersion + " newVersion = " + newVersion );
    }
    
    private static int getVersion( ){
        return _VERSION;
    }

    public static String getDbName( ){		
        return _DB_NAME;
    }
    
    public static String getCacheDbName( ){
        return _DB_NAME_CACHE;
    }

	public static String getDbPath( ) {
		// Decided on every call from the current mount state, so the path moves if storage is
		// mounted or removed between calls.
		return existSDCard() ? _DB_PATH2 : _DB_PATH;
	}

	private static String getPathDb( ) {
		return getDbPath( ) + getDbName( );
	}

	public static boolean checkDataBase( ) {
		// Any exception is treated as the file being absent.
		try {
			File checkdb = new File( getPathDb( ) );
			if( checkdb.exists( ) ){
				return true;
			}			
		} catch( Exception e ) {}

		return false;
	}
    
    public void CreateDB(){
		if( !checkDataBase( ) ) {
			String dirs = getDbPath( );
			File filepath = new File( dirs );
			if( !filepath.exists( ) ) {
				filepath.mkdirs( );
			}

			File f = new File( getPathDb( ) );
			try {
				// An IOException deletes the partial file, so a truncated copy is not later taken
				// as an existing database.
				if( !f.exists( ) )
					copyDataBase( );
			} catch( IOException e ) {
				e.printStackTrace( );
				f.delete( );
			}
		}
	}
    
    /**
     * Both branches test the same path, so the result matches checkDataBase.
     */
    public static Boolean dbExists(){
  		if(!checkDataBase()){
  			return false;
  		} else {
  			File f = new File( getPathDb( ) );
  			if (!f.exists()) {
  				return false;
  			}
  		}
  		return true;
  	}

	private int getDbRawPath(){
		return _DB_RAW_PATH;
    }
	
	public void copyDataBase() throws IOException {
		InputStream myInput = getContext().getResources().openRawResource( getDbRawPath( ) );
		// From here on getContext returns null, so this instance's onUpgrade skips the migrations.
		setContext(null);
		FileOutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(getPathDb());
			byte[] buffer = new byte[1024];
			int length;

			// Copies in 1024-byte chunks until read returns 0 or -1 at the end of the resource.
			while( ( length = myInput.read( buffer ) ) > 0 ) {
				myOutput.write( buffer, 0, length );
			}

			myOutput.flush( );
		} finally {
			try {
				myInput.close( );
			} finally {
				if( myOutput != null )
					myOutput.close( );
			}
		}
	}
	
	private static boolean existSDCard( ) {
		return Environment.getExternalStorageState( ).equals( Environment.MEDIA_MOUNTED );
	}
	
	/**
	 * Paired with testdelete, which removes the row with ct_type 12 that this inserts.
	 */
	public void testinsert() {
		String sql = " insert into ST_CheapType (ct_type,ct_name,ct_value) values (12,12,12) ";
		try {
			getDb().execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void insert(String sql) {
		try {
			getDb().execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean insert(String tableName, ContentValues initialValues) {
		// SQLiteDatabase.insert returns -1 on failure, so any error gives false.
		return getDb().insert(tableName, null, initialValues) > 0;
	}

	public Cursor select(String tableName) {
		return getDb().query(tableName, null, null, null, null, null, null);
	}
	
	public Cursor Select(String sql){
		return getDb().rawQuery(sql,null);
	}
	
	public boolean query(String sql){
		// Returns true when the query yields at least one row; the cursor is closed in every case.
		Cursor cursor = getDb().rawQuery(sql,null);
		try {
			if( cursor.getCount( ) > 0 ) {
				return true;
			}
			return false;
		} finally {
			cursor.close( );
		}
	}
	
	public int delete(String tableName, int rowId, String rowName) {
		// rowName is the WHERE clause and should hold exactly one ? placeholder, which is bound to
		// rowId; returns the number of rows deleted.
		String[] whereValue = { Integer.toString( rowId ) };
		return getDb().delete( tableName, rowName, whereValue );
	}
	
	public int delete(String tableName, String rowName, String[] where) {
		return getDb().delete( tableName, rowName,where);
		
	}
	
	public void delete(String sql){
		getDb().execSQL(sql);
	}
	
	/**
	 * Original is the WHERE clause and newValue its arguments; true when at least one row changed,
	 * false on SQLException.
	 */
	public boolean update( String TABLE_NAME, ContentValues values, String Original, String[] newValue ) {
		try {
			return getDb().update( TABLE_NAME, values, Original, newValue ) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void testdelete() {
		String sql = "delete from ST_CheapType where ct_type = 12";
		try {
			getDb().execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean checkColumnExist1( SQLiteDatabase db, String tableName, String columnName ){
		boolean result = false ;
		Cursor cursor = null ;

		try {
			// LIMIT 0 returns column metadata without reading rows; tableName is inserted as is,
			// and a missing table ends in the catch with false.
			cursor = db.rawQuery( "SELECT * FROM " + tableName + " LIMIT 0", null );			
			if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e ) {

		} finally{
			if (cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
		}

		return result;
	}
	
	public static boolean checkColumnExists2( SQLiteDatabase db, String tableName, String columnName ) {
		boolean result = false;
		Cursor cursor = null ;

		try {
			String sql = "select * from sqlite_master where name = ? and sql like ?";
			// Matches text anywhere in the table's CREATE statement, case-insensitive for ASCII,
			// so columnName "name" is found in a table that declares ct_name.
			cursor = db.rawQuery( sql, new String[] { tableName, "%"+columnName+"%" } );			
			if( null != cursor && cursor.moveToFirst( ) ) {
				result = true ;
			} else {
				result = false ;
			}
		} catch ( Exception e) {

		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result ;
	}
	
	public static boolean isTableExists( SQLiteDatabase db, String tableName ) {
		// True when any sqlite_master entry has this tbl_name; the cursor is closed on both paths.
		Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { String.valueOf( tableName ) } );
		if( c != null ){
			if(c.getCount( )>0){
				c.close( );
				return true;
			}
			c.close( );
		}

		return false;
	}
}
