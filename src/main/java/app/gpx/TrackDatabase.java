/*
 * Stores tracks, their trackpoints and waypoints in maps.db through one shared instance. open()
 * sets a static db handle, and every other call reads it through getDatabase(). Reads turn cursor
 * rows into Waypoint, Track and TrackPoint objects. Writes turn those objects into ContentValues,
 * storing coordinates as lon = x and lat = y, and a track color as four channel columns.
 * Trackpoints belong to a track through Trackpoint.trackid, and waypoints point to one through
 * Waypoint.trackid, where 0 means no track. open() must run first, or getDatabase() throws.
 */
package app.gpx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;

import app.map.data.LazyLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class TrackDatabase {

   public final static TrackDatabase instance = new TrackDatabase();

   /**
    * Static and public, so the handle is shared by every caller and outlives any single call.
    * isOpen() only checks that it has been set.
    */
   public static SQLiteDatabase db;

   private TrackDatabase() {
   }

   public final boolean isOpen() {
      return db != null;
   }

   /**
    * Opens only on the first call; later calls keep the first handle, even with another Context.
    * getWritableDatabase() runs MapsDbHelper's create or upgrade steps as needed.
    */
   public final void open(final Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      if (!isOpen()) {
         MapsDbHelper dbHelper = new MapsDbHelper(context);
         SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
         Intrinsics.checkNotNullExpressionValue(writableDatabase, "getWritableDatabase(...)");
         setDatabase(writableDatabase);
      }
   }

   /**
    * Reads every waypoint in ordername order. Columns are found by name, so the extra ordername
    * column and column positions do not matter. A null name or description makes checkNotNull
    * throw.
    */
   public final List<Waypoint> getWaypoints() {
      Cursor crsr = queryWaypoints();
      List<Waypoint> wps = new ArrayList<>();

      while (crsr.moveToNext()) {
         int id = crsr.getInt(crsr.getColumnIndexOrThrow("_id"));
         float lon = crsr.getFloat(crsr.getColumnIndexOrThrow("lon"));
         float lat = crsr.getFloat(crsr.getColumnIndexOrThrow("lat"));
         float elevation = crsr.getFloat(crsr.getColumnIndexOrThrow("elevation"));
         String name = crsr.getString(crsr.getColumnIndexOrThrow("name"));
         long timestamp = crsr.getLong(crsr.getColumnIndexOrThrow("timestamp"));
         long lastchange = crsr.getLong(crsr.getColumnIndexOrThrow("lastchange"));
         int hidden = crsr.getInt(crsr.getColumnIndexOrThrow("ishidden"));
         int trackid = crsr.getInt(crsr.getColumnIndexOrThrow("trackid"));
         int serverid = crsr.getInt(crsr.getColumnIndexOrThrow("serverid"));
         String description = crsr.getString(crsr.getColumnIndexOrThrow("description"));
         // PointF stores x = lon and y = lat, the same mapping insertWaypoint writes back.
         PointF coor = new PointF(lon, lat);
         // Any positive ishidden counts as hidden; the insert and update methods only write 1 or
         // 0.
         boolean isHidden = hidden > 0;
         Intrinsics.checkNotNull(name);
         Intrinsics.checkNotNull(description);
         Waypoint wp = new Waypoint(id, coor, elevation, name, timestamp, description, isHidden, trackid, serverid, lastchange);
         wps.add(wp);
      }
      crsr.close();
      return wps;
   }

   public final List<Waypoint> getWaypointsByTrack(int trackId) {
      List<Waypoint> wps = new ArrayList<>();
      // trackid 0 is the column default and marks a waypoint with no track. The method returns an
      // empty list here rather than every unattached waypoint.
      if (trackId == 0) {
         return wps;
      } else {
         // Filters in Java over all waypoints, so the matches keep the ordername order of the
         // query.
         Cursor crsr = queryWaypoints();

         while (crsr.moveToNext()) {
            int trackid = crsr.getInt(crsr.getColumnIndexOrThrow("trackid"));
            if (trackid == trackId) {
               int id = crsr.getInt(crsr.getColumnIndexOrThrow("_id"));
               float lon = crsr.getFloat(crsr.getColumnIndexOrThrow("lon"));
               float lat = crsr.getFloat(crsr.getColumnIndexOrThrow("lat"));
               float elevation = crsr.getFloat(crsr.getColumnIndexOrThrow("elevation"));
               String name = crsr.getString(crsr.getColumnIndexOrThrow("name"));
               long timestamp = crsr.getLong(crsr.getColumnIndexOrThrow("timestamp"));
               long lastchange = crsr.getLong(crsr.getColumnIndexOrThrow("lastchange"));
               int hidden = crsr.getInt(crsr.getColumnIndexOrThrow("ishidden"));
               int serverid = crsr.getInt(crsr.getColumnIndexOrThrow("serverid"));
               String description = crsr.getString(crsr.getColumnIndexOrThrow("description"));
               PointF coor = new PointF(lon, lat);
               boolean isHidden = hidden > 0;
               Intrinsics.checkNotNull(name);
               Intrinsics.checkNotNull(description);
               Waypoint wp = new Waypoint(id, coor, elevation, name, timestamp, description, isHidden, trackid, serverid, lastchange);
               wps.add(wp);
            }
         }
         crsr.close();
         return wps;
      }
   }

   /**
    * Sorts case-insensitively by name, spelling ö, ü, ä and ß as letter plus "zz". For example
    * "öl" becomes "ozzl", which sorts after "ost" because s comes before z. The caller must close
    * the returned cursor.
    */
   public final Cursor queryWaypoints() {
      SQLiteDatabase db = getDatabase();
      String sql = "SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM Waypoint ORDER BY ordername";
      return db.rawQuery(sql, null);
   }

   public final SQLiteDatabase getDatabase() {
      SQLiteDatabase database = db;
      if (database == null) {
         // Throws UninitializedPropertyAccessException naming db when open() has not run, so the
         // null return below is never reached.
         Intrinsics.throwUninitializedPropertyAccessException("db");
         database = null;
      }

      return database;
   }

   /**
    * Each track's trackpoints come from a separate query on the Trackpoint table, run while the
    * track cursor is still open.
    */
   public final List<Track> getTracks() {
      Cursor crsr = queryTracks();
      List<Track> tracks = new ArrayList<>();

      while (crsr.moveToNext()) {
         int id = crsr.getInt(crsr.getColumnIndexOrThrow("_id"));
         String name = crsr.getString(crsr.getColumnIndexOrThrow("name"));
         String description = crsr.getString(crsr.getColumnIndexOrThrow("description"));
         long timestamp = crsr.getLong(crsr.getColumnIndexOrThrow("timestamp"));
         int red = crsr.getInt(crsr.getColumnIndexOrThrow("red"));
         int green = crsr.getInt(crsr.getColumnIndexOrThrow("green"));
         int blue = crsr.getInt(crsr.getColumnIndexOrThrow("blue"));
         int alpha = crsr.getInt(crsr.getColumnIndexOrThrow("alpha"));
         // Rebuilds the color insertTrack split into channels. For example, stored alpha 128, red
         // 255, green 0 and blue 0 give 0x80FF0000.
         int argb = Color.argb(alpha, red, green, blue);
         float lineWidth = crsr.getFloat(crsr.getColumnIndexOrThrow("lineWidth"));
         String commercialid = crsr.getString(crsr.getColumnIndexOrThrow("commercialid"));
         String image = crsr.getString(crsr.getColumnIndexOrThrow("image"));
         long lastChange = crsr.getLong(crsr.getColumnIndexOrThrow("lastchange"));
         int serverid = crsr.getInt(crsr.getColumnIndexOrThrow("serverid"));
         Intrinsics.checkNotNull(name);
         Intrinsics.checkNotNull(description);
         Intrinsics.checkNotNull(commercialid);
         Intrinsics.checkNotNull(image);
         Track track = new Track(
            id, name, description, timestamp, argb, lineWidth, commercialid, image, lastChange, serverid, null, 1024, null
         );
         track.getTrackpoints().addAll(this.getTrackpoints(id));
         tracks.add(track);
      }
      crsr.close();
      return tracks;
   }

   public final Cursor queryTracks() {
      SQLiteDatabase db = getDatabase();
      String sql = "SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM Track ORDER BY ordername";
      Cursor cursor = db.rawQuery(sql, null);
      Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
      return cursor;
   }

   /**
    * Replaces the track instead of updating it in place. Its trackpoints and row are deleted, the
    * track is inserted again under a new _id with its current trackpoints, and waypoints that
    * pointed to the old _id are moved to the new one. Returns the new id, which is also stored on
    * track.
    */
   public final int updateTrack(Track track) {
      Intrinsics.checkNotNullParameter(track, "track");
      SQLiteDatabase database = getDatabase();
      String selection = "trackid = ?";
      String[] args = new String[]{String.valueOf(track.getId())};
      int deleted = database.delete("Trackpoint", selection, args);
      LazyLogger.log(this, () -> "Deleted " + deleted + " Trackpoints for Track with ID " + track.getId());
      database = getDatabase();
      selection = "_id = ?";
      args = new String[]{String.valueOf(track.getId())};
      database.delete("Track", selection, args);
      // insertTrack assigns the new id to the track, so keep the previous one for the waypoint update
      int oldId = track.getId();
      long newId = this.insertTrack(track);
      // An id of 0 means the track was never stored. Waypoints with trackid 0 belong to no track,
      // so they must not be moved onto the new one.
      if (oldId != 0) {
         database = getDatabase();
         selection = "trackid = ?";
         args = new String[]{String.valueOf(oldId)};
         ContentValues values = new ContentValues();
         values.put("trackid", newId);
         database.update("Waypoint", values, selection, args);
      }

      // The cast keeps only the low 32 bits of the row id, as insertTrack already does.
      track.setId((int) newId);
      return track.getId();
   }

   /**
    * Removes the track's trackpoints, its row and, for a nonzero id, every waypoint tied to it.
    * Waypoints are deleted, not detached.
    */
   public final void deleteTrack(Track track) {
      Intrinsics.checkNotNullParameter(track, "track");
      SQLiteDatabase database = getDatabase();
      String selection = "trackid = ?";
      String[] args = new String[]{String.valueOf(track.getId())};
      int deleted = database.delete("Trackpoint", selection, args);
      LazyLogger.log(this, () -> "Deleted " + deleted + " Trackpoints for Track with ID " + track.getId());
      database = getDatabase();
      selection = "_id = ?";
      args = new String[]{String.valueOf(track.getId())};
      database.delete("Track", selection, args);
      // Skipped for id 0 so that unattached waypoints, whose trackid is 0, survive.
      if (track.getId() != 0) {
         database = getDatabase();
         selection = "trackid = ?";
         args = new String[]{String.valueOf(track.getId())};
         database.delete("Waypoint", selection, args);
      }
   }

   public final Track getTrack(int trackId) {
      SQLiteDatabase database = getDatabase();
      String selection = "_id=?";
      String[] args = new String[]{String.valueOf(trackId)};
      // _id is the primary key, so the loop below runs at most once.
      Cursor crsr = database.query("Track", null, selection, args, null, null, null);
      // If no row matches, this Track built before the loop is the one returned.
      Track track = new Track(0, null, null, 0L, 0, 0.0F, null, null, 0L, 0, null, 2047, null);

      while (crsr.moveToNext()) {
         int id = crsr.getInt(crsr.getColumnIndexOrThrow("_id"));
         String name = crsr.getString(crsr.getColumnIndexOrThrow("name"));
         String description = crsr.getString(crsr.getColumnIndexOrThrow("description"));
         long timestamp = crsr.getLong(crsr.getColumnIndexOrThrow("timestamp"));
         int red = crsr.getInt(crsr.getColumnIndexOrThrow("red"));
         int green = crsr.getInt(crsr.getColumnIndexOrThrow("green"));
         int blue = crsr.getInt(crsr.getColumnIndexOrThrow("blue"));
         int alpha = crsr.getInt(crsr.getColumnIndexOrThrow("alpha"));
         int argb = Color.argb(alpha, red, green, blue);
         float lineWidth = crsr.getFloat(crsr.getColumnIndexOrThrow("lineWidth"));
         String commercialid = crsr.getString(crsr.getColumnIndexOrThrow("commercialid"));
         String image = crsr.getString(crsr.getColumnIndexOrThrow("image"));
         long lastChange = crsr.getLong(crsr.getColumnIndexOrThrow("lastchange"));
         int serverid = crsr.getInt(crsr.getColumnIndexOrThrow("serverid"));
         Intrinsics.checkNotNull(name);
         Intrinsics.checkNotNull(description);
         Intrinsics.checkNotNull(commercialid);
         Intrinsics.checkNotNull(image);
         track = new Track(
            id, name, description, timestamp, argb, lineWidth, commercialid, image, lastChange, serverid, null, 1024, null
         );
      }
      crsr.close();
      // Uses trackId rather than the row's id; the two are equal whenever a row was found.
      track.getTrackpoints().addAll(this.getTrackpoints(trackId));
      return track;
   }

   public final Waypoint getWaypoint(int waypointId) {
      SQLiteDatabase database = getDatabase();
      String selection = "_id=?";
      String[] args = new String[]{String.valueOf(waypointId)};
      // _id is the primary key, so at most one row comes back. When none does, the default
      // Waypoint below is returned.
      Cursor crsr = database.query("Waypoint", null, selection, args, null, null, null);
      Waypoint waypoint = new Waypoint();

      while (crsr.moveToNext()) {
         int id = crsr.getInt(crsr.getColumnIndexOrThrow("_id"));
         float lon = crsr.getFloat(crsr.getColumnIndexOrThrow("lon"));
         float lat = crsr.getFloat(crsr.getColumnIndexOrThrow("lat"));
         float elevation = crsr.getFloat(crsr.getColumnIndexOrThrow("elevation"));
         String name = crsr.getString(crsr.getColumnIndexOrThrow("name"));
         long timestamp = crsr.getLong(crsr.getColumnIndexOrThrow("timestamp"));
         long lastchange = crsr.getLong(crsr.getColumnIndexOrThrow("lastchange"));
         int hidden = crsr.getInt(crsr.getColumnIndexOrThrow("ishidden"));
         int trackid = crsr.getInt(crsr.getColumnIndexOrThrow("trackid"));
         int serverid = crsr.getInt(crsr.getColumnIndexOrThrow("serverid"));
         String description = crsr.getString(crsr.getColumnIndexOrThrow("description"));
         PointF coor = new PointF(lon, lat);
         boolean isHidden = hidden > 0;
         Intrinsics.checkNotNull(name);
         Intrinsics.checkNotNull(description);
         waypoint = new Waypoint(id, coor, elevation, name, timestamp, description, isHidden, trackid, serverid, lastchange);
      }
      crsr.close();
      return waypoint;
   }

   /**
    * Inserts the Track row first and gives its new _id to track. It then inserts every trackpoint
    * in one transaction, using that id as their trackid.
    */
   public final long insertTrack(Track track) {
      Intrinsics.checkNotNullParameter(track, "track");
      ContentValues tContent = new ContentValues();
      tContent.put("name", track.getName());
      tContent.put("description", track.getDescription());
      tContent.put("timestamp", track.getTimestamp());
      tContent.put("lineWidth", track.getLineWidth());
      tContent.put("commercialid", track.getCommercialId());
      tContent.put("image", track.getImage());
      tContent.put("lastchange", track.getLastChange());
      tContent.put("red", Color.red(track.getColor()));
      tContent.put("green", Color.green(track.getColor()));
      tContent.put("blue", Color.blue(track.getColor()));
      tContent.put("alpha", Color.alpha(track.getColor()));
      tContent.put("serverid", track.getServerId());
      SQLiteDatabase database = getDatabase();
      // SQLiteDatabase.insert returns the new row id, or -1 on failure.
      long insertId = database.insert("Track", null, tContent);
      track.setId((int) insertId);
      LazyLogger.log(this, () -> "Val of insert: " + insertId);

      // The Track row is inserted before beginTransaction. endTransaction in finally commits only
      // if setTransactionSuccessful was reached, so an exception in the loop rolls back the
      // trackpoint rows but not the Track row.
      try {
         database = getDatabase();
         database.beginTransaction();
         Iterator<TrackPoint> iterator = track.getTrackpoints().iterator();

         while (iterator.hasNext()) {
            TrackPoint trackpoint = iterator.next();
            TrackDatabase.instance.insertTrackpoint(trackpoint, insertId);
         }

         database = getDatabase();
         database.setTransactionSuccessful();
      } finally {
         database = getDatabase();
         database.endTransaction();
      }

      return insertId;
   }

   /**
    * Writes one Trackpoint row. ContentValues stores the newpart boolean as an integer, which
    * getTrackpoints reads back with any nonzero value as true.
    */
   private final void insertTrackpoint(TrackPoint trackpoint, long id) {
      ContentValues tpContent = new ContentValues();
      tpContent.put("lat", trackpoint.getCoor().y);
      tpContent.put("lon", trackpoint.getCoor().x);
      tpContent.put("elevation", trackpoint.getElevation());
      tpContent.put("newpart", trackpoint.isNewPart());
      tpContent.put("timestamp", trackpoint.getTimestamp());
      tpContent.put("trackid", (int) id);
      SQLiteDatabase database = getDatabase();
      database.insert("Trackpoint", null, tpContent);
   }

   /**
    * Sets pointId only when the insert succeeds. On -1 the waypoint keeps its previous id and -1
    * is returned.
    */
   public final long insertWaypoint(Waypoint waypoint) {
      Intrinsics.checkNotNullParameter(waypoint, "waypoint");
      ContentValues wpContent = new ContentValues();
      wpContent.put("lat", waypoint.getCoor().y);
      wpContent.put("lon", waypoint.getCoor().x);
      wpContent.put("elevation", waypoint.getElevation());
      wpContent.put("name", waypoint.getName());
      wpContent.put("timestamp", waypoint.getTimestamp());
      wpContent.put("lastchange", waypoint.getLastChange());
      wpContent.put("ishidden", waypoint.isHidden() ? 1 : 0);
      wpContent.put("trackid", waypoint.getTrackId());
      wpContent.put("serverid", waypoint.getServerId());
      wpContent.put("description", waypoint.getDescription());
      SQLiteDatabase database = getDatabase();
      long insertId = database.insert("Waypoint", null, wpContent);
      if (insertId != -1L) {
         waypoint.setPointId((int) insertId);
      }

      return insertId;
   }

   private final List<TrackPoint> getTrackpoints(final int trackId) {
      List<TrackPoint> trackpoints = new ArrayList<>();
      String[] args = new String[]{String.valueOf(trackId)};
      // Sorting by _id ASC returns the points in the order insertTrack wrote them, since each new
      // row gets a larger _id.
      Cursor crsr = getDatabase().query("Trackpoint", null, "trackid = ?", args, null, null, "_id ASC");

      while (crsr.moveToNext()) {
         int id = crsr.getInt(crsr.getColumnIndexOrThrow("_id"));
         float lat = crsr.getFloat(crsr.getColumnIndexOrThrow("lat"));
         float lon = crsr.getFloat(crsr.getColumnIndexOrThrow("lon"));
         PointF coor = new PointF(lon, lat);
         int newPart = crsr.getInt(crsr.getColumnIndexOrThrow("newpart"));
         float elevation = crsr.getFloat(crsr.getColumnIndexOrThrow("elevation"));
         long timestamp = crsr.getLong(crsr.getColumnIndexOrThrow("timestamp"));
         TrackPoint trackpoint = new TrackPoint(id, newPart != 0, coor, elevation, timestamp);
         trackpoints.add(trackpoint);
      }
      crsr.close();
      return trackpoints;
   }

   /**
    * Deletes by pointId; if no row has that id, nothing changes.
    */
   public final void deleteWaypoint(Waypoint waypoint) {
      Intrinsics.checkNotNullParameter(waypoint, "waypoint");
      SQLiteDatabase database = getDatabase();
      String selection = "_id = ?";
      String[] args = new String[]{String.valueOf(waypoint.getPointId())};
      database.delete("Waypoint", selection, args);
   }

   /**
    * Overwrites every stored column of the row with this pointId. Returns the number of rows
    * changed, which is 0 when no row has that id.
    */
   public final int updateWaypoint(Waypoint waypoint) {
      Intrinsics.checkNotNullParameter(waypoint, "waypoint");
      ContentValues wpContent = new ContentValues();
      wpContent.put("lat", waypoint.getCoor().y);
      wpContent.put("lon", waypoint.getCoor().x);
      wpContent.put("elevation", waypoint.getElevation());
      wpContent.put("name", waypoint.getName());
      wpContent.put("timestamp", waypoint.getTimestamp());
      wpContent.put("lastchange", waypoint.getLastChange());
      wpContent.put("ishidden", waypoint.isHidden() ? 1 : 0);
      wpContent.put("trackid", waypoint.getTrackId());
      wpContent.put("serverid", waypoint.getServerId());
      wpContent.put("trackid", waypoint.getTrackId());
      wpContent.put("description", waypoint.getDescription());
      SQLiteDatabase database = getDatabase();
      String selection = "_id=?";
      String[] args = new String[]{String.valueOf(waypoint.getPointId())};
      return database.update("Waypoint", wpContent, selection, args);
   }

   /**
    * Replaces the shared handle that every method reads through getDatabase(); open() calls this
    * only when no handle is set yet.
    */
   public final void setDatabase(SQLiteDatabase database) {
      Intrinsics.checkNotNullParameter(database, "<set-?>");
      db = database;
   }
}
