/*
 * Keeps one SQLite database file per table name, each made by copying the same bundled raw
 * resource, and caches one DBHelper per name in a static map. The folder is chosen on each call:
 * com.veltatia/ in external storage when it is mounted, otherwise the app data folder. getDbHelper
 * makes sure the file exists (CreateDB, then copyDataBase) before it builds and caches a helper.
 * getDb then opens the file directly on external storage, or asks the helper otherwise. dbDestory
 * and removeHelper close and drop cached helpers, and deleteDbFile removes a database file and its
 * journal.
 */
package veltatia.salewell.libs;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.pages.R;

public class DBManager {

    private static final int _DB_RAW_PATH = R.raw.veltatia_snack;// 指定源文件在Resources.raw中的ID
    private static final String _PACKAGE_NAME = "com.veltatia";

    private static DBManager instance;
    
    /**
     * Shared by every DBManager instance and created lazily in getDbHelper. A null or empty table
     * name is stored under the TABLE key.
     */
    private static Map<String, DBHelper> mDbHelpers = null;
    
    private static final String _DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + _PACKAGE_NAME + "/databases/";
    public static final String _DB_PATH2 = Environment.getExternalStorageDirectory() + "/" + _PACKAGE_NAME + "/";
    
    private final String TABLE = "_TABLE_";

    public DBManager() {

    }
    
    public static DBManager getInstance() {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }
    
    public static String getDbPath () {
        // Evaluated on every call, so if the card is mounted or removed between calls, later
        // lookups go to the other folder.
        return existSDCard() ? _DB_PATH2 : _DB_PATH;
    }
    
    private static String getPathDb(String table) {
        // For example, table "stock" with the card mounted gives <external
        // storage>/com.veltatia/stock.s3db.
        return getDbPath() + table + ".s3db";
    }
    
    private int getDbRawPath () {
        return _DB_RAW_PATH;
    }
    
