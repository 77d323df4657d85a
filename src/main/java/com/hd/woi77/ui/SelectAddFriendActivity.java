/*
 * Searches chat users by text and marks which results are already local contacts. search() checks
 * the network and clears the list. A background task then asks the application's XMPP manager for
 * matches and looks up each one in IMContactDataHelper, setting its status and isFriend. On the
 * main thread the results are appended to the shared list and AddFriendAdapter is refreshed. The
 * title bar's right button opens the nearby-users screen.
 */
package com.hd.woi77.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.adapter.AddFriendAdapter;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.NetCheck;

import java.util.ArrayList;
import java.util.List;

public class SelectAddFriendActivity extends BaseTitleActivity {
	private ListView mListview;
	private EditText et_select;
	private Button bt_select;
	private AddFriendAdapter friendAdapter;
	/**
	 * The same list instance is handed to the adapter and later passed back to refresh, so it
	 * holds exactly what is shown.
	 */
	private List<Member> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_select);
		init();
	}

	public void init() {
		setTitle("添加联系人");
		list = new ArrayList<Member>();
		mListview = (ListView) findViewById(R.id.lv_friend_select);
		et_select = (EditText) findViewById(R.id.et_select);
		bt_select = (Button) findViewById(R.id.bt_select);
		bt_select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		friendAdapter = new AddFriendAdapter(SelectAddFriendActivity.this,
				R.layout.item_addfriend, list, mListview);
		mListview.setAdapter(friendAdapter);
		getRightImageButton(R.drawable.icon_nearby).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(SelectAddFriendActivity.this,
								NearbyUserActivity.class));
					}
				});
	}

	/**
	 * synchronized covers only starting the task; the lookup itself runs later on another thread.
	 */
	private synchronized void search() {
		if (!NetCheck.isNetworkAvailable(this)) {
			Toast.makeText(SelectAddFriendActivity.this, "请先连接您的网络",
					Toast.LENGTH_SHORT).show();
		} else {
			showProgess();
			// Old results are cleared and the view notified at once, so nothing stale shows while
			// the search runs.
			list.clear();
			friendAdapter.notifyDataSetChanged();
			AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, List<Member>>() {
				@Override
				protected List<Member> doInBackground(Object... params) {

					List<Member> newlist = MainApplication.getInstance().getXmppManager().searchUsers(
							et_select.getText().toString().trim());
					for (Member m : newlist) {
						Member temp = new IMContactDataHelper(
								SelectAddFriendActivity.this.getBaseContext())
								.getMember(m.getUserName());
						// A user not found among local contacts gets status "1" and isFriend 1;
						// one already stored gets "0" and 0. A new helper is created for each
						// member.
						if (temp == null) {
							m.setStatus("1");
							m.setIsFriend(1);
						} else {
							m.setStatus("0");
							m.setIsFriend(0);
						}
					}
					return newlist;
				}

				@Override
				protected void onPostExecute(List<Member> newlist) {
					super.onPostExecute(null);
					// Results are appended to the cleared shared list, then the adapter is
					// refreshed with it before the progress dialog closes.
					list.addAll(newlist);
					friendAdapter.refresh(list);
					dismissProgessDialog();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
