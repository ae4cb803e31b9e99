// Stand-in for FileDownloader's DownloadFileDbHelper: the download records in download_file.db.
package org.wlf.filedownloader.file_download.db_recorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.wlf.filedownloader.db.ContentDbDao;

public class DownloadFileDbHelper extends SQLiteOpenHelper {

    public DownloadFileDbHelper(Context context) {
        super(context, "download_file.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_download_file (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                + " file_name TEXT, temp_file_path TEXT, save_dir TEXT, file_size INTEGER, downloaded_size INTEGER,"
                + " status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ContentDbDao getContentDbDao(String table) {
        return new ContentDbDao(this, table);
    }
}
