/*
 * Stores XMPP chat messages in the im_msg table and reads them back per conversation. Besides the
 * raw sender and receiver, each row keeps a normalized pair, user_jid for the local account and
 * chat_user_jid for the other party, chosen from the direction code, so one conversation query
 * covers both directions. Inserts run on a background task. Reads are CursorLoaders through the
 * provider or raw SQL under IMCacheProvider.DBLock. msg_status marks unread messages, and readMsg
 * clears it for one conversation.
 */
package com.hd.woi77.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.hd.woi77.MainApplication;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.DateUtil;
import com.hd.woi77.utils.database.BaseDataHelper;
import com.hd.woi77.utils.database.Column;
import com.hd.woi77.utils.database.SQLiteTable;

import java.util.Calendar;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

public class IMMsgDataHelper extends BaseDataHelper {
    private String userJID;
    private String chatUserJID;

    public IMMsgDataHelper(Context context) {
        super(context);
    }

    @Override
    public Uri getContentUri() {
        return IMCacheProvider.URI_PUSH_MSG_CONTENT;
    }

    /**
     * Builds a row from a Smack Message. For the incoming codes the receiver is the local user,
     * for the outgoing codes the sender is; e.g. an incoming message from 'b@host' to 'a@host'
     * stores user_jid 'a' and chat_user_jid 'b'. A code outside 0..3 leaves both columns unset,
     * and a null fromSelf throws on unboxing in the switch.
     */
    private ContentValues getContentValues(Message msg, Integer fromSelf, int msgStatus) {
        ContentValues mContentValues = new ContentValues();
        String content = msg.getBody();
        mContentValues.put(IMDBInfo.MSG_CONTENT, content);
        String fromJid = getIdFromJid(msg.getFrom());
        String toJid = getIdFromJid(msg.getTo());

        switch (fromSelf) {
            case IMMsgDataHelper.TYPE_FROM:
            case IMMsgDataHelper.TYPE_FROM_IMG:
                mContentValues.put(IMDBInfo.USER_JID, toJid);
                mContentValues.put(IMDBInfo.CHAT_USER_JID, fromJid);
                break;
            case IMMsgDataHelper.TYPE_TO:
            case IMMsgDataHelper.TYPE_TO_IMG:
                mContentValues.put(IMDBInfo.USER_JID, fromJid);
                mContentValues.put(IMDBInfo.CHAT_USER_JID, toJid);
                break;
        }
        mContentValues.put(IMDBInfo.MSG_FROM, fromJid);
        mContentValues.put(IMDBInfo.MSG_TO, toJid);
        mContentValues.put(IMDBInfo.MSG_TYPE, fromSelf);
        mContentValues.put(IMDBInfo.MSG_STATUS, msgStatus);


        //读取消息时间
        DelayInformation inf = (DelayInformation) msg.getExtension(
                "x", "jabber:x:delay");
        if (inf != null) {
            mContentValues.put(IMDBInfo.TIME, DateUtil.date2Str(inf.getStamp()));
        } else {
            mContentValues.put(IMDBInfo.TIME, DateUtil.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss.SSS zzz"));
        }
        return mContentValues;
    }

    /**
     * Strips everything from the first '@', and returns null for null or empty input, so a missing
     * from or to becomes a null column rather than an exception.
     */
    private String getIdFromJid(String user) {
        if (user == null || user.equals("")) {
            return null;
        }
        if (user.contains("@")) {
            user = user.split("@")[0];
        }
        return user;
    }

    /**
     * Direction codes stored in msg_type; even values are handled as incoming and odd values as
     * outgoing by getContentValues.
     */
    public static final int TYPE_FROM = 0;
    public static final int TYPE_TO = 1;
    public static final int TYPE_FROM_IMG = 2;
    public static final int TYPE_TO_IMG = 3;

    /**
     * Returns immediately; the row is built and inserted on a background thread, so a read right
     * after this call may not see it yet.
     */
    public void insert(final Message msg, final Integer fromSelf, final int msgStatus) {
        AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                                            @Override
                                            protected Object doInBackground(Object[] params) {
                                                insert(getContentValues(msg, fromSelf, msgStatus));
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
     * Deletes the whole conversation between the logged-in user and chatuserJid in both
     * directions, since rows of either direction share the same normalized pair.
     */
    public int deleteUserMsg(String chatuserJid) {
        String userJid = MainApplication.getInstance().getMember().getUserName();
        return delete(IMDBInfo.USER_JID + "=? AND "+IMDBInfo.CHAT_USER_JID+"=? ", new String[]{userJid, chatuserJid});
    }

    /**
     * Sets msg_status to 0 (read) for every message in one conversation; the arguments are matched
     * as given, so they must already be bare names.
     */
    public void readMsg(String userJid, String chatuserJid) {
        ContentValues cv = new ContentValues();
        cv.put(IMDBInfo.MSG_STATUS, 0);
        update(cv, IMDBInfo.USER_JID + "=? AND "+IMDBInfo.CHAT_USER_JID+"=? ",
                new String[]{userJid, chatuserJid});
    }

    /**
     * Unlike readMsg, both ids are stripped of their domain first; rows come oldest first by _id.
     */
    public CursorLoader getCursorLoader(String userJid, String chatuserJid) {
        CursorLoader cursorLoader = new CustomCursorLoader(
                this.getContext(), getContentUri(), null,
                IMDBInfo.USER_JID + " = ? and "+IMDBInfo.CHAT_USER_JID+" =?", new String[]{getIdFromJid(userJid),getIdFromJid(chatuserJid)},
                IMDBInfo._ID + " ASC");
        return cursorLoader;
    }

    /**
     * The clause 1=2 matches nothing, giving a cursor with the table's columns and zero rows.
     */
    public CursorLoader getEmptyCursorLoader() {
        CursorLoader cursorLoader = new CursorLoader(
                this.getContext(), getContentUri(), null,
                " 1=2 ", null, null);
        return cursorLoader;
    }

    /**
     * Unread messages of the user across all conversations; userJid is not stripped here, and '1'
     * is passed as text but compares equal to the INTEGER column through SQLite's type affinity.
     */
    public CursorLoader getUnReadLoader(String userJid) {
        CursorLoader cursorLoader = new CustomCursorLoader(
                this.getContext(), getContentUri(), null,
                IMDBInfo.USER_JID + " = ? and "+ IMDBInfo.MSG_STATUS +" =?", new String[]{userJid, "1"},
                IMDBInfo._ID + " ASC");
        return cursorLoader;
    }

    /**
     * Returns the newest limitCount messages of one conversation in ascending order: the inner
     * query takes the last N by _id descending and the outer query flips them back. With ids 1..10
     * and limit '3', the result is 8, 9, 10. The caller must close the cursor; the lock only
     * covers starting the query, as SQLite cursors fetch rows on first access.
     */
    public Cursor getChatHistoryByLimit(String userjid, String chatUserJid, String limitCount) {
        synchronized (IMCacheProvider.DBLock) {
            IMCacheProvider.MyDBHelper mDBHelper = IMCacheProvider.getCacheDBHelper();
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            Cursor cursor = db
                    .rawQuery(
                            "select * from (select * from im_msg  where user_jid=? and chat_user_jid=? order by _id DESC LIMIT ? ) m   order by m.[_id] ASC",
                            new String[]{userjid, chatUserJid, limitCount});
            return cursor;
        }
    }

    /**
     * One row per conversation of the user, carrying its latest message: the subquery finds each
     * chat_user_jid's max(time) and the join picks the message with that time. time is a TEXT
     * column, so max follows string order, and two messages with exactly that time both appear.
     * Results come newest _id first.
     */
    public Cursor getChatHistory(String userjid) {
        synchronized (IMCacheProvider.DBLock) {

            IMCacheProvider.MyDBHelper mDBHelper = IMCacheProvider.getCacheDBHelper();

            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            //获取与最新联系人的聊天记录
            Cursor cursor = db
                    .rawQuery(
                            "select m.[_id],m.[msg_content],m.[time],m.chat_user_jid,m.[msg_status],m.[msg_type] "
                                    + "from im_msg  m join "
                                    + "(select chat_user_jid,max(time) as mtime from im_msg  where user_jid=? group by chat_user_jid) as tem  "
                                    + "on  tem.mtime=m.time and tem.chat_user_jid=m.chat_user_jid "
                                    + "order by m.[_id] DESC",
                            new String[]{userjid});
            return cursor;
        }
    }


    /**
     * Schema for im_msg; the raw queries in this class spell out the table and column names, so
     * renaming a constant here also means editing those SQL strings.
     */
    public static final class IMDBInfo implements BaseColumns {
        private IMDBInfo() {
        }

        public static final String TABLE_NAME = "im_msg";
        public static final String USER_JID = "user_jid";// 用户登录jid
        public static final String CHAT_USER_JID = "chat_user_jid";// 对方jid
        public static final String MSG_FROM = "msg_from";
        public static final String MSG_TO = "msg_to";
        public static final String MSG_CONTENT = "msg_content";
        public static final String TIME = "time";
        public static final String MSG_TYPE = "msg_type";//msg是属于从对方发送给本地用户还是反过来
        public static final String MSG_STATUS = "msg_status";//读取状态，0为已读，默认为没读


        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(USER_JID, Column.DataType.TEXT)
                .addColumn(CHAT_USER_JID, Column.DataType.TEXT)
                .addColumn(MSG_CONTENT, Column.DataType.TEXT)
                .addColumn(MSG_FROM, Column.DataType.TEXT)
                .addColumn(MSG_TO, Column.DataType.TEXT)
                .addColumn(TIME, Column.DataType.TEXT)
                .addColumn(MSG_TYPE, Column.DataType.INTEGER)
                .addColumn(MSG_STATUS, Column.DataType.INTEGER);
    }
}
