/*
 * Checks SearchActivity. open() sets a fake location, then starts the screen; find() types a name,
 * presses search and polls until the loading dialog closes. goods() counts list rows without
 * footers, and row() renders one row and collects its texts. One test checks name matches, the
 * goods page intent and an empty result; the other starts with a merchant id and waits for that
 * merchant's goods to load on their own.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.hd.woi77.api.Api;
import com.hd.woi77.ui.SearchActivity;
import com.hd.woi77.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 搜索: 按名称, 按商家; 点一行打开商品页 */
public class SearchTest extends AppTest {

	private Activity search;
	private ListView list;

	@Test
	public void typedNameListsMatchesTapOpensGoodsPageAndNoMatchEmptiesList() {
		open(new Intent(host.app, SearchActivity.class));
		find("烤");
		assertEquals(3, goods());
		for (int i = 0; i < 3; i++) {
			assertTrue(row(i), row(i).contains("烤") && row(i).contains("海边烧烤"));
		}
		// Tapping row 0 must start WebViewActivity, with the goods id, the type and the native
		// page url as extras.
		list.performItemClick(null, 0, 0);
		Intent it = shadowOf(host.app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("201", it.getStringExtra("goodsid"));
		assertEquals("12", it.getStringExtra("type"));
		assertEquals(Api.ORDER_URL + "?native=1", it.getStringExtra("url"));

		// A second search replaces the earlier results, and a name with no match leaves 0 goods.
		find("寿司");
		assertEquals(0, goods());
	}

	@Test
	public void startedWithMerchantListsThatMerchantsGoods() {
		open(new Intent(host.app, SearchActivity.class).putExtra("merchantId", "3"));
		// No search is typed; the test polls for up to 10 s of wall time until rows appear.
		long end = System.currentTimeMillis() + 10000;
		while (goods() == 0 && System.currentTimeMillis() < end) {
			host.run(100);
		}
		assertEquals(4, goods());
		for (int i = 0; i < 4; i++) {
			assertTrue(row(i), row(i).contains("Green Salad"));
		}
	}

	private void open(Intent intent) {
		// The location is set and given a second to settle before the screen starts, since the
		// results in both tests depend on where the device is.
		host.locate(24.4390, 118.1140); // 环岛路
		host.run(1000);
		search = host.start(intent);
		list = (ListView) search.findViewById(R.id.lvNearby);
	}

	/** 输入名称点搜索, 等到结果回来 (加载框关掉) */
	private void find(String name) {
		((EditText) search.findViewById(R.id.et_select)).setText(name);
		search.findViewById(R.id.bt_select).performClick();
		long end = System.currentTimeMillis() + 10000;
		// Relies on the latest dialog being the loading dialog; if it never closes, the loop ends
		// after 10 s and the later asserts fail.
		while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
			host.run(100);
		}
		// One more run lets the list update after the dialog closes.
		host.run(200);
	}

	private int goods() {
		// Footer rows are not goods, so they are subtracted from the count.
		return list.getCount() - list.getFooterViewsCount();
	}

	private String row(int i) {
		// Builds a fresh view for row i with no convertView, and AppHost.texts gathers the text
		// shown in it.
		return AppHost.texts(list.getAdapter().getView(i, null, list)).toString();
	}
}
