/*
 * Shows the home screen: a banner carousel header above a paged list of goods, plus title-bar and
 * shortcut buttons. On first creation the list and banners are filled from the DbHome cache.
 * Banners are requested at once, but goods wait for a saved longitude and latitude, for at most
 * eleven one-second retries. Both requests go through one Volley queue as XML bodies built by
 * XmlUtil, and the JSON replies are parsed with Gson. The page field holds the last requested
 * page: a bottom scroll raises it, pull-to-refresh resets it, and a failed or empty request lowers
 * it. onPause writes goods and banners back to the cache, and onDestroy cancels the tagged
 * requests and stops the queue.
 */
package com.hd.woi77.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.BaseDialog;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.dao.DbHome;
import com.hd.woi77.model.Banner;
import com.hd.woi77.model.Goods;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.ShopCart;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MyMapActivity;
import com.hd.woi77.ui.SearchActivity;
import com.hd.woi77.ui.WebViewActivity;
import com.hd.woi77.ui.adapter.HomeListAdapter;
import com.hd.woi77.ui.adapter.ViewPagerAdapter;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.image.ImageLoader;
import com.hd.woi77.utils.startIntent;
import com.hd.woi77.utils.volley.MyStringRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import m.framework.utils.Utils;

/**
 * The fragment is itself the click listener for the search, order, cart, merchant and map buttons,
 * and onClick tells them apart by view id.
 */
public class MainHomeFragment extends Fragment implements OnClickListener {
	// uis
	private View contentview;
	/**
	 * The spinner is started in findView and at each page-0 load; it is stopped by a non-empty
	 * goods reply or by either request's error listener.
	 */
	private SwipeRefreshLayout swipeLayout;
	private ListView mListView;
	private TextView tvShoppingCartCount;

	// dbs
	private DbHome mDbHome;

	// volley
	private RequestQueue mQueue;

	// uis
	private LinearLayout layoutBottom;

	// Adapter
	private HomeListAdapter mAdapter;

	// data
	private int page = 0;
	/**
	 * Stays true until the first non-empty goods reply, so that reply replaces the cached goods
	 * instead of being appended to them.
	 */
	private boolean onFirst = true;
	/**
	 * Cached goods read in init; the adapter is built from this list.
	 */
	private ArrayList<Goods> lstGoods;

	// viewPager
	private View headerView;
	private ViewPager mViewPager;
	private LinearLayout pointContaint;
	/**
	 * One ImageView per banner, passed to mPagerAdapter; updateBanner rebuilds it and then
	 * notifies the adapter.
	 */
	private ArrayList<View> mPageViews = new ArrayList<View>();
	private ViewPagerAdapter mPagerAdapter;
	/**
	 * Indicator dots, index-aligned with mPageViews, so dot i belongs to banner i.
	 */
	private ArrayList<ImageView> mPoints = new ArrayList<ImageView>();

	private ImageLoader mImageLoader;
	private ArrayList<Banner> lstBanner;

	/**
	 * Counts the one-second waits for a saved location; getLocation stops waiting once it passes
	 * 10.
	 */
	private int countGetLocation = 0;

