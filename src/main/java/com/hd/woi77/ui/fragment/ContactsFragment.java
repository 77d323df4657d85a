/*
 * Shows the signed-in user's friends, filled from a cursor loader built by the contact data helper
 * and narrowed by the search box text. Each load replaces the full list, refreshes the adapter and
 * reapplies the current text, so new data keeps the user's search. Each keystroke filters that
 * same full list again. Tapping a row starts the chat screen with the member under the key "user".
 */
package com.hd.woi77.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.common.EditTextSelect;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ChatActivity;
import com.hd.woi77.ui.adapter.FriendAdapter;
import com.hd.woi77.utils.startIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表: 按拼音排序, 输入框筛选, 点击进入聊天
 */
public class ContactsFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private EditText etSelect;
	private FriendAdapter mAdapter;
	private IMContactDataHelper mContactDataHelper;
	/** 当前用户的全部好友 */
	private List<Member> mList = new ArrayList<Member>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentview = inflater.inflate(R.layout.main_contacts_list,
				container, false);
		mListView = (ListView) contentview.findViewById(R.id.lv_friend);
		etSelect = (EditText) contentview.findViewById(R.id.et_select);

		mAdapter = new FriendAdapter(getActivity(), R.layout.item_address_list,
				mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		etSelect.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				EditTextSelect.filterData(s.toString(), mList, mAdapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mContactDataHelper = new IMContactDataHelper(getActivity());
		// Loader id 0 lives on the activity's loader manager, not the fragment's. Its callbacks
		// use the adapter and search box created above.
		getActivity().getSupportLoaderManager().initLoader(0, null, callback);
		return contentview;
	}

	LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Member m = MainApplication.getInstance().getMember();
			CursorLoader loader = null;
			// Without a signed-in member no loader is created here.
			if (m != null) {
				loader = mContactDataHelper.getCursorLoader(m.getUserName());
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mList.clear();
			if (cursor != null) {
				// Rewinds before the loop so every row is read, even if an earlier delivery of the
				// same cursor already advanced it.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					mList.add(Member.fromCursor(cursor));
				}
			}
			mAdapter.updateListView(mList);
			EditTextSelect.filterData(etSelect.getText().toString(), mList,
					mAdapter);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		// The adapter may hold a filtered subset, so the position is looked up there rather than
		// in the full list.
		bundle.putSerializable("user", mAdapter.getItem(position));
		new startIntent(getActivity(), ChatActivity.class, bundle);
	}
}
