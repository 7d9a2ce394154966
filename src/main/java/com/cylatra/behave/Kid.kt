/*
 * A kid with a name and a score, mapped by hand to the Kids table. id stays null until insert().
 * Update, refresh and delete do nothing while id is null or negative, so they only touch rows that
 * were stored. Companion helpers create the table and read all rows, or one row, back into new
 * objects.
 */
package com.cylatra.behave

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import java.util.ArrayList

class Kid(var id: Long?, var name: String, var score: Int) {
    constructor(name: String) : this(null, name, 0)

    private fun getContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put(NAME_COL, name)
        cv.put(SCORE_COL, score)
        return cv
    }

    fun insert() {
        // SQLiteDatabase.insert returns −1 on failure, which the id ≥ 0 checks below then treat as
        // unsaved.
        id = DbManager.writableDatabase.insert(TABLE_NAME, null, getContentValues())
    }

    fun update() {
        id?.let {
            if (it >= 0) {
                DbManager.writableDatabase.update(TABLE_NAME, getContentValues(), "$ID_COL = $id", null)
            }
        }
    }

    /**
     * Writes only the score column, leaving the stored name as it is.
     */
    fun updateScore() {
        id?.let {
            if (it >= 0) {
                val cv = ContentValues()
                cv.put(SCORE_COL, score)
                DbManager.writableDatabase.update(TABLE_NAME, cv, "$ID_COL = $id", null)
            }
        }
    }

    fun refreshScore() {
        id?.let {
            if (it >= 0) {
                // Only the score field changes; if the row is missing, score keeps its in-memory
                // value.
                DbManager.readableDatabase.rawQuery("SELECT $SCORE_COL FROM $TABLE_NAME WHERE $ID_COL = $id", null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        score = cursor.getInt(cursor.getColumnIndex(SCORE_COL))
                    }
                }
            }
        }
    }

    fun delete() {
        id?.let {
            if (it >= 0) {
                DbManager.writableDatabase.delete(TABLE_NAME, "$ID_COL = $id", null)
            }
        }
    }

    companion object {
        var TABLE_NAME = "Kids"
        var ID_COL = "id"
        var NAME_COL = "name"
        var SCORE_COL = "score"

        fun createTable(db: SQLiteDatabase?) {
            // INTEGER PRIMARY KEY makes id an alias of SQLite's rowid, so the value insert()
            // returns matches this column.
            db?.execSQL("CREATE TABLE ${TABLE_NAME} (${ID_COL} INTEGER PRIMARY KEY, ${NAME_COL} TEXT NOT NULL, ${SCORE_COL} INTEGER)")
        }

        fun getAll(): ArrayList<Kid> {
            val kids: ArrayList<Kid> = ArrayList()
            DbManager.readableDatabase.rawQuery("SELECT * FROM $TABLE_NAME", null).use {
                if (it.moveToFirst()) {
                    do {
                        val kid = Kid(it.getLong(it.getColumnIndex(ID_COL)),
                            it.getString(it.getColumnIndex(NAME_COL)),
                            it.getInt(it.getColumnIndex(SCORE_COL)))
                        kids.add(kid)
                    } while (it.moveToNext())
                }
            }
            return kids
        }

        /**
         * Builds a new object on each call, so the result is never the instance held by the
         * adapter.
         */
        fun getKid(id: Long): Kid? {
            DbManager.readableDatabase.rawQuery("SELECT * FROM $TABLE_NAME WHERE $ID_COL = $id", null).use {
                if (it.moveToFirst()) {
                    val kid = Kid(it.getLong(it.getColumnIndex(ID_COL)),
                        it.getString(it.getColumnIndex(NAME_COL)),
                        it.getInt(it.getColumnIndex(SCORE_COL)))

                    return kid
                }
            }

            return null
        }
    }
}
