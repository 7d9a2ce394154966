/*
 * Single app-wide SQLite helper for kids.db; first use creates both tables and needs
 * MainActivity.appContext already set.
 */
package com.cylatra.behave

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

object DbManager : SQLiteOpenHelper(MainActivity.appContext, "kids.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        Kid.createTable(db)
        ScoreDelta.createTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Do nothing
    }
}
