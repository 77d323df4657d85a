/*
 * Keeps system notices in the im_notice table, each row holding sender, receiver, title, text and
 * a request id, user and value taken from a Notice. New notices are inserted on a background task
 * with notice_type and notice_status both set to 1, status 1 meaning unread. Lists are read
 * through CursorLoaders keyed by the receiver, newest first, while queryByUserName and readNotice
 * select by sender.
 */
package com.hd.woi77.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.hd.woi77.model.Notice;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.DateUtil;
import com.hd.woi77.utils.database.BaseDataHelper;
import com.hd.woi77.utils.database.Column;
import com.hd.woi77.utils.database.SQLiteTable;

import java.util.Calendar;

public class IMNoticeDataHelper extends BaseDataHelper {
    @Override
    protected Uri getContentUri() {
        return IMCacheProvider.URI_NOTICE;
    }

    public IMNoticeDataHelper(Context context) {
        super(context);
    }

    /**
     * The time stored is the local insert time, not one carried by the notice; its pattern
     * separates seconds and milliseconds with a space.
     */
    private ContentValues getContentValues(Notice notice) {
        ContentValues mContentValues = new ContentValues();

        mContentValues.put(IMNoticeDBInfo.NOTICE_CONTENT, notice.getContent());
        mContentValues.put(IMNoticeDBInfo.NOTICE_TITLE, notice.getTitle());

        mContentValues.put(IMNoticeDBInfo.NOTICE_FROM, notice.getFrom());
        mContentValues.put(IMNoticeDBInfo.NOTICE_TO, notice.getTo());

        // Every stored notice starts with type 1 and status 1, which the unread queries look for.
        mContentValues.put(IMNoticeDBInfo.NOTICE_TYPE, 1);
        mContentValues.put(IMNoticeDBInfo.NOTICE_STATUS, 1);

        mContentValues.put(IMNoticeDBInfo.NOTICE_TIME, DateUtil.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss SSS"));

        mContentValues.put(IMNoticeDBInfo.NOTICE_REQUEST_ID, notice.getRequestId());
        mContentValues.put(IMNoticeDBInfo.NOTICE_REQUEST_USER, notice.getRequestUser());
        mContentValues.put(IMNoticeDBInfo.NOTICE_REQUEST_VALUE, notice.getRequestValue());
        return mContentValues;
    }

    /**
     * Drops everything from the first '@'; unlike the message helper, a null user throws
     * NullPointerException here.
     */
    private String getIdFromJid(String user) {
        if (user.contains("@")) {
            user = user.split("@")[0];
        }
        return user;
    }

    /**
     * Returns at once; the row is built and inserted on a background thread.
     */
    public void insert(final Notice notice) {
        AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                                            @Override
                                            protected Object doInBackground(Object[] params) {
                                                insert(getContentValues(notice));
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Object o) {
                                                super.onPostExecute(o);
                                            }
                                        }
        );
    }

    /**
     * Unread notices sent by userjid, matched on notice_from rather than on notice_to as the
     * loaders are; '1' compares equal to the INTEGER status through type affinity. The caller must
     * close the cursor.
     */
    public Cursor queryByUserName(String userjid) {
        Uri uri = getContentUri();

        Cursor cursor = query(uri, null, IMNoticeDBInfo.NOTICE_FROM + " =? AND " + IMNoticeDBInfo.NOTICE_STATUS + " =? ", new String[]{userjid, "1"}, null);
        return cursor;
    }

    /**
     * Sets notice_status to value for every notice from userjid, whatever the receiver; passing 1
     * marks them unread again, and any other value keeps them out of the unread queries.
     */
    public void readNotice(String userjid, int value) {
        ContentValues cv = new ContentValues();
        cv.put(IMNoticeDBInfo.NOTICE_STATUS, value);
        update(cv, IMNoticeDBInfo.NOTICE_FROM + "=?", new String[]{userjid});
    }

    /**
     * All notices addressed to the user, newest first by _id; the domain is stripped, so
     * 'user1@host' matches notice_to 'user1'.
     */
    public CursorLoader getCursorLoader(String userJid) {
        CursorLoader cursorLoader = new CursorLoader(
                this.getContext(), getContentUri(), null,
                IMNoticeDBInfo.NOTICE_TO + " =?", new String[]{getIdFromJid(userJid)},
                IMNoticeDBInfo._ID + " DESC");
        return cursorLoader;
    }

    /**
     * Same receiver filter, limited to status 1.
     */
    public CursorLoader getUnreadCursor(String userJid) {
        CursorLoader cursorLoader = new CursorLoader(
                this.getContext(), getContentUri(), null,
                IMNoticeDBInfo.NOTICE_TO + " =? And " + IMNoticeDBInfo.NOTICE_STATUS + " =? ", new String[]{getIdFromJid(userJid), "1"},
                IMNoticeDBInfo._ID + " DESC");
        return cursorLoader;
    }

    /**
     * 1=2 is false for every row, giving an empty cursor that still has the table's columns.
     */
    public CursorLoader getEmptyCursorLoader() {
        CursorLoader cursorLoader = new CursorLoader(
                this.getContext(), getContentUri(), null,
                " 1=2 ", null, null);
        return cursorLoader;
    }


    public static final class IMNoticeDBInfo implements BaseColumns {
        private IMNoticeDBInfo() {
        }

        public static final String TABLE_NAME = "im_notice";
        public static final String NOTICE_FROM = "notice_from";
        public static final String NOTICE_TO = "notice_to";
        public static final String NOTICE_CONTENT = "notice_content";
        public static final String NOTICE_TITLE = "notice_title";
        /**
         * Stored in a column named time, the same name the im_msg table uses.
         */
        public static final String NOTICE_TIME = "time";
        public static final String NOTICE_TYPE = "notice_type";
        public static final String NOTICE_STATUS = "notice_status";//读取状态，1为未读

        public static final String NOTICE_REQUEST_ID = "notice_request_id";
        public static final String NOTICE_REQUEST_VALUE = "notice_request_value";
        public static final String NOTICE_REQUEST_USER = "notice_request_user";


        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(NOTICE_FROM, Column.DataType.TEXT)
                .addColumn(NOTICE_TO, Column.DataType.TEXT)
                .addColumn(NOTICE_CONTENT, Column.DataType.TEXT)
                .addColumn(NOTICE_TITLE, Column.DataType.TEXT)
                .addColumn(NOTICE_TIME, Column.DataType.TEXT)
                .addColumn(NOTICE_TYPE, Column.DataType.INTEGER)
                .addColumn(NOTICE_STATUS, Column.DataType.INTEGER)
                .addColumn(NOTICE_REQUEST_ID, Column.DataType.TEXT)
                .addColumn(NOTICE_REQUEST_VALUE, Column.DataType.TEXT)
                .addColumn(NOTICE_REQUEST_USER, Column.DataType.TEXT)

                ;
    }
}
