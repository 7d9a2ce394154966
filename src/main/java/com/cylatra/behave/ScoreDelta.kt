/*
 * Represents one row of the ScoreDeltas table: a timestamped score change for one kid, linked to
 * the Kids table through kid_id. The companion holds the table and column names, the creation SQL,
 * and the per-kid query and delete. An instance writes itself with insert or insertIfNotExist,
 * each of which stores the new row id in id. All database access goes through DbManager's readable
 * and writable databases.
 */
package com.cylatra.behave

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class ScoreDelta {
    companion object {
        var TABLE_NAME: String = "ScoreDeltas"
        var ID_COL: String = "id"
        var TIME_COL: String = "time"
        var DELTA_COL: String = "delta"
        var KID_ID_COL: String = "kid_id"

        /**
         * A null database makes this a no-op. kid_id is declared as a foreign key on the Kids
         * column named by Kid.ID_COL.
         */
        fun createTable(db: SQLiteDatabase?) {
            db?.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                            ID_COL + " INTEGER PRIMARY KEY, " +
                            TIME_COL + " INTEGER, " +
                            DELTA_COL + " INTEGER, " +
                            KID_ID_COL + " INTEGER, " +
                            "FOREIGN KEY (" + KID_ID_COL + ") REFERENCES Kids (" + Kid.ID_COL + ")" +
                            ")"
            )
        }

        /**
         * Returns the kid's rows ordered by time, oldest first, or an empty list if the kid has
         * none. The cursor is closed by use.
         */
        fun getAllForKid(kid: Kid): ArrayList<ScoreDelta> {
            val deltas: ArrayList<ScoreDelta> = ArrayList()
            val db = DbManager.readableDatabase
            db.rawQuery("SELECT * FROM " + TABLE_NAME +
                " WHERE " + KID_ID_COL + " = " + kid.id +
                " ORDER BY " + TIME_COL + " ASC", null).use { cursor: Cursor ->
                if (cursor.moveToFirst()) {
                    // The first row is read before moveToNext, which stops after the last row.
                    do {
                        deltas.add(ScoreDelta(
                            cursor.getLong(cursor.getColumnIndex(ID_COL)),
                            cursor.getLong(cursor.getColumnIndex(TIME_COL)),
                            cursor.getInt(cursor.getColumnIndex(DELTA_COL)),
                            cursor.getLong(cursor.getColumnIndex(KID_ID_COL)),
                        ))
                    } while (cursor.moveToNext())
                }
            }

            return deltas
        }

        fun deleteAllForKid(kid: Kid) {
            val db = DbManager.writableDatabase
            db.delete(TABLE_NAME, KID_ID_COL + " = " + kid.id, null)
        }
    }

    /**
     * Null until the row is written or read back. SQLiteDatabase.insert returns -1 on failure, and
     * that value is stored as is.
     */
    var id: Long? = null
    var time: Long = 0
    var delta: Int = 0
    var kidId: Long = 0

    /**
     * Used for values not yet in the table; the four-argument form also carries the id of a row
     * read back.
     */
    constructor(time: Long, delta: Int, kidId: Long) {
        this.time = time
        this.delta = delta
        this.kidId = kidId
    }

    constructor(id: Long?, time: Long, delta: Int, kidId: Long) {
        this.id = id
        this.time = time
        this.delta = delta
        this.kidId = kidId
    }

    /**
     * The id is left out, so SQLite assigns the INTEGER PRIMARY KEY itself.
     */
    private fun getContentValues(): ContentValues {
        val cv: ContentValues = ContentValues()
        cv.put(TIME_COL, time)
        cv.put(DELTA_COL, delta)
        cv.put(KID_ID_COL, kidId)

        return cv
    }

    fun insert() {
        val db = DbManager.writableDatabase
        id = db.insert(TABLE_NAME, null, getContentValues())
    }

    /**
     * Returns false and writes nothing, leaving id unchanged, when a row with the same kid, time
     * and delta already exists. Two different deltas at the same time for the same kid are both
     * stored.
     */
    fun insertIfNotExist(): Boolean {
        val db = DbManager.readableDatabase

        val query = "SELECT * FROM " + TABLE_NAME +
                " WHERE " + KID_ID_COL + " = " + kidId +
                " AND " + TIME_COL + " = " + time +
                " AND " + DELTA_COL + " = " + delta
        db.rawQuery(query, null).use { cursor ->
            if(cursor.moveToFirst()) {
                // Returning from inside use still closes the cursor before leaving.
                return false
            }
        }

        val writeDb = DbManager.writableDatabase
        id = writeDb.insert(TABLE_NAME, null, getContentValues())
        return true
    }
}
