/*
 * Tests the home tab: banners, nearby goods listed nearest first, paging on scroll, pull to
 * refresh, the cart count badge, and the buttons that open search, the map, web pages or login.
 * open launches the app at a set location and waits for the first page of 10 goods. goods counts
 * list items minus header and footer views, and waitForGoods polls it for up to 20 s. addToCart
 * and owner set up server state directly. logIn switches the member and waits for merchant status
 * before any button is checked. Rows are read by building views from the adapter, so they need not
 * be on screen.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Banner;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.MyMapActivity;
import com.hd.woi77.ui.SearchActivity;
import com.hd.woi77.ui.WebViewActivity;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 首页: 广告与附近的商品 (由近到远), 翻页, 下拉刷新, 购物车数, 各入口 */
public class HomeTest extends AppTest {

	/**
	 * Goods and member pages open this URL. The type-3 banner instead opens the base URL with a
	 * slash before the query.
	 */
	private static final String PAGE = Api.ORDER_URL + "?native=1";

	/**
	 * Set by open and used by every helper below, so open must run before them.
	 */
	private MainActivity main;
	private View home;
	private ListView list;

	@Test
	public void bannersAndNearestGoodsFillHomeNextPageOnScrollPullReloadsAndCartCountShows() throws Exception {
		Member m = Backend.register("小张", "secret1");
		addToCart(m, 5);
		MainApplication.getInstance().setMember(m);
		host.locate(24.4880, 118.1820); // 软件园, Green Salad 旁
		open();
		// Position 0 is the adapter's banner header, built fresh here; its viewGroup holds three
		// children.
		View header = list.getAdapter().getView(0, null, list);
		assertEquals(3, ((ViewGroup) header.findViewById(R.id.viewGroup)).getChildCount());
		assertTrue(row(0).contains("Green Salad"));
		assertTrue(row(9).contains("老街面馆"));
		// The 5 items added before launch show on the badge.
		assertEquals("5", cartCount());
		// 停在顶上: 不取下一页
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 1500 ms gives a wrongly triggered page time to arrive before checking the count is still
		// 10.
		host.run(1500);
		assertEquals(10, goods());

		// 一张广告或一行按类型打开: 1 商家的商品, 2 商品页, 3 网页
		ViewPager pager = (ViewPager) header.findViewById(R.id.mViewPager);
		pager.setCurrentItem(1);
		host.run(300);
		Set<String> types = new HashSet<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View banner = pager.getChildAt(i);
			banner.performClick();
			// Each click's intent is taken from the started-activity queue so the next click reads
			// its own.
			Intent it = shadowOf(host.app).getNextStartedActivity();
			String type = ((Banner) banner.getTag()).getAdvType();
			types.add(type);
			if (type.equals("1")) {
				assertEquals(SearchActivity.class.getName(), it.getComponent().getClassName());
				assertEquals("1", it.getStringExtra("merchantId"));
			} else {
				assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
				// A type-2 banner carries goods id 201 and the goods page URL. A type-3 banner has
				// no goods id and opens the base URL.
				assertEquals(type.equals("2") ? "201" : null, it.getStringExtra("goodsid"));
				assertEquals(type.equals("2") ? PAGE : Api.ORDER_URL + "/?native=1", it.getStringExtra("url"));
			}
		}
		// Every one of the three banner types was clicked.
		assertEquals(3, types.size());
		// 手指在广告上, 竖着拖时列表接过手势, 广告收到取消: 下拉刷新又可用
		View swipe = home.findViewById(R.id.swipe_refresh);
		long t = SystemClock.uptimeMillis();
		// DOWN on the banner turns pull to refresh off so the pager keeps the gesture. CANCEL,
		// sent when the list takes a vertical drag, turns it back on.
		shadowOf(pager).getOnTouchListener().onTouch(pager, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		assertFalse(swipe.isEnabled());
		shadowOf(pager).getOnTouchListener().onTouch(pager, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 100, 200, 0));
		assertTrue(swipe.isEnabled());
		// Position 1 is the first goods row after the header. Its page carries goods id 301 and
		// type 12.
		list.performItemClick(null, 1, 1);
		Intent it = shadowOf(host.app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("301", it.getStringExtra("goodsid"));
		assertEquals("12", it.getStringExtra("type"));
		assertEquals(PAGE, it.getStringExtra("url"));

		// 滚到底停下: 下一页; 再停: 空页, 不变
		scrollStops();
		// The second page adds 2 goods, making 12.
		waitForGoods(12);
		assertTrue(row(11).contains("老街面馆"));
		scrollStops();
		host.run(1500);
		// The third page is empty, so the count stays 12.
		assertEquals(12, goods());

		// 下拉后结果回来之前又滑列表: 清空了的列表滑到了底, 第一页和下一页都来
		pull(swipe);
		AppHost.drag(list, 250, 50);
		// Even though the list was dragged before the refresh results returned, it must end with
		// both pages, 12 goods in all.
		waitForGoods(12);
		// 再下拉: 从第一页重来, 购物车数也重取
		addToCart(m, 100);
		pull(swipe);
		waitForGoods(10);
		host.run(500);
		// Holding at 10 after a further wait shows no extra page was appended.
		assertEquals(10, goods());
		assertTrue(row(0).contains("Green Salad"));
		assertEquals("99+", cartCount());
	}

