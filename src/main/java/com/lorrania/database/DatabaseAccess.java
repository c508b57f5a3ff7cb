/*
 * Wraps the app's SQLite database with one method per query or write. It stores the signed-in
 * user, the service list with a display color per service uri, and saved transaction requests
 * keyed by phone number. DatabaseHelper creates the schema. open() must run before any other
 * method, since every query goes through the database field it sets. Methods that return a Cursor
 * leave closing it to the caller; methods that return a value close their Cursor themselves.
 */
package com.lorrania.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrania.model.Transaction;
import com.lorrania.model.Service;
import com.lorrania.model.UserModel;
import com.lorrania.util.Logger;

public class DatabaseAccess {
    /**
     * Null until open() runs; every method below except close() dereferences it.
     */
    private SQLiteDatabase database;
    private SQLiteOpenHelper helper;

    public DatabaseAccess(Context context){
        this.helper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        Logger.log("Database Opened");
        // getWritableDatabase first runs DatabaseHelper.onCreate or onUpgrade when the file is new
        // or older, so this call can block and can throw SQLException.
        this.database = this.helper.getWritableDatabase();
    }

    public void close(){
        Logger.log("Database closed");
        // Closing through the helper closes the database it opened, but the field still points at
        // that closed object, so open() must be called again before further use.
        this.helper.close();
    }

    public void clearUsers(){
        this.database.execSQL("delete from t_user;");
    }

    public void clearServices(){
        this.database.execSQL("delete from t_services;");
    }

    //Inserting User Object
    public long insertUser(UserModel user) {
        // Each key must match a t_user column from DatabaseHelper; insert returns the new row id,
        // or -1 when the row breaks a constraint such as NOT NULL on username.
        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("fullname", user.getFullname());
        values.put("mobile", user.getMobile());
        values.put("email", user.getEmail());
        values.put("type", user.getType());
        values.put("balance", user.getBalance());
        values.put("login", user.getLogin());
        return this.database.insert("t_user", null, values);
    }

    //Inserting a service
    public long insertService(Service service) {
        // id is the t_services primary key, so inserting an id already present fails with -1; the
        // sync clears the table before reinserting.
        ContentValues values = new ContentValues();
        values.put("id", service.getId());
        values.put("title", service.getTitle());
        values.put("uri", service.getUri());
        values.put("type", service.getType());
        values.put("enable", service.getEnable());
        values.put("minimum", service.getMinimum());
        values.put("maximum", service.getMaximum());
        values.put("minlength", service.getMinLength());
        values.put("maxlength", service.getMaxLength());
        values.put("riskamount", service.getRiskAmount());
        values.put("requiredPin", service.getRequiredPin());
        values.put("shorting", service.getShorting());
        return this.database.insert("t_services", null, values);
    }

    //Retrieving All the enabled services
    public Cursor getActiveServices(){
        // Keeps rows whose enable is 1, lowest shorting first; the quoted '1' still matches the
        // INTEGER column through SQLite type affinity.
        return this.database.rawQuery("SELECT * FROM [t_services] WHERE enable='1' ORDER BY shorting ASC;", null);
    }

    //Retrieving Loggedin User
    public Cursor getLoggedInUser(){
        // login is '1' only for the user the sync marked as logged in.
        return this.database.rawQuery("SELECT username, fullname, mobile, email, type, balance FROM [t_user] WHERE login='1';", null);
    }

    //Inserting Transaction Request
    public long insertRequest(Transaction transaction) {
        // _id is assigned by AUTOINCREMENT, so only the four data columns are set.
        ContentValues values = new ContentValues();
        values.put("number", transaction.getNumber());
        values.put("amount", transaction.getAmount());
        values.put("type", transaction.getType());
        values.put("service", transaction.getService());
        return this.database.insert("t_request", null, values);
    }

    //Updating Transaction Request
    public long updateRequest(Transaction transaction){
        // Matches by phone number, so every row sharing that number is rewritten; the result is
        // the count of changed rows, 0 when none match.
        String where = "number=?";
        ContentValues values = new ContentValues();
        values.put("amount", transaction.getAmount());
        values.put("type", transaction.getType());
        values.put("service", transaction.getService());
        return this.database.update("t_request", values, where, new String[]{String.valueOf(transaction.getNumber())});
    }

    //Check if a request with the given number exists
    public boolean hasRequest(String number){
        // COUNT always yields exactly one row, so the answer comes from its value, 0 when the
        // number is absent.
        String sql = "SELECT COUNT(number) as total FROM [t_request] WHERE [number]=? LIMIT 1;";
        Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(number)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(cursor.getInt(0) > 0){
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    //Suggestions Object Retrieval
    public Cursor searchRequests(String number){
        // Prefix search for suggestions: the trailing % lets "017" match "01711..." and "0172...",
        // capped at five rows; _id is selected because Android's CursorAdapter requires that
        // column.
        String sql = "select DISTINCT _id, number from [t_request] where number like ? limit 5;";
        return this.database.rawQuery(sql, new String[]{String.valueOf(number) + "%"});
    }

    //Retrieve The label from the list of services
    public String getServiceTitle(String space){
        // Looks the service up by uri, not id; null comes back when no row matches or the title is
        // blank after trimming.
        String sql = "SELECT title FROM t_services WHERE uri=? LIMIT 1;";
        Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(space)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(cursor.getString(0).trim().length() > 0){
                String title = cursor.getString(0);
                cursor.close();
                return title;
            }
        }
        cursor.close();

        return null;
    }

    //Check if a color exist
    public boolean hasColor(String type){
        // type is the t_colors primary key, so the count here is 0 or 1.
        String sql = "SELECT COUNT(type) as id FROM [t_colors] WHERE [type]=? LIMIT 1;";
        Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(type)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(cursor.getInt(0) > 0){
                cursor.close();
                return true;
            }
        }
        cursor.close();

        return false;
    }

    //Check if there is a user object
    public boolean hasUsers() {
        // COUNT(email) skips null emails, so a user row whose email is null does not make this
        // true.
        String sql = "SELECT COUNT(email) as id FROM [t_user] LIMIT 1;";
        Cursor cursor = this.database.rawQuery(sql, null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            if(cursor.getInt(0) > 0){
                cursor.close();
                return true;
            }
        }
        cursor.close();

        return false;
    }

    //Inserting Color
    public long insertColor(String type, int color){
        // A second insert for the same type fails with -1 because type is the primary key; the
        // sync checks hasColor first.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("color", color);
        return this.database.insert("t_colors", null, values);
    }

    //Retrieve individual color
    public int getColor(String type){
        // Stays 0 when no color is stored for the type.
        int color = 0;
        String sql = "SELECT color FROM [t_colors] WHERE [type]=? LIMIT 1;";
        Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(type)});
        if(cursor.getCount() > 0){
            // LIMIT 1 means the loop body runs at most once.
            while (cursor.moveToNext()){
                color = cursor.getInt(0);
                Logger.log("" + color);
            }
        }
        cursor.close();
        return color;
    }
}
