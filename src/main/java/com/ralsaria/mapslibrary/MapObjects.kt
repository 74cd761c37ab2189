package com.ralsaria.mapslibrary

import android.database.Cursor
import mapdata.AreaType
import mapdata.LineType
import mapdata.PointType
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Each of these Function0 messages builds its string only when invoked, so the concatenation is
 * skipped when invoke is never called.
 */
class ValueLogMessage(private val area: AreaType) : Function0<String> {
    override fun invoke(): String {
        return "" + area
    }
}

/**
 * exception.message may be null, giving the text "null" after the prefix.
 */
class PointLoadErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while loading PointObject: " + exception.message
    }
}

class RouteLoadErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        // The stack trace prints each time invoke runs, not when the message object is built, so
        // it appears only if the message is requested.
        exception.printStackTrace()
        return "Exception wile loading RouteObject: " + Unit
    }
}

object DownloadFinishedMessage : Function0<String> {
    override fun invoke(): String {
        return "Download of MapObjects-DB finished"
    }
}

// Marks the url as cancelled, resets the map objects' state and hides the message bar
class DownloadCompleteAction(private val url: String, private val mapObjects: MapObjects) :
    Function0<Unit> {
    override fun invoke() {
        // Adding the url to the cancelled set happens before any state reset, so the url is
        // already marked before the map objects change.
        MapDownloader.getCancelledUrls().add(url)

        mapObjects.showOnMap = false
        mapObjects.setDownloading(false)
        // Runs after showOnMap and the downloading flag are both cleared, so visibility is applied
        // from the final state.
        mapObjects.applyVisibility()

        mapObjects.getMapView().hideMessageBar()
    }
}

/**
 * The ref's element is read when invoke runs, so a later reassignment of the search value shows in
 * the log.
 */
class CursorTypeMessage(private val searchRef: ObjectRef<*>) : Function0<String> {
    override fun invoke(): String {
        return "Cursor Withtype: " + searchRef.element
    }
}

object ReloadingPointsMessage : Function0<String> {
    override fun invoke(): String {
        return "Reloading points"
    }
}

object VersionFileFallbackMessage : Function0<String> {
    override fun invoke(): String {
        return "Could not load versfile ... no internet? Open existing DB"
    }
}

class ReloadMapObjectsErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while reloading MapObjects: " + exception.message
    }
}

object DatabaseNullMessage : Function0<String> {
    override fun invoke(): String {
        return "Database is null, not drawing"
    }
}

class ShowLineTypeMessage(private val name: String, private val lineType: LineType) :
    Function0<String> {
    override fun invoke(): String {
        return "ShowLineType: " + name + " to " + lineType.isShow
    }
}

class CheckingMessage(private val name: String) : Function0<String> {
    override fun invoke(): String {
        return "Checking: $name"
    }
}

class ShowPointTypeMessage(private val name: String, private val pointType: PointType) :
    Function0<String> {
    override fun invoke(): String {
        return "ShowPointType: " + name + " to " + pointType.isShow
    }
}

class ShowAreaTypeMessage(private val name: String, private val areaType: AreaType) :
    Function0<String> {
    override fun invoke(): String {
        return "ShowAreaType: " + name + " to " + areaType.type
    }
}

class AddedColumnMessage(private val column: String, private val mapObjects: MapObjects) :
    Function0<String> {
    override fun invoke(): String {
        return "Added column '" + column + "' to " + mapObjects.dbName
    }
}

class PoiCursorErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while getting cursor for poi: " + exception.message
    }
}

/**
 * The cursor count is read when invoke runs, not at construction; a null cursor renders as "null".
 */
class SearchCursorMessage(private val searchRef: ObjectRef<*>, private val cursor: Cursor?) :
    Function0<String> {
    override fun invoke(): String {
        return "SearchString = " + searchRef.element + " ; Cursor-Length: " + if (cursor == null) {
            null
        } else {
            cursor.count
        }
    }
}

class Fts5CursorMessage(private val searchRef: ObjectRef<*>, private val cursor: Cursor) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS5 = " + searchRef.element + " ; Cursor-Length: " + cursor.count
    }
}

class Fts4CursorMessage(private val searchRef: ObjectRef<*>, private val cursor: Cursor) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS4 = " + searchRef.element + " ; Cursor-Length: " + cursor.count
    }
}

class Fts5FullCursorMessage(private val search: String, private val cursor: Cursor?) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS5 (full) = " + search + " ; Cursor-Length: " + if (cursor == null) {
            null
        } else {
            cursor.count
        }
    }
}

class Fts4FullCursorMessage(private val search: String, private val cursor: Cursor?) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS4 (full) = " + search + " ; Cursor-Length: " + if (cursor == null) {
            null
        } else {
            cursor.count
        }
    }
}

class Fts5PoiErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while getting cursor for POI (you can ignore FTS5 error!): " + exception.message
    }
}

class CoverageAreaErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        // Uses the exception's string form, which includes its class name, unlike the message-only
        // handlers here.
        return "**** Failed to retrieve coverage area: $exception"
    }
}

class PoiNameErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while querying name for poi close to: " + exception.message
    }
}

class RouteParamsErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        // The stack trace prints each time invoke runs, not when the message object is built.
        exception.printStackTrace()
        return "Exception wile loading route's parms1: " + Unit
    }
}

object NoBasePathMessage : Function0<String> {
    override fun invoke(): String {
        return "**** No basePath for MapObject"
    }
}
