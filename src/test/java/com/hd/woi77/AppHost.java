/*
 * Drives the app under Robolectric the way a device would, keeping activities on a back stack of
 * controllers, bottom first. pump drains the intents the app started, stopped or finished, and
 * builds, resumes, stops and destroys components to match. run alternates idling the main looper
 * with real sleeps so background threads make progress, and it calls pump after each step; tests
 * usually call launch or start and then run or runUntil. The stack, the stopped set and the
 * forResult map are shared by start, pump and removeFinished, and removeFinished drops a finishing
 * activity from all three. The static helpers read visible text, simulate a drag, force a list
 * layout and fake a GPS fix.
 */
package com.hd.woi77;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.hd.woi77.ui.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android 的一小部分, 在 Robolectric 上像设备那样运行应用: 启动 manifest 的 launcher, 主线程 looper 随真实时间推进,
 * 应用 startActivity / startService / stopService / finish 的组件由它创建、切换生命周期、销毁, singleTask 的
 * Activity 收到 onNewIntent, startActivityForResult 的结果交回启动者; 闹钟到时发出它的 PendingIntent;
 * ActivityManager 报告栈顶的 Activity; WebView 加载页面时它的 WebViewClient 收到 onPageStarted 和 onPageFinished.
 * MainActivity 从不销毁 (它的 onDestroy 调 System.exit).
 */
public class AppHost {

	/** TabHost / TabSpec 用真实实现 (Robolectric 自带的 ShadowTabHost 把指示器直接放进 TabHost) */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** WebView 像设备那样在主线程通知它的 WebViewClient 页面开始、结束加载 (javascript: 只在当前页里执行) */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * The real WebView behind this shadow; it is passed to the client callbacks.
		 */
		@RealObject
		private WebView web;

