/*
 * Holds one shared DatabaseHelper and uses a counter as a single-holder flag. getInstance waits
 * until the counter is 0 and then sets it to 1. dbDestory closes the connection and resets it to
 * 0. Each getInstance therefore needs a matching dbDestory, or later callers keep waiting.
 */
package veltatia.salewell.libs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

	public class DatabaseManager {
		private static DatabaseManager instance; 
	      private static DatabaseHelper mDatabaseHelper; 
	      private static AtomicInteger mOpenCounter = new AtomicInteger(); 
	      
	      public static synchronized void initializeInstance(Context context) { 
	          if (instance == null) { 
	              instance = new DatabaseManager();  
	              mDatabaseHelper = new DatabaseHelper(context); 
	          } 
	      } 
	  
	      public static synchronized DatabaseHelper getInstance(Context context) {
	    	  // If the database file is gone, the helper is dropped, so initializeInstance builds
	    	  // a new one, and its constructor copies the bundled database again.
	    	  if (!DatabaseHelper.dbExists()) {
					 instance = null;
	                 if(mDatabaseHelper != null){
	                   mDatabaseHelper.close();
	                 }
	                 mDatabaseHelper = null;
	             }
	    	  if (instance != null) {
	    		    while (mOpenCounter.get() != 0) {
						try {
							// wait releases the class lock held by these synchronized methods so
							// dbDestory can run; the 100 ms timeout polls because nothing calls
							// notify.
							DatabaseManager.class.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				  }
	    		    mOpenCounter.set(1);
					return mDatabaseHelper;
				}else{
					initializeInstance(context);
					mOpenCounter.set(1);
					return mDatabaseHelper;
				}
	         
	      } 
	  
	      public static synchronized SQLiteDatabase getDb() { 
	          return mDatabaseHelper != null ? mDatabaseHelper.getDb( ) : null;
	      } 
	  
	      public static synchronized void dbDestory() { 
	    	  if(mDatabaseHelper != null){
	    		   mDatabaseHelper.dbDestory();
	    	   }
	    	   mOpenCounter.set(0);
	      } 
	      
	      public static synchronized void dbDestory(DatabaseHelper dh) { 
	    	   if(mDatabaseHelper != null){
	    		   mDatabaseHelper.dbDestory();
	    	   }
	    	   mOpenCounter.set(0);
	      } 
	    
	      public static Boolean getIsCounter(){
	    	  if(mOpenCounter.get() == 0){
	    		return false;  
	    	  }else{
	    		  return true;
	    	  }
	      }
}
