/*
 * Creates and migrates the SQLite file maps.db at schema version 3, which holds waypoints, tracks
 * and their trackpoints. A fresh install gets the complete version 3 tables from onCreate. An
 * existing file gets only the columns added since its own version, through onUpgrade.
 */
package app.gpx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.map.data.LazyLogger;

import kotlin.jvm.internal.Intrinsics;

public final class MapsDbHelper extends SQLiteOpenHelper {
   public MapsDbHelper(Context context) {
      // Raising the version makes SQLiteOpenHelper call onUpgrade on existing files, so onCreate
      // must also build the newest schema for fresh installs.
      super(context, "maps.db", null, 3);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      Intrinsics.checkNotNullParameter(db, "db");
      String sql = "CREATE TABLE Waypoint (_id INTEGER NOT NULL PRIMARY KEY,lat REAL,lon REAL,elevation REAL,name TEXT,description TEXT,timestamp REAL,lastchange REAL,ishidden INTEGER NOT NULL DEFAULT 0,trackid INTEGER NOT NULL DEFAULT 0,serverid INTEGER)";
      db.execSQL(sql);
      sql = "CREATE TABLE Track (_id INTEGER NOT NULL PRIMARY KEY,name TEXT,description TEXT,timestamp REAL,red INTEGER,green INTEGER,blue INTEGER,alpha INTEGER,lineWidth REAL,commercialid TEXT,image TEXT,lastchange REAL,serverid INTEGER)";
      db.execSQL(sql);
      sql = "CREATE TABLE Trackpoint (_id INTEGER NOT NULL PRIMARY KEY,trackid INTEGER,newpart BOOL NOT NULL,lat REAL,lon REAL,elevation REAL,timestamp REAL,FOREIGN KEY(trackid) REFERENCES Track(_id));";
      db.execSQL(sql);
   }

   @Override
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Intrinsics.checkNotNullParameter(db, "db");
      // Reuses the upgrade steps. A downgrade such as 4 to 3 matches neither condition, so the
      // file is left unchanged.
      this.onUpgrade(db, oldVersion, newVersion);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Intrinsics.checkNotNullParameter(db, "db");
      if (oldVersion == 1 && newVersion > 1) {
         db.execSQL("alter table Waypoint add column ishidden INTEGER NOT NULL DEFAULT 0;");
         LazyLogger.logUpgrade(this, () -> "Updating maps.db: added ishidden to Waypoint");
      }

      // Upgrading from version 1 runs both blocks in order; upgrading from version 2 runs only
      // this one.
      if (oldVersion < 3 && newVersion > 2) {
         db.execSQL("alter table Waypoint add column trackid INTEGER NOT NULL DEFAULT 0;");
         LazyLogger.logUpgrade(this, () -> "Updating maps.db: added trackid to Waypoint");
      }

   }
}
