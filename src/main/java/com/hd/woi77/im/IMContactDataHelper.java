/*
 * Caches the logged-in user's contact list in the im_contact table, tagging every inserted row
 * with its owner in the m_owns column so several accounts can share one database. insert replaces
 * the whole list: it first deletes the owner's rows, then bulk-inserts one row per Member. Other
 * writes go through the base class's content-URI operations, except deleteAll, which opens the
 * database directly under IMCacheProvider.DBLock. Reads come back as a Cursor, as a single Member,
 * or as CursorLoaders for lists.
 */
package com.hd.woi77.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.hd.woi77.MainApplication;
import com.hd.woi77.common.ChinaeseUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.StringUtil;
import com.hd.woi77.utils.database.BaseDataHelper;
import com.hd.woi77.utils.database.Column;
import com.hd.woi77.utils.database.SQLiteTable;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class IMContactDataHelper extends BaseDataHelper {
    @Override
    protected Uri getContentUri() {
        return IMCacheProvider.URI_CONTACT;
    }

    public IMContactDataHelper(Context context) {
        super(context);
    }

    /**
     * Maps one Member to a row and tags it with the owner user; the password, latitude, longitude,
     * address and group columns are not set here, so they stay null.
     */
    private ContentValues getContentValues(Member buddy, String user) {
        ContentValues mContentValues = new ContentValues();

        Long id = buddy.getId();
        String username = buddy.getUserName();
        String nickname = buddy.getNickName();
        String remarks = buddy.getRemarks();
        int sex = buddy.getSex();
        String email = buddy.getEmail();
        String phone = buddy.getPhone();
        String avatar = buddy.getAvatar();
        String info = buddy.getInfo();


        mContentValues.put(IMContactDBInfo.MEMBER_OWNS, user);
        mContentValues.put(IMContactDBInfo.MEMBER_ID, id);
        mContentValues.put(IMContactDBInfo.MEMBER_USRNAME, username);
        mContentValues.put(IMContactDBInfo.MEMBER_NICKNAME, nickname);
        mContentValues.put(IMContactDBInfo.MEMBER_REMARKS, remarks);
        mContentValues.put(IMContactDBInfo.MEMBER_SEX, sex);
        mContentValues.put(IMContactDBInfo.MEMBER_EMAIL, email);
        mContentValues.put(IMContactDBInfo.MEMBER_PHONE, phone);
        mContentValues.put(IMContactDBInfo.MEMBER_AVATAR, avatar);
        mContentValues.put(IMContactDBInfo.MEMBER_INFO, info);
        mContentValues.put(IMContactDBInfo.MEMBER_PINYIN, buddy.getPinyin());
        mContentValues.put(IMContactDBInfo.MEMBER_AVAILABLE, buddy.isAvailable());
        return mContentValues;
    }

    /**
     * Keeps the part before the first '@', e.g. 'user1@host/res' gives 'user1'; a string without
     * '@' comes back unchanged, and a null jid throws NullPointerException.
     */
    private String getIdFromJid(String jid) {
        return jid.contains("@") ? jid.split("@")[0] : jid;
    }

    /**
     * Replaces the current user's cached contacts. The delete and the bulk insert are separate
     * calls, so a reader between them can see an empty list. An empty buddies list leaves the user
     * with no cached rows.
     */
    public void insert(List<Member> buddies) {
        String user = MainApplication.getInstance().getMember().getUserName();
        deleteAll(user);

        ArrayList<ContentValues> mList = new ArrayList<ContentValues>();
        ContentValues values = null;
        for (int i = 0; i < buddies.size(); i++) {
            Member buddy = buddies.get(i);
            values = getContentValues(buddy, user);
            mList.add(values);
        }

        // toArray fills the presized array with one entry per buddy, in list order.
        ContentValues[] vlist = new ContentValues[mList.size()];
        bulkInsert(mList.toArray(vlist));

        LogUtil.e("插入所有好友");
    }

    /**
     * Updates the remark and recomputes the pinyin column from it, so anything sorted by pinyin
     * follows the new remark. The row is matched by owner and by comparing jid as given, with no
     * stripping, against the stored m_username.
     */
    public int setRemarks(String username, String jid, String remarks) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(IMContactDBInfo.MEMBER_REMARKS, remarks);
        contentValues.put(IMContactDBInfo.MEMBER_PINYIN, ChinaeseUtil.getInstance().get(remarks));
        return update(contentValues, IMContactDBInfo.MEMBER_OWNS + " =? AND " + IMContactDBInfo.MEMBER_USRNAME + " =? ", new String[]{username, jid});
    }

    /**
     * Any presence type other than available, e.g. unavailable, stores 0. The jid is reduced to a
     * user name via StringUtil, and the update has no owner condition, so the matching contact row
     * of every cached owner changes.
     */
    public int setUserAvailable(String username, Presence.Type type) {
        int b = 0;
        if (type.equals(Presence.Type.available)) {
            b = 1;
        }
        ContentValues values = new ContentValues();
        values.put(IMContactDBInfo.MEMBER_AVAILABLE, b);
        return update(values, IMContactDBInfo.MEMBER_USRNAME + " =? ", new String[]{StringUtil.getUserNameByJid(username)});
    }

    /**
     * Deletes straight on the database rather than through the content URI, holding DBLock, and
     * returns the number of rows removed. Because the provider is bypassed, no change notification
     * is sent for URI_CONTACT by this call.
     */
    public int deleteAll(String user) {
        synchronized (IMCacheProvider.DBLock) {
            int num;
            LogUtil.e("删除所有好友");
            IMCacheProvider.MyDBHelper mDBHelper = IMCacheProvider.getCacheDBHelper();
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            num = db.delete(IMContactDBInfo.TABLE_NAME,
                    IMContactDBInfo.MEMBER_OWNS + "=?", new String[]{user});

            return num;
        }
    }

    /**
     * Removes one contact of the current user; userjid must equal the stored m_username exactly.
     */
    public int deleteUser(String userjid) {
        String user = MainApplication.getInstance().getMember().getUserName();
        return delete(IMContactDBInfo.MEMBER_OWNS + " =? AND " + IMContactDBInfo.MEMBER_USRNAME + " =? ", new String[]{user, userjid});
    }

    /**
     * Filters by the logged-in user as owner and by userjid as m_username; userjid is not stripped
     * of its domain here. The caller must close the cursor.
     */
    public Cursor queryByUserName(String userjid) {
        Member member = MainApplication.getInstance().getMember();
        Uri uri = getContentUri();

        Cursor cursor = query(uri, null, IMContactDBInfo.MEMBER_OWNS + " =? AND " + IMContactDBInfo.MEMBER_USRNAME + " =? ", new String[]{member.getUserName(), userjid}, null);
        return cursor;
    }

    /**
     * Returns the first matching row as a Member, or null when nothing matches; the cursor is
     * closed here in both cases.
     */
    public Member getMember(String userjid) {
        Member res = null;
        Cursor cursor = queryByUserName(userjid);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            res = Member.fromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Unlike the other lookups, the owner comes from the argument after stripping the domain, e.g.
     * 'user1@host' selects rows owned by 'user1'. Rows come in insertion order by _id.
     */
    public CursorLoader getCursorLoader(String user) {
        CursorLoader cursorLoader = new CursorLoader(
                this.getContext(), getContentUri(), null,
                IMContactDBInfo.MEMBER_OWNS + " =?", new String[]{getIdFromJid(user)},
                IMContactDBInfo._ID + " ASC");
        return cursorLoader;
    }

    /**
     * Loader for the single contact row of the logged-in user whose m_username equals userjid, as
     * passed.
     */
    public CursorLoader getUserAvailableLoader(String userjid) {
        Member member = MainApplication.getInstance().getMember();

        CursorLoader cursorLoader = new CursorLoader(
                this.getContext(), getContentUri(), null,
                IMContactDBInfo.MEMBER_OWNS + " =? AND " + IMContactDBInfo.MEMBER_USRNAME + " =?", new String[]{member.getUserName(), userjid},
                IMContactDBInfo._ID + " ASC");
        return cursorLoader;
    }

    /**
     * The where clause 1=2 is false for every row, so this loader yields a cursor with the table's
     * columns and no rows.
     */
    public CursorLoader getEmptyCursorLoader() {
        CursorLoader cursorLoader = new CursorLoader(
                this.getContext(), getContentUri(), null,
                " 1=2 ", null, null);
        return cursorLoader;
    }

    /**
     * Column names and schema for im_contact; the private constructor keeps it a holder of
     * constants, and BaseColumns supplies the _id column name used for ordering.
     */
    public static final class IMContactDBInfo implements BaseColumns {
        private IMContactDBInfo() {
        }

        public static final String TABLE_NAME = "im_contact";
        public static final String MEMBER_OWNS = "m_owns";// 拥有者
        public static final String MEMBER_ID = "m_id";// 用户id
        /**
         * m_password, m_longitude, m_latitude, m_address and m_group exist in the schema, but no
         * method in this class writes them.
         */
        public static final String MEMBER_PWD = "m_password";// 用户密码
        public static final String MEMBER_USRNAME = "m_username";// 用户名
        public static final String MEMBER_NICKNAME = "m_nickname";// 名称
        public static final String MEMBER_REMARKS = "m_remarks";// 备注
        public static final String MEMBER_AVATAR = "m_avatar";// 头像
        public static final String MEMBER_SEX = "m_sex";// 性别
        public static final String MEMBER_EMAIL = "m_email";// 电子邮箱
        public static final String MEMBER_LONGITUDE = "m_longitude";// 经度
        public static final String MEMBER_LATITUDE = "m_latitude";// 纬度
        public static final String MEMBER_PHONE = "m_phone";// 电话
        public static final String MEMBER_ADDDRESS = "m_address";// 地址
        public static final String MEMBER_INFO = "m_info";// 描述
        public static final String MEMBER_GROUP = "m_group";// 所处组
        public static final String MEMBER_PINYIN = "m_pinyin";// 拼音
        public static final String MEMBER_AVAILABLE = "m_status";// 在线？


        /**
         * Schema passed to create by IMCacheProvider.MyDBHelper.onCreate. A column added here
         * reaches only newly created databases, since onCreate runs just once per file.
         */
        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(MEMBER_OWNS, Column.DataType.TEXT)
                .addColumn(MEMBER_ID, Column.DataType.TEXT)
                .addColumn(MEMBER_PWD, Column.DataType.TEXT)
                .addColumn(MEMBER_USRNAME, Column.DataType.TEXT)
                .addColumn(MEMBER_NICKNAME, Column.DataType.TEXT)
                .addColumn(MEMBER_REMARKS, Column.DataType.TEXT)
                .addColumn(MEMBER_AVATAR, Column.DataType.TEXT)
                .addColumn(MEMBER_SEX, Column.DataType.INTEGER)
                .addColumn(MEMBER_EMAIL, Column.DataType.TEXT)
                .addColumn(MEMBER_PHONE, Column.DataType.TEXT)
                .addColumn(MEMBER_INFO, Column.DataType.TEXT)
                .addColumn(MEMBER_PINYIN, Column.DataType.TEXT)
                .addColumn(MEMBER_LATITUDE, Column.DataType.TEXT)
                .addColumn(MEMBER_LONGITUDE, Column.DataType.TEXT)
                .addColumn(MEMBER_ADDDRESS, Column.DataType.TEXT)
                .addColumn(MEMBER_AVAILABLE, Column.DataType.INTEGER)
                .addColumn(MEMBER_GROUP, Column.DataType.TEXT);
    }


}
