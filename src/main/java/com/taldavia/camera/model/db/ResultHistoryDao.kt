/*
 * Opens result_history.db at version 1 and creates its one table when the file is first made. Rows
 * are added from ResultHistoryTableBean, and SQLite fills the autoincrement id.
 */
package com.taldavia.camera.model.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Recognition history, kept in SQLite.
 */
class ResultHistoryDao(context: Context?) : SQLiteOpenHelper(context, "result_history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, localPath TEXT, title TEXT," +
                " type INTEGER, result TEXT, time INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Copies each bean field into the column of the same name and returns the new row id, or -1 if
     * the insert fails. writableDatabase opens or creates the file on first use.
     */
    fun insertHistoryItem(bean: ResultHistoryTableBean): Long {
        val values = ContentValues()
        values.put("localPath", bean.localPath)
        values.put("title", bean.title)
        values.put("type", bean.type)
        values.put("result", bean.result)
        values.put("time", bean.time)
        return writableDatabase.insert(TABLE, null, values)
    }

    companion object {
        const val TABLE = "result_history"
    }
}
