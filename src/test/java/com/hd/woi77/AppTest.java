package com.hd.woi77;

import com.hd.woi77.im.XmppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 测试的共同部分: 每个测试一个 AppHost, 结束时关掉上一个测试的 XMPP 连接 (XmppManager 是静态单例) */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AppHost host;

	@Before
	public void setUpHost() {
		host = new AppHost();
	}

	@After
	public void closeXmpp() {
		XmppManager.getInstance().closeConnection();
		Backend.closeXmpp();
	}
}
