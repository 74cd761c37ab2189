package com.ralsaria.amma

import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import stubs.MapServerStub
import java.io.File

/**
 * Writes a map-object database, as the map server serves it, into the stand-in's folder: the
 * tables MapObjects reads (metadata, types, points with their full-text names, lines) and the
 * versioninfo file "<name>.json" that MapObjects.download asks for first.
 */
class MapObjectsDb(folder: File, name: String, version: Int = 1) {
    val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(File(folder, name).apply { delete() }, null)

    init {
        File(folder, "$name.json").writeText("{\"version\": $version}")
        db.execSQL("create table metadata(name text, value text)")
        db.execSQL("create table icons(name text, image blob)")
        db.execSQL("create table pointtypes(type integer, name text, icon blob, mapicon blob, left real, right real, top real, bottom real, minscale integer, maxscale integer, show integer)")
        db.execSQL("create table linetypes(type integer, name text, color integer, icon blob, width real, minscale integer, maxscale integer, decoration integer, show integer)")
        db.execSQL("create table areatypes(type integer, name text, icon blob, show integer)")
        db.execSQL("create table points(id integer primary key, type integer, lon real, lat real, name text, description text, url text, fotourl text, parm1 text, parm2 text, parm3 text, parm4 text, parm5 text, parm6 text, parm7 text, parm8 text, parm9 text, parm10 text)")
        db.execSQL("create virtual table names using fts4(name)")
        db.execSQL("create table lines(id integer, type integer, routeid integer, etappeid integer, name text, description text, url text, fotourl text, parm1 text, parm2 text, parm3 text, coords text, minlon real, minlat real, maxlon real, maxlat real)")
    }

    /** Its map icon is a red square of 16 dp centred on the point. */
    fun pointType(type: Int, name: String) = apply {
        db.execSQL("insert into pointtypes values(?, ?, null, ?, -8, 8, -8, 8, 0, 100000000, 1)", arrayOf(type, name, MapServerStub.solidPng(4, 4, Color.RED)))
    }

    /** Drawn in blue, 2 dp wide. */
    fun lineType(type: Int, name: String) = apply {
        db.execSQL("insert into linetypes values(?, ?, ?, null, 2, 0, 100000000, 0, 1)", arrayOf(type, name, Color.BLUE))
    }

    fun point(id: Int, type: Int, lon: Double, lat: Double, name: String, description: String = "", parm1: String = "", parm2: String = "") = apply {
        db.execSQL("insert into points values(?, ?, ?, ?, ?, ?, '', '', ?, ?, '', '', '', '', '', '', '', '')", arrayOf(id, type, lon, lat, name, description, parm1, parm2))
        db.execSQL("insert into names(rowid, name) values(?, ?)", arrayOf(id, name))
    }

    /** A line through the points "lon lat,lon lat,...". */
    fun line(id: Int, type: Int, name: String, vararg lonLat: Pair<Double, Double>) = apply {
        db.execSQL("insert into lines values(?, ?, 0, 0, ?, '', '', '', '', '', '', ?, ?, ?, ?, ?)", arrayOf(id, type, name,
            lonLat.joinToString(",") { "${it.first} ${it.second}" }, lonLat.minOf { it.first }, lonLat.minOf { it.second },
            lonLat.maxOf { it.first }, lonLat.maxOf { it.second }))
    }

    fun close() = db.close()
}
