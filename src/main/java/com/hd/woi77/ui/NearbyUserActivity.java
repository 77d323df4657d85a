/*
 * Lists nearby users one page at a time, with pull-to-refresh and more rows loaded when scrolling
 * stops at the last row. getData starts a CustomerQueryLocationAsyncTask for each page, and
 * onDataLoad appends its rows to lstNearbyUser, which the adapter shows. page holds the last page
 * asked for: the scroll listener advances it, a refresh resets it to zero, and a result with no
 * rows and no error steps it back. Tapping a row opens ProfileActivity for that user.
 */
package com.hd.woi77.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.CustomerQueryLocationAsyncTask;
import com.hd.woi77.api.asynctask.MyAsynTask;
import com.hd.woi77.model.NearbyUser;
import com.hd.woi77.ui.adapter.NearbyUserListAdapter;

import java.util.ArrayList;

import m.framework.utils.Utils;

public class NearbyUserActivity extends BaseTitleActivity implements
		MyAsynTask.OnAsynTaskDataListener<ArrayList<NearbyUser>> {
	private ListView mListView;
	private CustomerQueryLocationAsyncTask mLocationAsyncTask;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Zero-based page index; the first request, made in init, asks for page 0.
	 */
	private int page = 0;
	private LinearLayout layoutBottom;
	private NearbyUserListAdapter mAdapter;
	/**
	 * Shared with the adapter. Rows are only appended, or cleared on refresh.
	 */
	private ArrayList<NearbyUser> lstNearbyUser;
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Every time scrolling stops at the bottom, the footer is shown and the next page is
			// requested.
			if (scrollState == SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				if (layoutBottom.getVisibility() == View.GONE){
					layoutBottom.setVisibility(View.VISIBLE);
				}
				// Pre-increment: from page 0, the first stop at the bottom asks for page 1.
				getData(++page);
			} else {
				// Any other scroll state hides the footer, including the start of a scroll.
				if (layoutBottom.getVisibility() == View.VISIBLE){
					layoutBottom.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent(NearbyUserActivity.this,ProfileActivity.class);
			// position maps straight into lstNearbyUser because the footer comes after all rows
			// and is not selectable.
			intent.putExtra("user", lstNearbyUser.get(position).getUser());
			startActivity(intent);
		}
	};
	
	SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener(){
		
		@Override
		public void onRefresh() {
			// Cleared before reloading so the first page is not appended to the old rows; the adapter
			// holds the same list.
			lstNearbyUser.clear();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			page = 0;
			getData(page);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swipe_refresh_listview);
		findView();
		init();
	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.lvNearby);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
	}

	private void init() {
		this.setTitle("附近的人");
		lstNearbyUser = new ArrayList<NearbyUser>();
		layoutBottom = new LinearLayout(this);
		layoutBottom.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPx(this, 32)));
		layoutBottom.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmall);
		TextView tvProgressTips = new TextView(this);
		tvProgressTips.setText("加载中...");
		tvProgressTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvProgressTips.setTextColor(getResources().getColor(
				R.color.font_gray));
		layoutBottom.addView(progress);
		layoutBottom.addView(tvProgressTips);
		layoutBottom.setVisibility(View.GONE);
		// Added as not selectable, so taps on the footer never reach mItemClickListener.
		mListView.addFooterView(layoutBottom, null, false);
		mListView.setOnScrollListener(mScrollListener);
		mListView.setOnItemClickListener(mItemClickListener);
		swipeLayout.setColorScheme(R.color.holo_gray_bright,
				R.color.holo_gray_light, R.color.holo_gray_bright,
				R.color.base_background);
		swipeLayout.setOnRefreshListener(mRefreshListener);
		// Shows the spinner for the first load; onDataLoad turns it off.
		swipeLayout.setRefreshing(true);
		getData(page);
	}
	private void getData(int page){
		// A page still loading is dropped, so its late result is not appended to the new one.
		if (mLocationAsyncTask != null) {
			mLocationAsyncTask.cancel(false);
		}
		mLocationAsyncTask = new CustomerQueryLocationAsyncTask(this,page);
		mLocationAsyncTask.setListener(this);
		mLocationAsyncTask.executeNodialog(this);
	}
	@Override
	public void onDataLoad(String err, ArrayList<NearbyUser> data) {
		// The refresh spinner stops for every result, error or not.
		if (swipeLayout != null && swipeLayout.isRefreshing()){
			swipeLayout.setRefreshing(false);
		}
		// An empty error string counts as success.
		if (err != null && !err.equals("")) {
			Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
		} else if (data != null) {
			// The first result creates the adapter. Later results pass the same shared list to
			// update.
			lstNearbyUser.addAll(data);
			if (mAdapter != null){
				mAdapter.update(lstNearbyUser);
			}else{
				mAdapter = new NearbyUserListAdapter(this, lstNearbyUser);
				mListView.setAdapter(mAdapter);
			}
		}else{
			// No rows and no error: page is stepped back so the next stop at the bottom asks for
			// the same page again. A page of 0 is left as it is, so it never goes negative.
			if (page > 0){
				page--;
			}
			layoutBottom.setVisibility(View.GONE);
		}
	}
}