	/**
	 * The view tree is built once and cached in contentview, so later calls return the same views
	 * and the data already loaded.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// findView must run before init, because init uses mListView, swipeLayout and
		// layoutBottom's colors through the views bound there.
		if (contentview == null) {
			contentview = inflater.inflate(R.layout.home_layout, container,
					false);
			findView();
			init();
		}

		// 缓存的contentview需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，要不然会发生这个contentview已经有parent的错误。
		ViewGroup parent = (ViewGroup) contentview.getParent();
		if (parent != null) {
			parent.removeView(contentview);
		}

		return contentview;
	}

	private void findView() {
		((TextView) contentview.findViewById(R.id.tvTitle))
				.setText(getResources().getString(R.string.app_name));
		((TextView) contentview.findViewById(R.id.tvTitle)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tvShoppingCartCount = (TextView) contentview.findViewById(R.id.tvShoppingCartCount);
		tvShoppingCartCount.setVisibility(View.GONE);
		((ImageButton) contentview.findViewById(R.id.btnRight))
				.setImageResource(R.drawable.icon_search_white);
		contentview.findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
		contentview.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
		contentview.findViewById(R.id.btnRight).setOnClickListener(this);
		contentview.findViewById(R.id.btnMyOrder).setOnClickListener(this);
		contentview.findViewById(R.id.btnShoppingCart).setOnClickListener(this);
		contentview.findViewById(R.id.btnMerchant).setOnClickListener(this);
		contentview.findViewById(R.id.btnMap).setOnClickListener(this);
		mListView = (ListView) contentview.findViewById(R.id.lvNearby);
		swipeLayout = (SwipeRefreshLayout) contentview.findViewById(R.id.swipe_refresh);
		swipeLayout.setColorScheme(R.color.holo_gray_bright,
				R.color.holo_gray_light, R.color.holo_gray_bright,
				R.color.base_background);
		swipeLayout.setOnRefreshListener(mRefreshListener);
		// The spinner shows at once, because init starts a load before any data has arrived.
		swipeLayout.setRefreshing(true);
	}

	/**
	 * mQueue and the cache come first, since everything below reads them. updateBanner and
	 * addFooterView run before setAdapter, because on older Android versions a ListView takes
	 * header and footer views only before its adapter is set.
	 */
	private void init() {
		mQueue = Volley.newRequestQueue(getActivity());

		mDbHome = new DbHome(getActivity());
		lstGoods = mDbHome.getGoodsList();
		lstBanner = mDbHome.getBanners();

		mImageLoader = new ImageLoader(getActivity());

		// Footer row, 64 dp tall, with a small spinner and a loading text; loadData and the scroll
		// listener show or hide it.
		layoutBottom = new LinearLayout(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, Utils.dipToPx(getActivity(), 64));
		layoutBottom.setLayoutParams(params);
		layoutBottom.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(getActivity(), null,
				android.R.attr.progressBarStyleSmall);
		TextView tvProgressTips = new TextView(getActivity());
		tvProgressTips.setPadding(0, Utils.dipToPx(getActivity(), 4), 0, 0);
		progressBar.setPadding(0, Utils.dipToPx(getActivity(), 4), 0, 0);
		tvProgressTips.setText("加载中...");
		tvProgressTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvProgressTips.setTextColor(getResources().getColor(R.color.font_gray));
		layoutBottom.addView(progressBar);
		layoutBottom.addView(tvProgressTips);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int displayWidth = dm.widthPixels;
		// The banner header is half the screen width tall, so a 1080 px wide screen gives a 540
		// px, 2:1 banner.
		int height = displayWidth / 2;
		// viewPager
		headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.viewpager_layout, null);
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, height));
		mViewPager = (ViewPager) headerView.findViewById(R.id.mViewPager);
		pointContaint = (LinearLayout) headerView
				.findViewById(R.id.viewGroup);
		mPagerAdapter = new ViewPagerAdapter(mPageViews);
		mViewPager.setAdapter(mPagerAdapter);
		// The start item is a multiple of the banner count, so position % count maps it to dot 0;
		// for example, 3 banners start at item 300, and 300 % 3 = 0.
		mViewPager.setCurrentItem(lstBanner.size() * 100);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < mPoints.size(); i++) {
					// A pager position maps to a dot by the remainder: with 3 views, position 301
					// lights dot 1.
					if (i == position % mPageViews.size()) {
						mPoints.get(i).setImageResource(R.drawable.point_white);
					} else {
						mPoints.get(i).setImageResource(R.drawable.point_gray);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mViewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pull-to-refresh stays off while a finger is on the banner, so a sideways drag is
				// not taken as a refresh. It is turned back on at ACTION_UP, or ACTION_CANCEL when the
				// list takes over the drag. Returning false lets the ViewPager still handle the event.
				swipeLayout.setEnabled(false);
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					swipeLayout.setEnabled(true);
					break;
				default:
					break;
				}
				return false;
			}
		});

		updateBanner(lstBanner);

		mListView.addFooterView(layoutBottom, null, false);
		mListView.setOnScrollListener(mScrollListener);
		mListView.setOnItemClickListener(mItemClickListener);
		mAdapter = new HomeListAdapter(getActivity(), lstGoods);
		mListView.setAdapter(mAdapter);
		// The banner request is sent at once, while the first goods page waits in getLocation for
		// coordinates.
		getLocation();
		loadBanner();
	}

	/**
	 * Reads the saved coordinates from the "nochange" preferences. When both are non-empty, or
	 * after the eleventh wait, it loads the current page; otherwise it tries again after a second.
	 */
	private void getLocation() {
		String longitude = getActivity().getSharedPreferences("nochange",
				Context.MODE_PRIVATE).getString("mlongitude", "");
		String latitude = getActivity().getSharedPreferences("nochange",
				Context.MODE_PRIVATE).getString("mlatitude", "");
		if (countGetLocation > 10 || (longitude != null && latitude != null && !longitude.equals("") && !latitude.equals(""))) {
			// Reset so that a later call gets a fresh round of waits.
			countGetLocation = 0;
			loadData(page);
		} else {
			LogUtil.d("countGetLocation:"
					+ countGetLocation);
			countGetLocation++;
			//延迟1秒
			Handler handler = new Handler();
			// The retry runs only while the fragment is still attached, so the chain ends once
			// getActivity() returns null.
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if (getActivity() != null) {
						getLocation();
					}
				}
			}, 1000);
		}
	}

	/**
	 * Rebuilds all pages and dots from scratch. A null or empty list takes the header out of the
	 * list and leaves the pager empty; otherwise the header is added if it is missing.
	 */
	private void updateBanner(ArrayList<Banner> lstBanner) {
		mPageViews.clear();
		mPoints.clear();
		pointContaint.removeAllViews();
		if (lstBanner == null || lstBanner.size() == 0) {
			if (mListView.getHeaderViewsCount() != 0) {
				mListView.removeHeaderView(headerView);
			}
			return;
		} else if (mListView.getHeaderViewsCount() == 0) {
			mListView.addHeaderView(headerView);
		}
		LinearLayout.LayoutParams paramsPoint = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsPoint.setMargins(0, Utils.dipToPx(getActivity(), 2), Utils
				.dipToPx(getActivity(), 4), Utils.dipToPx(getActivity(), 4));
		for (int i = 0; i < lstBanner.size(); i++) {
			ImageView ivBanner = new ImageView(getActivity());
			// The banner rides in the view's tag, so the click listener reads the banner that was
			// tapped.
			ivBanner.setTag(lstBanner.get(i));
			ivBanner.setClickable(true);
			ivBanner.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			mImageLoader
					.setBackgroup(lstBanner.get(i).getImageDir(), ivBanner);
			mPageViews.add(ivBanner);
			ivBanner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Banner banner = (Banner) view.getTag();
					// Ad type "1" opens SearchActivity for the banner's merchant. Type "2" opens
					// the goods page in WebViewActivity with type "12". Type "3" opens the
					// banner's own URL. Any other value does nothing.
					switch (banner.getAdvType()) {
					case "1":
						Intent intentMerchant = new Intent(getActivity(),
								SearchActivity.class);
						Bundle bundlesMerchant = new Bundle();
						bundlesMerchant.putString("merchantId", banner
								.getMerchantId() + "");
						intentMerchant.putExtras(bundlesMerchant);
						startActivity(intentMerchant);
						break;
					case "2":
						Intent intentGoods = new Intent(getActivity(),
								WebViewActivity.class);
						Bundle bundlesGoods = new Bundle();
						bundlesGoods.putString("goodsid", banner.getGoodId()
								+ "");
						bundlesGoods.putString("type", "12");
						bundlesGoods.putString("url",
								Api.ORDER_URL + "?native=1");
						intentGoods.putExtras(bundlesGoods);
						startActivity(intentGoods);
						break;
					case "3":
						Intent intentWeb = new Intent(getActivity(),
								WebViewActivity.class);
						Bundle bundlesWeb = new Bundle();
						bundlesWeb.putString("url", banner.getUrl());
						intentWeb.putExtras(bundlesWeb);
						startActivity(intentWeb);
						break;
					}
				}
			});
			// 小圆点
			ImageView point = new ImageView(getActivity());
			// Only the first dot starts highlighted; onPageSelected moves the highlight later.
			if (i == 0) {
				point.setImageResource(R.drawable.point_white);
			} else {
				point.setImageResource(R.drawable.point_gray);
			}
			point.setLayoutParams(paramsPoint);
			pointContaint.addView(point);
			mPoints.add(point);
		}
		// Tells the pager that mPageViews has been rebuilt.
		mPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the footer, and shows the spinner for page 0. It then sends a HomePageData request
	 * with the member id (empty when logged out), the page number, 10 items per page and the saved
	 * coordinates. The reply goes to updateListView.
	 */
	private void loadData(int page) {
		if (layoutBottom.getVisibility() != View.VISIBLE) {
			layoutBottom.setVisibility(View.VISIBLE);
		}
		if (swipeLayout != null && page == 0) {
			swipeLayout.setRefreshing(true);
		}
		HashMap<String, String> hm = new HashMap<String, String>();
		if (MainApplication.getInstance().getMember() != null) {
			hm.put("custId", "" + MainApplication.getInstance().getMember().getId());
		} else {
			hm.put("custId", "");
		}
		hm.put("curPageNo", page + "");
		hm.put("maxResult", "10");
		hm.put("longitude", getActivity().getSharedPreferences("nochange", Context.MODE_PRIVATE).getString("mlongitude", ""));
		hm.put("latitude", getActivity().getSharedPreferences("nochange", Context.MODE_PRIVATE).getString("mlatitude", ""));
		// Wraps the action name and the parameters into the request body.
		String body = XmlUtil.getInstance().noDESpackagingXML("HomePageData", hm);
		LogUtil.d("首页body：" + body);
		MyStringRequest request = new MyStringRequest(Api.ORDER_MAIN_LIST,
				body, new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						LogUtil.d("首页result：" + result);
						updateListView(result);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.e(error.getMessage() + "");
						if (swipeLayout != null && swipeLayout.isRefreshing()) {
							swipeLayout.setRefreshing(false);
						}
						// The failed page is asked for again at the next scroll to the bottom.
						if (MainHomeFragment.this.page >= 1) {
							// The parameter named page shadows the field, so the field is reached
							// through MainHomeFragment.this.
							MainHomeFragment.this.page--;
						}
					}
				});
		// The tag lets onRefresh and onDestroy cancel pending goods requests.
		request.setTag("HomePageData");
		mQueue.add(request);
	}

	/**
	 * An empty or null reply changes nothing, and the spinner is left as it is.
	 */
	private synchronized void updateListView(String result) {
		if (result == null
				|| result.equals("")) {
		} else {
			if (swipeLayout != null && swipeLayout.isRefreshing()) {
				swipeLayout.setRefreshing(false);
			}
			ArrayList<Goods> goods;
			Type listType;
			listType = new TypeToken<ArrayList<Goods>>() {
			}.getType();
			try {
				// A body that is not a JSON array of goods becomes an empty list and is handled
				// like an empty page.
				goods = new Gson().fromJson(result, listType);
			} catch (Exception e) {
				goods = new ArrayList<Goods>();
			}
			// An empty reply past page 0 lowers page, so the same page is asked for again. For
			// example, an empty page 3 sets page to 2, and the next bottom scroll asks for 3
			// again. In both empty cases the footer is hidden.
			if (((goods == null || goods.size() == 0) && page >= 1)) {
				page--;
				layoutBottom.setVisibility(View.INVISIBLE);
			} else if (goods == null || goods.size() == 0) {
				layoutBottom.setVisibility(View.INVISIBLE);
			}
			if (onFirst) {
				onFirst = false;
				mAdapter.clear();
				mAdapter.addAll(goods);
			} else {
				mAdapter.addAll(goods);
			}
		}
	}

	/**
	 * Cancels pending goods requests before clearing, so a late reply from the old paging cannot
	 * land in the emptied list. It then reloads page 0, the banners and the cart badge. onFirst is
	 * not reset here, but the list is already empty, so appending has the same effect.
	 */
	SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			Intent intent = new Intent();
			// The same broadcast is sent from onResume.
			intent.setAction("com.hd.woi66.broadcast.webviewlocation");
			getActivity().sendBroadcast(intent);
			if (mQueue != null) {
				mQueue.cancelAll("HomePageData");
			}
			if (lstGoods != null) {
				// This clears the same list object the adapter was constructed with, through the
				// adapter so the list view is told.
				mAdapter.clear();
			}
			page = 0;
			loadData(page);
			// updateBanner clears these lists again when the new banners arrive.
			mPageViews.clear();
			mPoints.clear();
			loadBanner();
			updateShoppingCartCount();
		}
	};

	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Every time scrolling stops at the bottom, the next page is requested. The footer is
			// hidden while the list is moving.
			if (scrollState == SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				// getCount includes the header and footer. With a banner header, ten goods and the
				// footer, it is 12, so a last visible index of 11 means the footer is in view.
				if (layoutBottom.getVisibility() != View.VISIBLE) {
					layoutBottom.setVisibility(View.VISIBLE);
				}
				// The prefix increment raises the field before the call, e.g. from 0 to 1; the
				// error path and the empty-reply path lower it again.
				loadData(++page);
			} else {
				if (layoutBottom.getVisibility() == View.VISIBLE) {
					layoutBottom.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// List positions count the banner header, so the header count is subtracted: with a
			// header, position 1 is goods index 0. The footer was added as not selectable.
			Goods goods = mAdapter.getItem(pos - mListView.getHeaderViewsCount());

			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			Bundle bundles = new Bundle();
			bundles.putString("goodsid", goods.getGoodsId());
			bundles.putString("type", "12");
			bundles.putString("url", Api.ORDER_URL + "?native=1");
			intent.putExtras(bundles);
			startActivity(intent);
		}
	};

	/**
	 * Sends an AdvertisementQuery with no parameters to the same endpoint as the goods list.
	 */
	private void loadBanner() {
		HashMap<String, String> hm = new HashMap<String, String>();
		String body = XmlUtil.getInstance().noDESpackagingXML(
				"AdvertisementQuery", hm);
		MyStringRequest request = new MyStringRequest(Api.ORDER_MAIN_LIST,
				body, new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						LogUtil.d("banner：" + result);
						Type listType = new TypeToken<ArrayList<Banner>>() {
						}.getType();
						// lstBanner is replaced here, and onPause writes it to the local cache. A body
						// that fails to parse keeps the banners shown.
						try {
							// Gson returns null for an empty body, and updateBanner treats null as
							// no banners and removes the header.
							lstBanner = new Gson().fromJson(result, listType);
						} catch (Exception e) {
							return;
						}
						updateBanner(lstBanner);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.e(error.getMessage() + "");
						// A banner error also stops the shared refresh spinner.
						if (swipeLayout != null && swipeLayout.isRefreshing()) {
							swipeLayout.setRefreshing(false);
						}
						// The header is dropped only when no cached banners are left to show.
						if ((lstBanner == null || lstBanner.size() == 0)
								&& mListView != null
								&& mListView.getHeaderViewsCount() != 0) {
							mListView.removeHeaderView(headerView);
						}
					}
				});
		request.setTag("AdvertisementQuery");
		mQueue.add(request);
	}

	/**
	 * Search and map open directly. The cart, orders and merchant buttons need a logged-in member
	 * and otherwise open the login screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRight:
			new startIntent(getActivity(), SearchActivity.class);
			break;
		case R.id.btnShoppingCart:
			if (MainApplication.getInstance().getMember() == null) {
				login();
			} else {
				// WebViewActivity gets type code "9" here and "10" for orders, with the same URL.
				startWebView("9");
			}
			break;
		case R.id.btnMyOrder:
			if (MainApplication.getInstance().getMember() == null) {
				login();
			} else {
				startWebView("10");
			}
			break;
		case R.id.btnMerchant:
			if (MainApplication.getInstance().getMember() == null) {
				login();
			} else {
				String type = MainApplication.getInstance().getMember().getIsMerchant();
				onMerchantButtonClick(type);
			}
			break;
		case R.id.btnMap:
			new startIntent(getActivity(), MyMapActivity.class);
			break;
		}
	}

	/**
	 * Merchant status "0" shows a dialog with a positive button whose handler does nothing. Status
	 * "1" shows a dialog without buttons. Status "2" opens the web view with type "11". Any other
	 * value does nothing.
	 */
	private void onMerchantButtonClick(String type) {
		switch (type) {
		case "0":
			BaseDialog mDialog1 = new BaseDialog(getActivity());
			mDialog1.setMessage("您还没有店铺");
			mDialog1.setPositiveButton(new BaseDialog.OnBaseDialogClickListener() {

				@Override
				public void onClick(BaseDialog dialog) {
				}
			});
			mDialog1.show();
			break;
		case "1":
			BaseDialog mDialog2 = new BaseDialog(getActivity());
			mDialog2.setMessage("您的店铺正在申请中");
			mDialog2.show();
			break;
		case "2":
			startWebView("11");
			break;
		}
	}

	/**
	 * Every web screen opened from here uses Api.ORDER_URL with "?native=1"; only the type code
	 * differs.
	 */
	private void startWebView(String type) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		Bundle bundles = new Bundle();
		bundles.putString("type", type);
		bundles.putString("url", Api.ORDER_URL + "?native=1");
		intent.putExtras(bundles);
		startActivity(intent);
	}

	/**
	 * Opens the login screen with the bottom-open transition set right after the start call.
	 */
	private void login() {
		Intent intent = new Intent(getActivity(), IdLoginActivity.class);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_activity_bottom_open_enter, R.anim.anim_activity_bottom_open_exit);
	}

	/**
	 * The badge is hidden when no member is logged in, when the reply fails to parse, when the
	 * count is null or not positive, or on error. Otherwise the count is shown, with 99 or more as
	 * "99+": 5 shows "5" and 120 shows "99+".
	 */
	private void updateShoppingCartCount() {
		Member member = MainApplication.getInstance().getMember();
		if (member == null) {
			tvShoppingCartCount.setVisibility(View.GONE);
		} else {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("custId", member.getId() + "");
			String body = XmlUtil.getInstance().noDESpackagingXML("ShopCartCount", hm);
			MyStringRequest request = new MyStringRequest(Api.WEB_DATA,
					body, new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							ShopCart shopcart;
							try {
								shopcart = new Gson().fromJson(result, ShopCart.class);
							} catch (Exception e) {
								tvShoppingCartCount.setVisibility(View.GONE);
								return;
							}
							if (shopcart == null || shopcart.getShopcartCount() == null || shopcart.getShopcartCount() <= 0) {
								tvShoppingCartCount.setVisibility(View.GONE);
							} else {
								tvShoppingCartCount.setText(shopcart.getShopcartCount() >= 99 ? "99+" : (shopcart.getShopcartCount() + ""));
								tvShoppingCartCount.setVisibility(View.VISIBLE);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							tvShoppingCartCount.setVisibility(View.GONE);
						}
					});
			// Because of this tag, onDestroy cancels the request together with the banner
			// requests.
			request.setTag("AdvertisementQuery");
			mQueue.add(request);
		}
	}

	/**
	 * The cart badge is refreshed each time the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		updateShoppingCartCount();
		Intent intent = new Intent();
		intent.setAction("com.hd.woi66.broadcast.webviewlocation");
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Saves the goods the adapter holds and the last banner list, so the next init starts from
	 * them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		if (mDbHome != null && mAdapter != null) {
			mDbHome.updateGoodsList(mAdapter.getGoodsList());
		}
		if (mDbHome != null && lstBanner != null) {
			mDbHome.updateBannerList(lstBanner);
		}
	}

	/**
	 * Pending requests are cancelled and the queue is stopped before the fragment is torn down.
	 */
	@Override
	public void onDestroy() {
		if (mQueue != null) {
			mQueue.cancelAll("HomePageData");
			mQueue.cancelAll("AdvertisementQuery");
			mQueue.stop();
		}
		super.onDestroy();
	}
}
