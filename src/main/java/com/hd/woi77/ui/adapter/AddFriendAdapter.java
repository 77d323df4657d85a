/*
 * List adapter for candidate friends, where each row shows a member's avatar, nickname, phone and
 * an add-friend state label, and tapping a row opens ProfileActivity for that member. The
 * constructor and refresh reset a map from position to boolean that drives the "sent" label. They
 * then start getUserAvatar, which fetches each member's XMPP vCard in the background, copies its
 * last name into the member's avatar and redraws the list. getCount and getView read listdata, so
 * the list passed in most recently drives the rows.
 */
package com.hd.woi77.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.common.ViewHolder;
import com.hd.woi77.common.Woi77Dialog;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ProfileActivity;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.image.ImageLoader;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class AddFriendAdapter extends ArrayAdapter<Member> implements
		AdapterView.OnItemClickListener {
	private int resource;
	private ViewHolder viewHolder;
	private ImageLoader mLoader;
	private List<Member> listdata;
	/**
	 * Keyed by row position; getView reads it through unboxing, so every position below
	 * listdata.size() needs an entry. The constructor, refresh and updateListView add each one as
	 * false.
	 */
	public HashMap<Integer, Boolean> ischeck;
	private Context context;
	private Woi77Dialog dialog;

	public AddFriendAdapter(Context context, int resource,
			List<Member> listdata, ListView listview) {
		super(context, resource, listdata);
		this.resource = resource;
		this.context = context;
		this.listdata = listdata;
		this.ischeck = new HashMap<Integer, Boolean>();
		for (int i = 0; i < listdata.size(); i++) {
			ischeck.put(i, false);
		}
		// The adapter registers itself as the list's item click handler, so onItemClick receives
		// taps with no further setup.
		listview.setOnItemClickListener(this);
		mLoader = new ImageLoader(context);
		mLoader.setDefaultBackgroup(R.drawable.default_user);
		mLoader.setFailBackgroup(R.drawable.default_user);
		mLoader.setDisplay(0);
		getUserAvatar(listdata);
	}

	/**
	 * Returns without changes unless the XMPP connection exists, is connected and is
	 * authenticated. Each vCard is looked up as username@serviceName, and its last-name field
	 * becomes the member's avatar value used by ImageLoader.
	 */
	public void getUserAvatar(final List<Member> listdata) {
		AsynctaskUtils.executeAsyncTask(
				new AsyncTask<List<Member>, Object, String>() {

					@Override
					protected String doInBackground(List<Member>... params) {

						XMPPConnection conn = MainApplication.getInstance()
								.getXmppManager().getConnection();
						if (conn != null && conn.isConnected()
								&& conn.isAuthenticated()) {
							for (int i = 0; i < params[0].size(); i++) {
								String username = params[0].get(i)
										.getUserName();
								VCard user = MainApplication.getInstance()
										.getXmppManager()
										.getUserVCard(
												username + "@"
														+ conn.getServiceName());
								params[0].get(i).setAvatar(user.getLastName());
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(String url) {
						super.onPostExecute(url);
						// Runs on the main thread once every lookup is done, so the rows redraw
						// with the new avatars in a single pass.
						notifyDataSetChanged();
					}
				}, listdata);
	}

	public void refresh(List<Member> listdata) {
		this.listdata = listdata;
		this.ischeck = new HashMap<Integer, Boolean>();
		for (int i = 0; i < listdata.size(); i++) {
			ischeck.put(i, false);
		}
		getUserAvatar(listdata);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource,
					null);
			viewHolder = new ViewHolder();
			viewHolder.iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_head);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_phone = (TextView) convertView
					.findViewById(R.id.tv_phone);
			viewHolder.tv_addfriend = (TextView) convertView
					.findViewById(R.id.tv_addfriend);
			// The position is recorded only when the row is inflated, so a recycled row keeps the
			// position it was first created for.
			viewHolder.position = position;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Member userInfoModel = listdata.get(position);

		mLoader.setBackgroup(userInfoModel.getAvatar(), viewHolder.iv_icon);
		viewHolder.tv_name.setText(userInfoModel.getNickName() + "");
		viewHolder.tv_phone.setText(userInfoModel.getPhone() + "");

		// Status "0" takes priority over the map: an already added friend shows 已添加 even if it is
		// also marked as sent.
		if (listdata.get(position).getStatus().equals("0")) {
			viewHolder.tv_addfriend.setText("已添加");
		} else if (ischeck.get(position)) {
			viewHolder.tv_addfriend.setText("已发送");
		} else {
			viewHolder.tv_addfriend.setText("加为好友");
		}
		return convertView;

	}

	@Override
	public int getCount() {
		return listdata.size();
	}

	/**
	 * Unlike refresh, this keeps the existing map and reloads no avatars; entries for indexes
	 * beyond the new size stay in the map.
	 */
	public void updateListView(List<Member> list) {
		this.listdata = list;
		for (int i = 0; i < listdata.size(); i++) {
			ischeck.put(i, false);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra("user", listdata.get(position));
		context.startActivity(intent);
	}

	/**
	 * Builds a presence packet of the given type addressed to the given address and sends it over
	 * the current XMPP connection.
	 */
	protected void sendSubscribe(Presence.Type type, String to) {
		Log.d("NoticeListAdapter", "回复一个presence信息给用户 type："
				+ type.toString());
		Presence presence = new Presence(type);
		presence.setTo(to);
		MainApplication.getInstance().getXmppManager().getConnection()
				.sendPacket(presence);
	}
}
