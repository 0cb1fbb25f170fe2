package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One row per popup event: _data is the remaining count, the period's end or the until-ok state,
 * _attime the millis of the last expose. PopupEvent reads and writes the rows by _event_id.
 */
class EventTable extends SQLiteOpenHelper {
    private static final int _DATABASEVERSION = 1;
    private static final String _TABLE = "event";
    private static final String _DATABASENAME = "sspatcher_event.db";

    public EventTable(Context context) {
        super(context, _DATABASENAME, null, _DATABASEVERSION);
    }

    public static String getTableName() {
        return _TABLE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSQL = String.format("CREATE TABLE %s ( _event_id TEXT, _data TEXT, _attime TEXT );", _TABLE);
        db.execSQL(createSQL);
    }

    /**
     * Any upgrade drops the expose records before the table is recreated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + _TABLE);
        onCreate(db);
    }
}
