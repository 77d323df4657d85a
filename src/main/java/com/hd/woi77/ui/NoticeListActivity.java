/*
 * Shows the signed-in member's friend requests from a cursor that a loader supplies to
 * NoticeListAdapter. Loader 0 builds its CursorLoader through IMNoticeDataHelper for the member's
 * user name, and each finished load replaces the adapter's cursor. Each time the screen pauses,
 * the XMPP manager's contacts are cached on a background task.
 */
package com.hd.woi77.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.im.IMNoticeDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.adapter.NoticeListAdapter;
import com.hd.woi77.utils.AsynctaskUtils;

public class NoticeListActivity extends BaseTitleActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView mListView;
	private NoticeListAdapter mAdapter;
	private IMNoticeDataHelper mDataHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_layout);
		setTitle("好友请求");
		findView();
		init();
	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.listview);
	}

	private void init() {
		mAdapter = new NoticeListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mDataHelper = new IMNoticeDataHelper(this);
		// initLoader reuses an existing loader with id 0 instead of creating a new one, for
		// example after a configuration change.
		this.getSupportLoaderManager().initLoader(0,null,callback);
	}
	LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id,Bundle args){
			CursorLoader cursorLoader = null;
			Member member = MainApplication.getInstance().getMember();
			// With no member signed in, no loader is built and null is returned.
			if (member != null){
				cursorLoader = mDataHelper.getCursorLoader(member.getUserName());
			}
			return cursorLoader;
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cs) {
			mAdapter.changeCursor(cs);
		}
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// On reset the adapter drops its cursor, so it keeps none that the loader is about to
			// release.
			mAdapter.changeCursor(null);
		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	@Override
	protected void onPause(){
		super.onPause();
		// cacheContacts runs in doInBackground, off the main thread, so pausing is not held up by
		// it.
		AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				MainApplication.getInstance().getXmppManager().cacheContacts();
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(null);
			}
		});
	}
	@Override
	protected void onDestroy(){
		// The cursor is detached before the activity goes away; the loader owns and closes it.
		if (mAdapter != null){
			mAdapter.swapCursor(null);
		}
		super.onDestroy();
	}
	@Override
	protected void onResume(){
		super.onResume();
	}
}