		@Override
		@Implementation
		protected void loadUrl(final String url, Map<String, String> headers) {
			super.loadUrl(url, headers);
			if (url.startsWith("javascript:")) {
				return;
			}
			// The callbacks are posted rather than called inline, so the client hears about the
			// page on a later main-looper turn after loadUrl has returned. The client is looked up
			// when the message runs, so a client set just after loadUrl still gets both callbacks,
			// with no favicon.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					WebViewClient client = getWebViewClient();
					if (client != null) {
						client.onPageStarted(web, url, null);
						client.onPageFinished(web, url);
					}
				}
			});
		}
	}

	/**
	 * The application Robolectric built from the manifest; every component intent and shadow
	 * lookup goes through it.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last element is the top activity; the list is public so tests can inspect the stack.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Activities that start stopped because another was launched over them. removeFinished
	 * restarts an activity below only if it is in this set, and it pauses and stops a finishing
	 * activity only if it is not.
	 */
	private final Set<ActivityController<?>> stopped = new HashSet<ActivityController<?>>();
	/**
	 * One controller per service class, so a repeated startService reuses the same instance and
	 * only runs another onStartCommand.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/** startActivityForResult 启动的 Activity 与启动它的 intent */
	private final Map<ActivityController<?>, Intent> forResult = new HashMap<ActivityController<?>, Intent>();
	/** 交给其他应用的 intent (没有 component: 相册、裁剪、安装...), 按启动顺序 */
	public final List<Intent> outside = new ArrayList<Intent>();

	/** 设备上网络连接的广播是粘性的, 注册即收到 (IMChatService 靠它建连接) */
	public AppHost() {
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// 闹钟在主线程 looper 的时间到时触发, 重复的再排下一次
		ShadowAlarmManager.setAutoSchedule(true);
	}

	/** 按 manifest 的 MAIN/LAUNCHER 启动 */
	public Activity launch() {
		// getLaunchIntentForPackage returns an intent with the launcher's component set, which
		// start requires.
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			// Only intents with an explicit component can be started here; pump diverts the others
			// to outside.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			// The condition only holds for singleTask targets, so every other launch mode creates
			// a new instance. For example, with the stack [Main, A, B] and a singleTask Main, A
			// and then B are finished and removed one at a time, and Main receives the intent
			// through newIntent instead of a new instance being built.
			for (int i = stack.size() - 1; i >= 0 && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK; i--) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i + 1) {
						stack.get(i + 1).get().finish();
						removeFinished();
					}
					stack.get(i).newIntent(intent);
					return stack.get(i).get();
				}
			}
			// The order mirrors a device. The old top pauses first, setup then takes the new
			// activity through create and resume, and only after that is the old top stopped and
			// recorded in stopped so it can be restarted later.
			ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (below != null) {
				below.pause();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(c);
			c.setup();
			if (below != null) {
				below.stop();
				stopped.add(below);
			}
			return c.get();
		} catch (Exception e) {
			// Failures such as an unknown class or an unresolvable component are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** 运行 ms 毫秒: 主线程的消息与后台线程一起走 */
	public void run(long ms) {
		// Time here is real wall-clock time. Each step advances the main looper's clock by 50 ms
		// and sleeps 50 ms so worker threads can run. The loop body runs at least once, so run(0)
		// still performs one step and one pump.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			pump();
		} while (System.currentTimeMillis() < end);
	}

	/** 运行到 top 是 cls 的实例 (至多 ms 毫秒) */
	public Activity runUntil(Class<?> cls, long ms) {
		long end = System.currentTimeMillis() + ms;
		// top is checked before each run(100), so a matching top costs no extra waiting, but the
		// final run(300) always runs. The method returns whatever is on top even when cls never
		// appeared within ms.
		while (!cls.isInstance(top()) && System.currentTimeMillis() < end) {
			run(100);
		}
		run(300);
		return top();
	}

	/** 处理应用启动、停止、结束的组件 */
	@SuppressWarnings("unchecked")
	public void pump() {
		// Stopped services are handled before started ones. A stop intent without a component, or
		// for a class that has no controller here, does nothing.
		ShadowApplication sa = shadowOf(app);
		Intent i;
		while ((i = sa.getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(i.getComponent() == null ? null : classOf(i));
			if (c != null) {
				c.destroy();
			}
		}
		while ((i = sa.getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) classOf(i);
			ServiceController<? extends Service> c = services.get(cls);
			if (c == null) {
				// The service is created only once, and later starts reuse it; every start passes
				// flags 0 and start id 1.
				c = Robolectric.buildService(cls, i).create();
				services.put(cls, c);
			}
			c.withIntent(i).startCommand(0, 1);
		}
		// Finished activities leave the stack before new ones start, so a new activity is placed
		// above the right entry and a finished one is not paused again by start.
		removeFinished();
		while ((i = sa.getNextStartedActivity()) != null) {
			// Intents without a component are recorded in launch order and are not started.
			if (i.getComponent() == null) {
				outside.add(i);
				continue;
			}
			start(i);
			// A request code of 0 or more marks startActivityForResult. The new top is linked to
			// its intent so that its result is delivered to the activity directly below it when it
			// finishes.
			if (requestCode(i) >= 0) {
				forResult.put(stack.get(stack.size() - 1), i);
			}
			// Removes anything that finished while this start ran, such as an activity that
			// finished right after launching the new one, before the next intent is handled.
			removeFinished();
		}
		// ActivityManager.getRunningTasks: 栈顶的 Activity 所在的任务
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		// The task list is replaced on every pump. It holds one task whose top is the stack top,
		// or no task at all when the stack is empty.
		if (top() != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top().getComponentName();
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** 应用启动 intent 时的 requestCode (startActivity 为 -1) */
	private static int requestCode(Intent i) {
		// Uses reflection by method and field name on Robolectric's instrumentation shadow, so a
		// rename inside Robolectric breaks this lookup.
		Object started = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
				"getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, i));
		return ReflectionHelpers.<Integer>getField(started, "requestCode");
	}

	public <T extends Service> T service(Class<T> cls) {
		// Returns null when pump has not started a service of that class, and again after it is
		// stopped, because pump removes destroyed services from the map.
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : cls.cast(c.get());
	}

	private Class<?> classOf(Intent i) {
		try {
			// Requires the intent to have a component; a class that is missing fails the caller
			// with an unchecked exception.
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private void removeFinished() {
		// Walks from the top down, so removing index i never shifts an entry that has not been
		// visited yet.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				// wasTop decides whether the activity below becomes visible and has to be
				// restarted and resumed.
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				// An activity still in stopped has already passed onStop; otherwise it is paused
				// and stopped here before it is destroyed.
				if (!stopped.remove(c)) {
					c.pause().stop();
				}
				ActivityController<? extends Activity> below = i > 0 ? stack.get(i - 1) : null;
				// The activity below is restarted only if this host stopped it; stopped.remove
				// both tests for that and clears the entry.
				boolean resume = wasTop && below != null && stopped.remove(below);
				if (resume) {
					below.restart();
				}
				// 结果在启动者恢复之前交给它 (没有 setResult 时为 RESULT_CANCELED)
				Intent request = forResult.remove(c);
				if (request != null && below != null) {
					// The result code and data are read from the finishing activity's shadow and
					// delivered to whichever activity is now directly below it.
					shadowOf(below.get()).receiveResult(request, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
				}
				if (resume) {
					below.resume();
				}
				if (!(c.get() instanceof MainActivity)) {
					// Receivers are matched before destroy, while the fragments still report this
					// activity as theirs. Any of them still registered after onDestroy are
					// unregistered, and the loop iterates over a copy so it never changes the
					// registered list while reading it.
					List<BroadcastReceiver> leaked = receiversOf(c.get());
					c.destroy();
					for (ShadowApplication.Wrapper w : new ArrayList<ShadowApplication.Wrapper>(shadowOf(app).getRegisteredReceivers())) {
						if (leaked.contains(w.broadcastReceiver)) {
							app.unregisterReceiver(w.broadcastReceiver);
						}
					}
				}
			}
		}
	}

	/** 屏幕上看得见的文字 */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// An INVISIBLE or GONE view contributes nothing, and neither does any of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Empty text falls back to the hint, so an empty EditText reports its placeholder; a view
		// with neither adds nothing.
		if (v instanceof TextView) {
			CharSequence s = ((TextView) v).getText();
			if (s == null || s.length() == 0) {
				s = ((TextView) v).getHint();
			}
			if (s != null && s.length() > 0) {
				out.add(s.toString());
			}
		}
		// The walk is depth-first in child order, so the strings come out in hierarchy order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** 手指在 v 上从 fromY 竖着拖到 toY 再抬起 */
	public static void drag(View v, int fromY, int toY) {
		// All events share the down time t and x = 100. There are ten moves 20 ms apart, then the
		// up at t+300. For example, a drag from 800 to 200 moves through 740, 680 and so on down
		// to 200, so the last move already reaches toY.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** 列表滚到第 position 行 (之后的一次布局里) */
	public static void scrollTo(ListView lv, int position) {
		// setSelection only takes effect on the next layout. Forcing a measure and layout at the
		// list's current size applies it now, so the children become the rows starting at
		// position.
		lv.setSelection(position);
		lv.forceLayout();
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
	}

	/** 设备的位置: 像 Android 那样授予定位权限, GPS 报告 lat/lng */
	public void locate(double lat, double lng) {
		// The permissions are granted before the fix is reported. The fix carries the current
		// wall-clock time and elapsed-realtime stamp and goes to the location service shadow as a
		// GPS location with 10 m accuracy.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/**
	 * Android 销毁 Activity 时注销它没有注销的广播接收者: 这里是 Activity 或它的 Fragment 的内部类
	 * (Robolectric 的各 Context 共用一个 ContextImpl, 分不出是谁注册的)
	 */
	private List<BroadcastReceiver> receiversOf(Activity a) {
		// For each registered receiver, this follows the chain of enclosing instances through
		// this$0 fields. The walk stops when it reaches the activity, a Fragment attached to it,
		// or an object without that field. For example, an anonymous receiver inside a fragment of
		// a has this$0 set to the fragment, whose getActivity() is a, so the receiver is returned.
		// Static nested receivers have no this$0 and never match.
		List<BroadcastReceiver> out = new ArrayList<BroadcastReceiver>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			Object o = w.broadcastReceiver;
			while (o != null && o != a && !(o instanceof Fragment && ((Fragment) o).getActivity() == a)) {
				try {
					Field f = o.getClass().getDeclaredField("this$0");
					f.setAccessible(true);
					o = f.get(o);
				} catch (Exception e) {
					o = null;
				}
			}
			if (o != null) {
				out.add(w.broadcastReceiver);
			}
		}
		return out;
	}
}
