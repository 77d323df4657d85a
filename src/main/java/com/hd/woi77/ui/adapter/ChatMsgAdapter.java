/*
 * Binds rows of a chat-message cursor to list items. Each row's msg_type column (0 to 3) picks the
 * left or right layout, whether the text or the image view is shown, and whether the name and
 * avatar come from the chat partner or from the logged-in member. The cursor is null at
 * construction, so the list stays empty until a cursor is supplied through the CursorAdapter API.
 * newView inflates a layout, and bindView fills a Holder cached in the view's tag and shows the
 * timestamp only after a large enough gap from the previous row. getItemViewType and getItem move
 * the shared mCursor as a side effect.
 */
package com.hd.woi77.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.DateUtil;
import com.hd.woi77.utils.image.ImageLoader;
import com.rockerhieu.emojicon.EmojiconTextView;

import m.framework.utils.Utils;

public class ChatMsgAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private String tempTime;
    /**
     * The other party in the chat; incoming rows show its nickname and avatar.
     */
    private Member member;

    /**
     * Read once at construction from the application; outgoing rows show this member's nickname
     * and avatar.
     */
    private Member loginMember;

    /**
     * Avatars fall back to default_user, while message images use the separate loader below, which
     * falls back to default_img.
     */
    private ImageLoader mAvatarImageLoader;
    private ImageLoader mImageLoader;

    /**
     * The values stored in the msg_type column: COM rows are incoming and use the left layout, TO
     * rows are outgoing and use the right one, MSG rows are text and IMG rows are images.
     */
    public interface IMsgViewType {
        public static final int IMVT_COM_MSG = 0;
        public static final int IMVT_TO_MSG = 1;
        public static final int IMVT_COM_IMG = 2;
        public static final int IMVT_TO_IMG = 3;
    }

    public ChatMsgAdapter(Context context, Member member) {
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
        this.member = member;
        this.loginMember = MainApplication.getInstance().getMember();

        mAvatarImageLoader = new ImageLoader(context);
        mAvatarImageLoader.setFailBackgroup(R.drawable.default_user);
        mAvatarImageLoader.setDefaultBackgroup(R.drawable.default_user);
        mAvatarImageLoader.setDisplay(0);

        mImageLoader = new ImageLoader(context);
        mImageLoader.setFailBackgroup(R.drawable.default_img);
        mImageLoader.setDefaultBackgroup(R.drawable.default_img);
        mImageLoader.setDisplay(0);
    }

    @Override
    public int getItemViewType(int position) {
        // Moves mCursor to the requested row as a side effect, so any caller that reads mCursor
        // afterwards reads this row.
        mCursor.moveToPosition(position);
        int tag = mCursor.getInt(mCursor.getColumnIndex("msg_type"));
        return tag;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four IMsgViewType values; ListView requires every msg_type to fall in 0 to 3
        // for view recycling.
        return 4;
    }

    /**
     * Image rows get a "photo:" prefix so callers can tell them from text; content "a.jpg" becomes
     * "photo:a.jpg". A msg_type outside 0 to 3 returns null.
     */
    @Override
    public String getItem(int position) {
        mCursor.moveToPosition(position);
        String ret = null;
        int type = getItemViewType(position);
        switch (type) {
        case IMsgViewType.IMVT_COM_MSG:
            ret = mCursor.getString(mCursor.getColumnIndex("msg_content"));
            break;
        case IMsgViewType.IMVT_TO_MSG:
            ret = mCursor.getString(mCursor.getColumnIndex("msg_content"));
            break;
        case IMsgViewType.IMVT_COM_IMG:
            ret = "photo:" + mCursor.getString(mCursor.getColumnIndex("msg_content"));
            break;
        case IMsgViewType.IMVT_TO_IMG:
            ret = "photo:" + mCursor.getString(mCursor.getColumnIndex("msg_content"));
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Only two layouts exist. Image rows reuse the text layouts, and bindView switches between
     * tvContent and ivContent.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        int tag = getItemViewType(cursor.getPosition());
        switch (tag) {
        case IMsgViewType.IMVT_COM_MSG:
            // incoming message
            view = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
            break;
        case IMsgViewType.IMVT_TO_MSG:
            // outgoing message
            view = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
            break;
        case IMsgViewType.IMVT_COM_IMG:
            view = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
            break;
        case IMsgViewType.IMVT_TO_IMG:
            view = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
            break;
        // An unknown msg_type gets the incoming layout.
        default:
            view = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
        }
        return view;
    }

    public void bindView(View convertView, Context context, Cursor cursor) {
        Holder holder = getHolder(convertView);
        // CursorAdapter hands bindView its own mCursor, already positioned on the row, so mCursor
        // and cursor are the same object here.
        String msg = mCursor.getString(mCursor.getColumnIndex("msg_content"));
        String time = mCursor.getString(mCursor.getColumnIndex("time"));
        int type = getItemViewType(cursor.getPosition());
        switch (type) {
        case IMsgViewType.IMVT_COM_MSG:
            holder.ivContent.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvName.setText(member.getNickName());

            // A partner whose user name is "admin" shows the app launcher icon instead of a
            // downloaded avatar.
            if (member.getUserName().equals("admin")) {
                holder.ivHead.setImageResource(R.drawable.ic_launcher);
            } else {
                mAvatarImageLoader.setBackgroup(member.getAvatar(), holder.ivHead);
            }

            holder.tvContent.setText(msg);
            break;
        case IMsgViewType.IMVT_TO_MSG:
            holder.ivContent.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.VISIBLE);
            mAvatarImageLoader.setBackgroup(loginMember.getAvatar(), holder.ivHead);
            holder.tvName.setText(loginMember.getNickName());
            holder.tvContent.setText(msg);

            break;
        case IMsgViewType.IMVT_COM_IMG:
            holder.ivContent.setVisibility(View.VISIBLE);
            holder.tvContent.setVisibility(View.GONE);
            holder.tvName.setText(member.getNickName());

            if (member.getUserName().equals("admin")) {
                holder.ivHead.setImageResource(R.drawable.ic_launcher);
            } else {
                mAvatarImageLoader.setBackgroup(member.getAvatar(), holder.ivHead);
            }
            // For image rows, msg_content holds the image location passed to the loader.
            mImageLoader.setBackgroup(msg, holder.ivContent);
            break;
        case IMsgViewType.IMVT_TO_IMG:
            holder.ivContent.setVisibility(View.VISIBLE);
            holder.tvContent.setVisibility(View.GONE);
            holder.tvName.setText(loginMember.getNickName());
            mAvatarImageLoader.setBackgroup(loginMember.getAvatar(), holder.ivHead);

            mImageLoader.setBackgroup(msg, holder.ivContent);
            break;
        }
        // show the time only for the first message or when at least 2 units passed since the previous one
        // mCursor is the cursor being bound: whether it is the first row is read before moving it
        boolean first = cursor.isFirst();
        // Row 0 moves to itself, so preMsgTime equals time. Row n moves to n-1. If the move fails,
        // the time view keeps its visibility from the recycled view. Afterwards mCursor stays on
        // the row that was moved to.
        if (mCursor.moveToPosition(first ? cursor.getPosition() : cursor.getPosition() - 1)) {
            String preMsgTime = mCursor.getString(mCursor.getColumnIndex("time"));
            // With the threshold of 2, a gap of 1 hides the time and a gap of 3 shows it.
            if (first || (DateUtil.getBetweenTime(preMsgTime, time) >= 2)) {
                holder.time.setVisibility(View.VISIBLE);
            } else {
                holder.time.setVisibility(View.GONE);
            }
        }

        // The text is set even when the view is hidden.
        holder.time.setText(DateUtil.converTime(time));
    }

    /**
     * Builds the Holder on the first bind of a freshly inflated view and reuses it from the tag on
     * later binds.
     */
    private Holder getHolder(View convertView) {
        Holder holder = (Holder) convertView.getTag();
        if (holder == null) {
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    /**
     * Looks up the child views once per inflated view. Both layouts must use an EmojiconTextView
     * for tv_chatcontent, or the cast in the constructor fails.
     */
    private class Holder {
        public ImageView ivHead;
        public TextView tvContent;
        public TextView time;
        public ImageView ivContent;
        public TextView tvName;
        public RelativeLayout flContent;

        public Holder(View view) {
            tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            ((EmojiconTextView) tvContent).setEmojiconSize(Utils.dipToPx(mContext, 25));
            ivHead = (ImageView) view.findViewById(R.id.iv_icon);
            ivContent = (ImageView) view.findViewById(R.id.iv_chatcontent);
            flContent = (RelativeLayout) view.findViewById(R.id.flContent);
            time = (TextView) view.findViewById(R.id.tvTime);
            tvName = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
