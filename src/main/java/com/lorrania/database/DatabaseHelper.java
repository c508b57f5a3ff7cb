/*
 * Defines the schema of ezzeload.db at version 3. onCreate builds the five tables that
 * DatabaseAccess reads and writes; onUpgrade drops all of them and calls onCreate, so an upgrade
 * discards every stored user, service, request, config and color row.
 */
package com.lorrania.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrania.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context){
        // Raising this version makes devices holding an older file run onUpgrade on their next
        // getWritableDatabase.
        super(context, "ezzeload.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE t_user (username TEXT NOT NULL, fullname TEXT NULL, " +
                "mobile TEXT NULL, email TEXT NULL, type INTEGER NOT NULL, balance REAL NOT NULl, " +
                "login TEXT NOT NUll);");
        Logger.log("t_user has been created");
        db.execSQL("CREATE TABLE t_services (id TEXT PRIMARY KEY, title TEXT NOT NULL, " +
                "uri TEXT NOT NULL, type INTEGER NOT NULL, enable INTEGER NOT NULL, " +
                "requiredPin INTEGER NOT NULL, minimum REAL NOT NULL, maximum REAL NOT NULL, " +
                "minlength INTEGER NOT NULL, maxlength INTEGER NOT NULL, " +
                "riskamount REAL NOT NULL, shorting INTEGER NOT NULL);");
        Logger.log("t_services has been created");
        // number is not unique, so several requests can share one; _id gives each row its own key
        // for Cursor-backed lists.
        db.execSQL("CREATE TABLE t_request (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "number TEXT NOT NULL, amount REAL DEFAULT NULL, " +
                "type INTEGER NOT NULL, service TEXT NOT NULL);");
        Logger.log("t_request has been created");
        db.execSQL("CREATE TABLE t_config (key TEXT PRIMARY KEY, value TEXT NOT NULL);");
        Logger.log("t_config has been created");
        // Keyed by service uri; the sync clears users and services but not this table, so a color
        // chosen once is kept.
        db.execSQL("CREATE TABLE t_colors ( type TEXT PRIMARY KEY, color INTEGER DEFAULT 0);");
        Logger.log("t_colors has been created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the upgrade run even when a table is missing from the old file.
        db.execSQL("DROP TABLE IF EXISTS t_user");
        db.execSQL("DROP TABLE IF EXISTS t_services");
        db.execSQL("DROP TABLE IF EXISTS t_request");
        db.execSQL("DROP TABLE IF EXISTS t_config");
        db.execSQL("DROP TABLE IF EXISTS t_colors");
        onCreate(db);
    }
}
