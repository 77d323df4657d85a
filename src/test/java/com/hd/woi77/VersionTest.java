/*
 * Tests the app's update check against the backend. query passes an installed version name to
 * Api.VERSION_CHECK and returns the server's answer as a map, and prompt finds the update dialog
 * among Robolectric's shown dialogs. The first test keeps the real installed version, accepts the
 * prompt, and checks that the downloaded APK matches the bytes served at the answer's url. The
 * second test sets the installed version to the newest one and expects no prompt, either at start
 * or from the profile row.
 */
package com.hd.woi77;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.hd.woi77.api.Api;
import com.hd.woi77.ui.fragment.ProfileFragment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 版本检查: 主界面启动时的更新提示与下载, "我的" 里当前版本一行 */
public class VersionTest extends AppTest {

	/** 服务器对 installed 版本的回答 */
	static Map<String, String> query(String installed) throws Exception {
		// The map's single key "version" carries the installed version name. The answer is read by
		// key: "version", "url" and "success".
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("version", installed);
		return Backend.call(Api.VERSION_CHECK, "VersionQuery", hm);
	}

	/** 显示着的更新提示 */
	static Dialog prompt() {
		// Dismissed dialogs can still be in this list, so each one must still be showing and carry
		// the update title. The title != null check skips dialogs that have no tvDialogTitile
		// view.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView title = (TextView) d.findViewById(R.id.tvDialogTitile);
			if (d.isShowing() && title != null && "软件版本更新".equals(title.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void newerVersionOnServerIsPromptedAndItsFileDownloaded() throws Exception {
		// This is the same version name the app reports. The first test relies on the server's
		// answer for it offering a newer version with a url.
		String installed = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
		Map<String, String> newest = query(installed);
		ProfileFragment p = ProfileTest.open(host, Backend.register("小明", "secret1"));
		// The prompt and the row's "升级" label can arrive in either order. The loop therefore
		// waits, up to 50 rounds of host.run(100), until both are present.
		for (int i = 0; i < 50 && (prompt() == null || !"升级".equals(p.tv_dqbb.getText().toString())); i++) {
			host.run(100);
		}
		assertEquals("升级", p.tv_dqbb.getText().toString());
		Dialog d = prompt();
		assertNotNull("MainActivity 的检查没有提示", d);
		d.findViewById(R.id.btnPositive).performClick();
		Intent install = null;
		// After each round the loop rescans host.outside, and the last ACTION_VIEW intent found
		// wins. If none arrives within 100 rounds, install stays null and install.getType() fails
		// the test.
		for (int i = 0; i < 100 && install == null; i++) {
			host.run(100);
			for (Intent o : host.outside) {
				install = Intent.ACTION_VIEW.equals(o.getAction()) ? o : install;
			}
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Comparing against the bytes fetched directly from the answer's url proves the download
		// wrote the whole file unchanged to the path in the intent.
		byte[] served = new URL(newest.get("url")).openStream().readAllBytes();
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// 当前版本一行也提示
		d.dismiss();
		p.contentview.findViewById(R.id.ll_dqbb).performClick();
		assertNotNull(prompt());
	}

	@Test
	public void sameVersionIsNotPrompted() throws Exception {
		// Asking with "0" yields the newest version name. Writing it into the shadowed package
		// info makes the app report exactly that version.
		String newest = query("0").get("version");
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionName = newest;
		assertEquals("1", query(newest).get("success"));
		ProfileFragment p = ProfileTest.open(host, Backend.register("小明", "secret1"));
		// The loop waits for the row to show the version text itself rather than "升级".
		for (int i = 0; i < 50 && !newest.equals(p.tv_dqbb.getText().toString()); i++) {
			host.run(100);
		}
		assertEquals(newest, p.tv_dqbb.getText().toString());
		assertNull(prompt());
		p.contentview.findViewById(R.id.ll_dqbb).performClick();
		assertNull(prompt());
	}
}
