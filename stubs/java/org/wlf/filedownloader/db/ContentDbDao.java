// Stand-in for FileDownloader's ContentDbDao: writes to one table of the downloader's database.
package org.wlf.filedownloader.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

public class ContentDbDao {

    private final SQLiteOpenHelper helper;
    private final String table;

    public ContentDbDao(SQLiteOpenHelper helper, String table) {
        this.helper = helper;
        this.table = table;
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }
}
