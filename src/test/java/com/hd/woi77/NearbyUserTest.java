/*
 * Places 16 members north of a random point at 60 m steps and gives the device that point. It then
 * opens NearbyUserActivity and checks the first page of 15 rows plus a loading row, with their
 * distance labels. It also checks that idling at the top and a pull-to-refresh do not load more,
 * that stopping at the bottom appends the next page, and that a tap opens the member's profile.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.AbsListView;
import android.widget.ListView;

import com.hd.woi77.api.Api;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.NearbyUserActivity;
import com.hd.woi77.ui.ProfileActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** 附近的人 (NearbyUserActivity): 有位置的会员由近到远, 每页 15 个, 点开资料 */
public class NearbyUserTest extends AppTest {

	List<String> row(ListView lv, int i) {
		// A row's texts come from a view freshly built by the adapter, not from what is on screen.
		return AppHost.texts(lv.getAdapter().getView(i, null, lv));
	}

	@Test
	public void nearestFirstWithDistancesPagedBy15AndTapOpensProfile() throws Exception {
		// 随便一处, 别的测试留下的会员不在附近
		double lat = 20 + new Random().nextDouble() * 20, lng = 100 + new Random().nextDouble() * 20;
		Member me = Backend.register("我", "pw1");
		// Members are registered in reverse order, so nearest-first ordering cannot come from
		// registration order.
		for (int i = 16; i >= 1; i--) {
			Member m = Backend.register(String.format("邻居%02d", i), "pw");
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("custId", "" + m.getId());
			// Dividing metres by 111194.93 converts them to degrees of latitude, so neighbour i
			// lies about i × 60 m north; neighbour 08 is at 480 m.
			hm.put("latitude", "" + (lat + i * 60 / 111194.93));
			hm.put("longitude", "" + lng);
			assertEquals("0", Backend.call(Api.CHANGELOCATION, "CustomerChangeLocation", hm).get("success"));
		}
		// 设备的位置
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		MainApplication.getInstance().setMember(me);
		assertTrue(AppLauncher.run(host, System.out) instanceof MainActivity);

		NearbyUserActivity n = (NearbyUserActivity) host.start(new Intent(host.app, NearbyUserActivity.class));
		ListView lv = (ListView) n.findViewById(R.id.lvNearby);
		// Waits up to 5 s for 16 rows: 15 members plus the loading row.
		for (int i = 0; i < 50 && (lv.getAdapter() == null || lv.getAdapter().getCount() < 16); i++) {
			host.run(100);
		}
		assertEquals(15 + 1, lv.getAdapter().getCount()); // 加上"加载中..."
		// Labels go in 100 m steps and switch to kilometres at 1 km: 60 m and 120 m both show as
		// 100米, 480 m as 500米, and 960 m as 1.0 公里.
		assertEquals(Arrays.asList("邻居01", "100米"), row(lv, 0));
		assertEquals(Arrays.asList("邻居02", "100米"), row(lv, 1));
		assertEquals(Arrays.asList("邻居08", "500米"), row(lv, 7));
		assertEquals(Arrays.asList("邻居15", "900米"), row(lv, 14));

		// 停在顶上: 不取下一页
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.run(1500);
		assertEquals(16, lv.getAdapter().getCount());
		// 下拉刷新, 结果回来之前点第二行: 列表已清空, 点不到
		AppHost.drag(n.findViewById(R.id.swipe_refresh), 20, 400);
		int y = lv.getChildAt(1).getTop() + 10;
		AppHost.drag(lv, y, y);
		host.run(1500);
		assertEquals(16, lv.getAdapter().getCount());
		assertTrue(host.top() instanceof NearbyUserActivity);

		// 滑到底停下: 下一页接在后面
		AppHost.scrollTo(lv, lv.getCount() - 2);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		for (int i = 0; i < 50 && lv.getAdapter().getCount() < 17; i++) {
			host.run(100);
		}
		assertTrue(lv.getAdapter().getCount() >= 17);
		// Row 15, the first of the second page, is neighbour 16 at 960 m.
		assertEquals(Arrays.asList("邻居16", "1.0 公里"), row(lv, 15));

		// Position 2 is neighbour 03, whose profile must offer the add-friend button.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		ProfileActivity p = (ProfileActivity) host.runUntil(ProfileActivity.class, 3000);
		List<String> shown = AppHost.texts(p.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("邻居03") && shown.contains("加为好友"));
	}
}
