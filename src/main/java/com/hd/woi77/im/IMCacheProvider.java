/*
 * Routes content URIs for chat messages, notices and contacts to same-named tables in one SQLite
 * database, so the BaseProvider base class can serve all three through a single authority. A
 * static UriMatcher maps each of the three paths to a code. getType and matchTable both switch on
 * that code, and any other URI throws IllegalArgumentException. The database helper is created
 * lazily once per process from the application context and is shared with the data helpers, which
 * also take DBLock when they open the database directly.
 */
package com.hd.woi77.im;

import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.hd.woi77.MainApplication;
import com.hd.woi77.utils.database.BaseProvider;

public class IMCacheProvider extends BaseProvider {

    /**
     * Shared monitor that the data helpers hold while they run raw queries or deletes on the
     * database outside the provider path; being package-private, only classes in this package can
     * lock on it.
     */
    final static Object DBLock = new Object();
    public static final String SCHEME = "content://";
    public static final String AUTHORITY = "com.hd.woi77.im.provide";

    public static final String PATH_PUSH_MSG = "im_msg";
    public static final String PATH_NOTICE_MSG = "im_notice";

    public static final String PATH_CONTACT = "im_contact";

    public static final Uri URI_PUSH_MSG_CONTENT = Uri
            .parse(SCHEME + AUTHORITY + "/" + PATH_PUSH_MSG);

    public static final Uri URI_NOTICE = Uri
            .parse(SCHEME + AUTHORITY + "/" + PATH_NOTICE_MSG);

    public static final Uri URI_CONTACT = Uri
            .parse(SCHEME + AUTHORITY + "/" + PATH_CONTACT);
    /**
     * Match codes; they only need to differ from each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int CODE_PUSH_MSG = 0;
    private static final int CODE_NOTICE = 1;
    private static final int CODE_CONTACT = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    private static MyDBHelper mCacheDBHelper;

    static {
        sUriMatcher.addURI(AUTHORITY, PATH_PUSH_MSG, CODE_PUSH_MSG);
        sUriMatcher.addURI(AUTHORITY, PATH_NOTICE_MSG, CODE_NOTICE);
        sUriMatcher.addURI(AUTHORITY, PATH_CONTACT, CODE_CONTACT);
    }

    /**
     * Synchronized so two threads arriving first at the same time cannot each build a helper; the
     * application context keeps the helper from holding on to an activity.
     */
    public static synchronized MyDBHelper getCacheDBHelper() {
        if (mCacheDBHelper == null) {
            mCacheDBHelper = new MyDBHelper(MainApplication.getInstance().getApplicationContext());
        }
        return mCacheDBHelper;
    }

    private static final String TAG = "CacheProvider";

    public static final String TYPE_PUSH_MSG_CONTENT = "vnd.android.cursor.dir/vnd.com.hd.woi77.im";

    public static final String TYPE_NOTICE = "vnd.android.cursor.dir/vnd.com.hd.woi77.notice";

    public static final String TYPE_CONTACT = "vnd.android.cursor.dir/vnd.com.hd.woi77.contact";

    @Override
    public String getType(Uri uri) {
        // Each path has a directory MIME type. No single-row form (path/#) is registered, so such
        // a URI falls to the default case and throws.
        switch (sUriMatcher.match(uri)) {
            case CODE_PUSH_MSG:
                return TYPE_PUSH_MSG_CONTENT;
            case CODE_NOTICE:
                return TYPE_NOTICE;
            case CODE_CONTACT:
                return TYPE_CONTACT;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    protected SQLiteOpenHelper getDBHelper() {
        return getCacheDBHelper();
    }


    @Override
    protected String matchTable(Uri uri) {
        String pathString;
        switch (sUriMatcher.match(uri)) {
            case CODE_PUSH_MSG:
                pathString = PATH_PUSH_MSG;
                break;
            case CODE_NOTICE:
                pathString = PATH_NOTICE_MSG;
                break;
            case CODE_CONTACT:
                pathString = PATH_CONTACT;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return pathString;
    }

    /**
     * Creates the three cache tables when the database file is first created; the schema comes
     * from the TABLE constants of the three data helpers.
     */
    static class MyDBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "im_woi77.db";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onCreate runs
         * only for a new file.
         */
        private static final int VERSION = 1;

        public MyDBHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            //create im chat table
            IMMsgDataHelper.IMDBInfo.TABLE.create(db);
            IMNoticeDataHelper.IMNoticeDBInfo.TABLE.create(db);
            IMContactDataHelper.IMContactDBInfo.TABLE.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }


    }

}