	@Test
	public void buttonsOpenSearchMapAndWebPagesOrLoginByMember() throws Exception {
		host.locate(24.4560, 118.0790);
		open();
		// With no member the badge is hidden, so cartCount returns null.
		assertNull(cartCount());
		assertEquals(SearchActivity.class.getName(), click(R.id.btnRight).getComponent().getClassName());
		assertEquals(MyMapActivity.class.getName(), click(R.id.btnMap).getComponent().getClassName());
		for (int id : new int[] { R.id.btnShoppingCart, R.id.btnMyOrder, R.id.btnMerchant }) {
			// Without a member, each of these three buttons opens the login screen.
			assertEquals(IdLoginActivity.class.getName(), click(id).getComponent().getClassName());
		}

		// 普通会员登录后: 没有店铺
		logIn(Backend.register("小李", "secret1"));
		// A plain member's shop button starts nothing and shows a no-shop dialog instead.
		assertNull(click(R.id.btnMerchant));
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您还没有店铺"));
		ShadowDialog.getLatestDialog().dismiss();

		// Green Salad 的店主登录后: 购物车 9, 订单 10, 店铺 11
		logIn(owner());
		// The owner's cart, order and shop buttons open the member page with types 9, 10 and 11.
		String[] types = { "9", "10", "11" };
		int[] ids = { R.id.btnShoppingCart, R.id.btnMyOrder, R.id.btnMerchant };
		for (int i = 0; i < 3; i++) {
			Intent it = click(ids[i]);
			assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
			assertEquals(types[i], it.getStringExtra("type"));
			assertEquals(PAGE, it.getStringExtra("url"));
		}
	}

	/** 启动应用, 等首页列出第一页 (10 个商品) */
	private void open() {
		// The launcher's output is sent to an unused buffer.
		main = (MainActivity) AppLauncher.run(host, new PrintStream(new ByteArrayOutputStream()));
		home = main.getSupportFragmentManager().findFragmentByTag("tab_1").getView();
		list = (ListView) home.findViewById(R.id.lvNearby);
		waitForGoods(10);
	}

	private void waitForGoods(int n) {
		// The deadline is measured by the wall clock, so slow server replies count against the 20
		// s.
		long end = System.currentTimeMillis() + 20000;
		while (goods() != n && System.currentTimeMillis() < end) {
			host.run(100);
		}
		assertEquals(n, goods());
	}

	private int goods() {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private String row(int i) {
		// Offsets by the header count so that i = 0 is the first goods row.
		return AppHost.texts(list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list)).toString();
	}

	private String cartCount() {
		TextView tv = (TextView) home.findViewById(R.id.tvShoppingCartCount);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	/** 回到顶上下拉 */
	private void pull(View swipe) {
		AppHost.scrollTo(list, 0);
		// Drags the swipe layout down from y 20 to 400 at the top of the list.
		AppHost.drag(swipe, 20, 400);
	}

	/** 滚到底 (最后一个商品与"加载中...") 停下 */
	private void scrollStops() {
		// count − 2 is the last goods row, just above the loading footer. FLING followed by IDLE
		// imitates a scroll ending there.
		AppHost.scrollTo(list, list.getCount() - 2);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** 登录 (会员改变), 等应用取到是否商户 */
	private void logIn(Member m) {
		MainApplication.getInstance().setMember(m);
		long end = System.currentTimeMillis() + 5000;
		// The merchant flag stays null until the app fetches it. The wait lasts up to 5 s and
		// asserts nothing.
		while (MainApplication.getInstance().getMember().getIsMerchant() == null && System.currentTimeMillis() < end) {
			host.run(100);
		}
	}

	/** 点一下, 返回打开的页面 (没有则 null) */
	private Intent click(int id) {
		home.findViewById(id).performClick();
		// Returns null if the click started no activity.
		return shadowOf(host.app).getNextStartedActivity();
	}

	/** 网页上把 n 份商品加入购物车 (订单服务, 不加密的报文) */
	static String addToCart(Member m, int n) throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", m.getId() + "");
		hm.put("goodsId", "301");
		hm.put("goodsNum", n + "");
		// Built without encryption, adding n units of goods 301 to the member's cart.
		String body = new XmlUtil().noDESpackagingXML("ShopCartAdd", hm);
		return new HttpConnectionUtils().post(Api.WEB_DATA, new StringEntity(body, "UTF-8"), "UTF-8");
	}

	/** 溜溜号 13800000003 (Green Salad 的店主): 第一次注册, 以后登录 */
	static Member owner() throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("phoneNo", "13800000003");
		// The server receives the MD5 of the password, and the same digest is stored on the
		// returned member.
		hm.put("password", Backend.md5("shop3"));
		hm.put("payPassword", Backend.md5("shop3"));
		hm.put("nickname", "店主");
		hm.put("referrerCustId", "");
		hm.put("sex", "女");
		hm.put("username", "");
		hm.put("email", "");
		Map<String, String> r = Backend.call(Api.REGISTER, "CustomerRegister", hm);
		// success "0" marks a completed registration. Any other result falls back to a login with
		// the same map.
		if (!"0".equals(r.get("success"))) {
			r = Backend.call(Api.LOGIN, "CustomerLogin", hm);
		}
		Member m = new Member();
		// custId comes from whichever response was kept, registration or login.
		m.setId(Long.valueOf(r.get("custId")));
		m.setUserName("13800000003");
		m.setPassword(hm.get("password"));
		return m;
	}
}
