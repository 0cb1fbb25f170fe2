/*
 * SQLite helper for the web-log queue database, which has a single table of rows with a status
 * text and a JSON text; WebLogger builds all its SQL from getTableName and addresses rows by
 * SQLite's implicit _rowid_.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class WebLogDbHelper extends SQLiteOpenHelper {
    private static final int _DATABASEVERSION = 1;
    private static final String _TABLE =  "weblog";
    private static final String _DATABASENAME = "ssweblog.db";

    public WebLogDbHelper(Context context) {
        super(context, _DATABASENAME, null, _DATABASEVERSION);
    }

    public static String getTableName() {
        return _TABLE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no declared key: _rowid_ grows with insertion order, which WebLogger's range
        // updates and deletes rely on.
        String createSQL = String.format("CREATE TABLE %s ( _status TEXT, _data TEXT );", _TABLE);
        db.execSQL(createSQL);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every queued log before recreating the table.
        db.execSQL("DROP TABLE IF EXISTS weblog");
        onCreate(db);
    }
}
