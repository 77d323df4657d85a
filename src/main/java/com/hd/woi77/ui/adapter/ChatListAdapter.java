/*
 * Cursor-backed list of chat conversations, one row per peer showing name, avatar, last message,
 * time and an unread marker. newView inflates item_chat_list, and bindView fills it through a
 * Holder cached in the view's tag. Peer names and avatars are resolved on each bind by a
 * background task that reads IMContactDataHelper, except for "admin", which gets a built-in system
 * entry.
 */
package com.hd.woi77.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.woi77.R;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.im.IMMsgDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.DateUtil;
import com.hd.woi77.utils.image.ImageLoader;

/**
 * 聊天消息列表适配器
 * 
 */
public class ChatListAdapter extends CursorAdapter {

	private LayoutInflater mLayoutInflater;

	private ImageLoader mImageLoader;

	/**
	 * Starts with no cursor and without auto-requery, so rows appear only once a cursor is set
	 * through changeCursor or swapCursor.
	 */
	public ChatListAdapter(Context context) {
		super(context, null, false);
		mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		mImageLoader.setFailBackgroup(R.drawable.default_user);
		mImageLoader.setDefaultBackgroup(R.drawable.default_user);
		mImageLoader.setDisplay(0);

	}

	/**
	 * item对象
	 * 
	 * @param position
	 * @return
	 */
	@Override
	public String getItem(int position) {
		// Moves the adapter's shared cursor to the given position and returns that row's
		// chat_user_jid rather than the cursor itself; the cursor is left at that position.
		mCursor.moveToPosition(position);
		String friendUserId = mCursor
				.getString(mCursor.getColumnIndex("chat_user_jid"));
		return friendUserId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final Holder holder = getHolder(view);
		String msg = cursor.getString(cursor.getColumnIndex("msg_content"));
		final String username = cursor.getString(cursor
				.getColumnIndex("chat_user_jid"));
		int status = cursor.getInt(cursor.getColumnIndex("msg_status"));
		int type = cursor.getInt(cursor.getColumnIndex("msg_type"));
		String time = cursor.getString(cursor.getColumnIndex("time"));
		// 行被复用后, 先前的查询结果不再写进来
		holder.tvNickName.setTag(username);
		AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Member>() {

			@Override
			protected Member doInBackground(Object... params) {
				Member member = null;
				// admin is never looked up in the contact store; it gets a synthetic member whose
				// remarks display as the system-message name.
				if (username.equals("admin")) {
					member = new Member();
					member.setUserName(username);
					member.setRemarks("系统消息");
				} else {
					IMContactDataHelper contactdb = new IMContactDataHelper(
							mContext);
					member = contactdb.getMember(username);
				}
				return member;
			}

			@Override
			protected void onPostExecute(Member user) {
				super.onPostExecute(null);
				if (!username.equals(holder.tvNickName.getTag())) {
					return;
				}
				// With no contact record, the row shows the raw jid and the default avatar.
				if (user == null) {
					holder.tvNickName.setText(username);
					holder.ivAvatar.setImageResource(R.drawable.default_user);
				} else {
					// Remarks take priority; a null or empty remark falls back to the nickname.
					if (user.getRemarks() != null
							&& !user.getRemarks().equals("")) {
						holder.tvNickName.setText(user.getRemarks());
					} else {
						holder.tvNickName.setText(user.getNickName());
					}
					// admin shows the launcher icon instead of a loaded image.
					if (user.getUserName().equals("admin")) {
						holder.ivAvatar.setImageResource(R.drawable.ic_launcher);
					} else {
						mImageLoader.setBackgroup(user.getAvatar(),
								holder.ivAvatar);
					}

				}
			}
		});
		holder.tvTime.setText(DateUtil.converTime(time));
		// Image messages, whether sent or received, show the [图片] placeholder instead of their
		// content.
		if (type == IMMsgDataHelper.TYPE_FROM_IMG || type == IMMsgDataHelper.TYPE_TO_IMG) {
			holder.tvMessage.setText("[图片]");
		} else {
			holder.tvMessage.setText(msg + "");
		}

		// Status 1 marks the conversation unread. Every other value hides the pointer, which must
		// be reset explicitly because row views are reused.
		if (status == 1) { // 未读
			holder.tvPointer.setVisibility(View.VISIBLE);
		} else {
			holder.tvPointer.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.item_chat_list, null);
		return view;
	}

	/**
	 * Builds the Holder on a view's first bind and reuses it afterwards, so the findViewById
	 * lookups run only once per inflated view.
	 */
	private Holder getHolder(View v) {
		Holder holder = (Holder) v.getTag();
		if (holder == null) {
			holder = new Holder(v);
			v.setTag(holder);
		}
		return holder;
	}

	private class Holder {
		public ImageView ivAvatar;
		public TextView tvPointer;
		public TextView tvNickName;
		public TextView tvMessage;
		public TextView tvTime;

		public Holder(View view) {
			ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
			tvPointer = (TextView) view.findViewById(R.id.tvPointer);
			tvNickName = (TextView) view.findViewById(R.id.tvNickName);
			tvMessage = (TextView) view.findViewById(R.id.tvMessage);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
		}
	}
}