    private static boolean existSDCard() {
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Returns the cached helper if there is one. Otherwise, and only when a context is given, it
     * makes sure the database file exists, builds a helper named table + ".s3db" and caches it.
     * With a null context and nothing cached, the result is null.
     */
    public DBHelper getDbHelper(Context context, String table) {
        if (mDbHelpers == null) {
            mDbHelpers = new HashMap<String, DBHelper>();
        }
        
        DBHelper dbHelper = null;
        
        if (table != null && !table.equals("")) {
            if (mDbHelpers.containsKey(table)) {
                dbHelper = mDbHelpers.get(table);
            }
        } else {
            if (mDbHelpers.containsKey(TABLE)) {
                dbHelper = mDbHelpers.get(TABLE);
            }
        }
        
        if (context != null && dbHelper == null) {
            
            this.CreateDB(context, table);
            // 创建HelperUtl 操作对象
            dbHelper = new DBHelper(context, table + ".s3db");
            mDbHelpers.put((table != null && !table.equals("")) ? table : TABLE, dbHelper);
        }
        
        return dbHelper;
    }
    
    public void removeHelper(String table) {
        if (table != null && mDbHelpers != null && mDbHelpers.containsKey(table)) {
            Log.e("DBManager", "removeHelper table = " + table + " close()");
            mDbHelpers.get(table).close();
            mDbHelpers.remove(table);
        }
    }

    /**
     * 检查数据库文件是否存在
     * 
     * @param table
     * @return
     */
    public static boolean checkDataBase(String table) {
        boolean isExists = false;
        try {
            // Any exception during the check counts as not present, which makes CreateDB attempt a
            // copy.
            File _file = new File(getPathDb(table));
            if (_file.exists()) {
                isExists = true;
            }
        } catch (Exception e) {

        }
        return isExists;
    }

    /**
     * 实现数据库文件从raw中复制到数据库目录中
     */
    public void copyDataBase(Context context, String table) throws IOException {
        // 获得源数据文件的输入流
        InputStream _myInput = context.getResources().openRawResource(this.getDbRawPath());
        FileOutputStream _myOutput = null;
        try {
            // 获得目标数据文件的输出流
            _myOutput = new FileOutputStream(getPathDb(table));
            // Copies in 1 KB chunks until read returns a count of 0 or less. Every table name gets
            // a byte-for-byte copy of the same raw resource.
            byte[] _buffer = new byte[1024];
            int _length;
            // 向目标数据文件写入数据
            while ((_length = _myInput.read(_buffer)) > 0) {
                _myOutput.write(_buffer, 0, _length);
            }
            // 刷新当前系统缓冲
            _myOutput.flush();
        } finally {
            // The nested finally closes the output even if closing the input throws.
            try {
                _myInput.close();
            } finally {
                if (_myOutput != null) {
                    _myOutput.close();
                }
            }
        }
    }

    /**
     * 使用文件拷贝的方式实现数据库的创建 则无需通过编写SQL语句来创建数据表了
     */
    public void CreateDB(Context context, String table) {
        // Does nothing when the file already exists, so existing data is never replaced by the
        // bundled copy.
        if (!checkDataBase(table)) {
            // 创建数据库目录
            File dirs = new File(getDbPath());
            if (!dirs.exists())
                dirs.mkdirs();
            // 在数据库目录下复制出数据库文件
            File dbf = new File(getPathDb(table));
            try {
                if (!dbf.exists()) {
                    copyDataBase(context, table);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy deletes the partial file, so the next call finds it missing and
                // tries again.
                dbf.delete();
            }
        }
    }

    // 获取db对象
    public SQLiteDatabase getDb(Context context, String table) {
        DBHelper mHelper = getDbHelper(context, table);
        SQLiteDatabase sd = null;
        
        if (mHelper != null) {
            try {
                // With the card mounted, the file is opened directly by path and the helper only
                // acts as a gate. Otherwise the helper's writable database is used. Each listed
                // failure is logged and gives null.
                if (existSDCard()) {
                    sd = SQLiteDatabase.openOrCreateDatabase(getPathDb(table), null);
                } else {
                    sd = mHelper.getWritableDatabase();
                }
            } catch (SQLiteDatabaseLockedException e) {
                Log.d("DBManager", "getDb SQLiteDatabaseLockedException");
            } catch (SQLiteDatabaseCorruptException e) {
                Log.d("DBManager", "getDb SQLiteDatabaseCorruptException");
            } catch (SQLiteException e) {
                Log.d("DBManager", "getDb SQLiteException");
            } catch (SQLException e) {
                Log.d("DBManager", "getDb SQLException");
            } catch (RuntimeException e) {
                Log.d("DBManager", "getDb RuntimeException");
            }
        }
        
        return sd;
    }
    
    public void dbDestory(String table) {
        // With a null context only an already cached helper counts; without one, getDb returns
        // null and nothing is closed. With the card mounted, the database closed here is a newly
        // opened connection, after which removeHelper closes the cached helper.
        SQLiteDatabase db = this.getDb(null, table);
        Log.e("DBManager", "dbDestory table = " + table + " db = " + db);
        if (db != null) {
            Log.e("DBManager", "dbDestory table = " + table + " db.close()");
            db.close();
            removeHelper(table);
        }
    }
    
    public Boolean deleteDbFile(String table) {
        Boolean re = false;
        
        // Deletion results are not checked, so any non-null name returns true, even when neither
        // file existed.
        if (table == null) {
            return re;
        }
        
        String dbPath = getDbPath();
        String dbName = table + ".s3db";
        String cacheDbName = table + ".s3db-journal";
                
        File dbFile = new File(dbPath + dbName);

        if (dbFile.exists()) {
            dbFile.delete();
        }
        
        dbFile = new File(dbPath + cacheDbName);
        
        if (dbFile.exists()) {
            dbFile.delete();
        }
        
        re = true;
        
        return re;
    }
    
    
}
