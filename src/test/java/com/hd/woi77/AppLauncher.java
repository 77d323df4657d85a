package com.hd.woi77;

import android.app.Activity;

import com.hd.woi77.ui.WelcomeActivity;

import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动应用 (README: 启动命令): Robolectric 按 manifest 建 MainApplication, 以 launcher 的 intent 启动
 * MAIN/LAUNCHER 的 Activity, 像设备那样运行主线程 (含欢迎页 2 秒的交接与已存会员的自动登录),
 * 打印所显示的 Activity 与其文字.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		run(new AppHost(), System.out);
	}

	/** 启动并打印欢迎页, 再运行到它交出去后打印显示的页面 */
	public static Activity run(AppHost host, PrintStream out) {
		print(host.launch(), out);
		host.run(2500);
		long end = System.currentTimeMillis() + 20000;
		while (host.top() instanceof WelcomeActivity && System.currentTimeMillis() < end) {
			host.run(200);
		}
		host.run(1000);
		print(host.top(), out);
		return host.top();
	}

	static void print(Activity a, PrintStream out) {
		out.println("== " + (a == null ? "(none)" : a.getClass().getName()));
		if (a != null) {
			for (String s : AppHost.texts(a.getWindow().getDecorView())) {
				out.println("   " + s);
			}
		}
	}
}
