/*
 * Searches goods and shows them in a paged list. The list loads the next page when scrolled to the
 * bottom and restarts from page 0 on pull-to-refresh or the search button. search() builds an XML
 * body with XmlUtil from the page index, a page size of 10, the stored coordinates, and either the
 * search text or a merchantId passed in the intent, then posts it on the shared Volley queue. The
 * JSON reply is parsed into Goods and appended to the adapter. The field page is the shared
 * cursor: the scroll listener advances it, and an empty later page steps it back. Tapping an item
 * opens a web view for that goods id.
 */
package com.hd.woi77.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Goods;
import com.hd.woi77.ui.adapter.HomeListAdapter;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.startIntent;
import com.hd.woi77.utils.volley.MyStringRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import m.framework.utils.Utils;

public class SearchActivity extends BaseTitleActivity {

	// View
	private ListView mListView;
	private EditText edtSearch;
	private Button btnSearch;
	private HomeListAdapter mAdapter;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Footer with a small spinner, shown while a further page is loading.
	 */
	private LinearLayout layoutBottom;

	private ArrayList<Goods> lstGoods;// 商品
	private String merchantId;
	/**
	 * Zero-based index of the last page requested.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);

		findView();
		init();
		// When started with extras, it searches at once, by merchantId if one was passed, and
		// keeps the keyboard hidden; otherwise the list stays empty until the user searches.
		if (getIntent() != null && getIntent().getExtras() != null) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			merchantId = getIntent().getStringExtra("merchantId");
			search(page);
		}
	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.lvNearby);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		edtSearch = (EditText) findViewById(R.id.et_select);
		edtSearch.setHint("输入菜名/店名进行搜索");
		edtSearch.setInputType(InputType.TYPE_CLASS_TEXT);
		btnSearch = (Button) findViewById(R.id.bt_select);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the list and restarts at page 0, so new results replace the old ones
				// rather than being appended.
				showProgess();
				if (lstGoods != null) {
					mAdapter.clear();
				}
				page = 0;
				search(page);
			}
		});
	}

	private void init() {
		setTitle("搜索");
		lstGoods = new ArrayList<Goods>();
		mAdapter = new HomeListAdapter(this, lstGoods);

		// The footer is built in code, 32 dp high.
		layoutBottom = new LinearLayout(this);
		layoutBottom.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				Utils.dipToPx(this, 32)));
		layoutBottom.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmall);
		TextView tvProgressTips = new TextView(this);
		tvProgressTips.setText("加载中...");
		tvProgressTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvProgressTips.setTextColor(getResources().getColor(R.color.font_gray));
		layoutBottom.addView(progress);
		layoutBottom.addView(tvProgressTips);
		layoutBottom.setVisibility(View.GONE);
		// Added as not selectable, so taps on it never reach the item listener; it is added before
		// setAdapter, which older Android versions require for footers.
		mListView.addFooterView(layoutBottom, null, false);
		mListView.setOnScrollListener(mScrollListener);
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setAdapter(mAdapter);

		swipeLayout.setColorScheme(R.color.holo_gray_bright,
				R.color.holo_gray_light, R.color.holo_gray_bright,
				R.color.base_background);
		swipeLayout.setOnRefreshListener(mRefreshListener);
	}

	private void search(final int page) {
		// The refresh spinner is used only for the first page; later pages rely on the footer
		// instead.
		if (swipeLayout != null && page == 0) {
			swipeLayout.setRefreshing(true);
		}
		String strSearch = edtSearch.getText().toString().trim();
		RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("curPageNo", page + "");
		hm.put("maxResult", "10");
		// Coordinates come from the "nochange" preferences and are empty strings if never stored.
		hm.put("longitude", getSharedPreferences("nochange", Context.MODE_PRIVATE)
				.getString("mlongitude", ""));
		hm.put("latitude", getSharedPreferences("nochange", Context.MODE_PRIVATE)
				.getString("mlatitude", ""));
		String body = null;
		// A missing or empty merchantId selects a name search on the typed text; otherwise the
		// goods of that merchant are requested.
		if (merchantId == null || merchantId.equals("")) {
			hm.put("searchName", strSearch + "");
			body = XmlUtil.getInstance().noDESpackagingXML("SearchByName", hm);
		} else if (merchantId != null && !merchantId.equals("")) {
			hm.put("merchantId", merchantId + "");
			body = XmlUtil.getInstance().noDESpackagingXML(
					"SearchMerchantById", hm);
		}
		LogUtil.d("搜索：" + body);
		MyStringRequest request = new MyStringRequest(Api.ORDER_MAIN_LIST,
				body, new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						dismissProgessDialog();
						// An empty reply ends handling with nothing added.
						if (result == null || result.equals("")) {
							return;
						}
						if (swipeLayout != null && swipeLayout.isRefreshing()) {
							swipeLayout.setRefreshing(false);
						}
						Type listType = new TypeToken<ArrayList<Goods>>() {
						}.getType();
						try {
							ArrayList<Goods> goods = new Gson().fromJson(
									result, listType);
							// An empty page after the first steps page back, so the next scroll
							// asks for the same index again: if page 3 is empty, page becomes 2
							// and the next scroll requests 3.
							if (goods != null && goods.size() == 0) {
								if (SearchActivity.this.page >= 1) {
									SearchActivity.this.page = SearchActivity.this.page - 1;
									layoutBottom.setVisibility(View.GONE);
								}
							}
							mAdapter.addAll(goods);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									result + "", Toast.LENGTH_SHORT).show();
						}
						// This counts all loaded items, not just this page; under 10 means there
						// is at most one partial page, so the footer is hidden.
						if (mAdapter.getCount() < 10) {
							layoutBottom.setVisibility(View.GONE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.e(error.getMessage() + "");
						dismissProgessDialog();
						if (swipeLayout != null && swipeLayout.isRefreshing()) {
							swipeLayout.setRefreshing(false);
						}
					}
				});
		request.setTag(this);
		mQueue.add(request);
	}

	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The footer counts in getCount(), so reaching it while idle requests the next page;
			// each idle stop at the bottom increments page before sending.
			if (SCROLL_STATE_IDLE == scrollState
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				if (layoutBottom.getVisibility() != View.VISIBLE) {
					layoutBottom.setVisibility(View.VISIBLE);
				}
				search(++page);
			} else {
				// Any other scroll state hides the footer.
				if (layoutBottom.getVisibility() == View.VISIBLE) {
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
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// With no header views, pos is the adapter index.
			Goods goods = mAdapter.getItem(pos);
			Bundle bundles = new Bundle();
			bundles.putString("goodsid", goods.getGoodsId());
			bundles.putString("type", "12");
			bundles.putString("url", Api.ORDER_URL + "?native=1");
			new startIntent(SearchActivity.this, WebViewActivity.class, bundles);

		}
	};

	/**
	 * Same reset as the search button, but without the progress dialog.
	 */
	SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			if (lstGoods != null) {
				mAdapter.clear();
			}
			page = 0;
			search(page);
		}
	};
}
