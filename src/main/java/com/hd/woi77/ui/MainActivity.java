/*
 * Main screen: a FragmentTabHost with home, chat-list and profile tabs. Selecting the chat or
 * profile tab without a logged-in member snaps back to home and opens IdLoginActivity. Two cursor
 * loaders (id 4 for unread messages, id 5 for unread notices) feed one badge count on the chat
 * tab. A member-change broadcast restarts both loaders; the receiver is registered once from the
 * first onResume. Back while logged in sends the app to the home screen, while logged out it
 * finishes. onDestroy clears image memory, stops BaiduMapService and ends the process.
 */
package com.hd.woi77.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.VersionChecker;
import com.hd.woi77.cn.sharesdk.onekeyshare.OnekeyShare;
import com.hd.woi77.common.Woi77Dialog;
import com.hd.woi77.im.IMMsgDataHelper;
import com.hd.woi77.im.IMNoticeDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.service.BaiduMapService;
import com.hd.woi77.ui.fragment.ChatListFragment;
import com.hd.woi77.ui.fragment.MainHomeFragment;
import com.hd.woi77.ui.fragment.ProfileFragment;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.image.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseTitleActivity {
	public FragmentTabHost mTabHost;
	
	
	private Woi77Dialog dialog;
	View IMindicator;
	/**
	 * newFriendCount comes from loader 5, msgCount from loader 4, and notifyCount is their sum
	 * shown on the badge.
	 */
	private int notifyCount,newFriendCount,msgCount;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Precondition: the launching intent must carry extras. The reminder dialog appears only
		// when isregister is true and shows the current member's phone number.
		if(getIntent().getExtras().getBoolean("isregister")){
			Member m = MainApplication.getInstance().getMember();
			new AlertDialog.Builder(this)
			.setTitle("请记住")
			.setMessage("您的账号："+m.getPhone()+"\n"+"您的密码：123456")
			.setPositiveButton("我记住了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				 dialog.cancel();
				}
			}).show();
		}
		setContentView(R.layout.main_tab_layout);
		hideTitle();
		builTabHost();
		new VersionChecker(this).check();
	}
	
	private View indicator = null;

	
	


	private WebView webView;

	
	private void builTabHost() {
		/* init FragmentTabHost */
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab call; fragments are placed in the realtabcontent
		// container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setGravity(Gravity.CENTER_VERTICAL);
		// hide divider
		hideDivider();
		// add tap
		indicator = getIndicatorView(R.layout.tab_1_layout);
		// indicator is reused for tabs 1 and 3, while the chat tab's indicator is kept in
		// IMindicator.
		mTabHost.addTab(mTabHost.newTabSpec("tab_1").setIndicator(indicator),
				MainHomeFragment.class, null);
		IMindicator = getIndicatorView(R.layout.tab_2_layout);
		mTabHost.addTab(mTabHost.newTabSpec("tab_2").setIndicator(IMindicator),
				ChatListFragment.class, null);
		indicator = getIndicatorView(R.layout.tab_3_layout);
		mTabHost.addTab(mTabHost.newTabSpec("tab_3").setIndicator(indicator),
				ProfileFragment.class, null);

		// The first tab is selected before the listener is attached, so this initial selection
		// skips the login check.
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Member m = MainApplication.getInstance().getMember();
				if (m == null) {
					// Re-selecting tab_1 fires onTabChanged again with tab_1, which falls through
					// without action, so there is no loop.
					if (tabId.equals("tab_2") || tabId.equals("tab_3")) {
						mTabHost.setCurrentTabByTag("tab_1");
						startActivity(new Intent(MainActivity.this,IdLoginActivity.class));
						overridePendingTransition(R.anim.anim_activity_bottom_open_enter, R.anim.anim_activity_bottom_open_exit);
					}
				}
			};
		});
	}

	@SuppressLint("NewApi")
	private void hideDivider() {
		mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
	}

	private View getIndicatorView(int layoutId) {
		View v = getLayoutInflater().inflate(layoutId, null);
		return v;
	}
	
	LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Returns null when no member is logged in or the id is neither 4 nor 5.
			CursorLoader loader = null;
			Member m = MainApplication.getInstance().getMember();
			if (m != null) {
				switch (id) {
				case 4:// 新消息
					loader = new IMMsgDataHelper(getApplicationContext())
							.getUnReadLoader(m.getUserName());
					break;
				case 5:
					IMNoticeDataHelper notice = new IMNoticeDataHelper(
							getApplicationContext());
					loader = notice.getUnreadCursor(m.getUserName());
					break;
				}
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			TextView tv = (TextView) mTabHost.getChildAt(1).findViewById(
					R.id.ivTips);
			// Each loader updates only its own count and the sum is recomputed. Example: 3 notices
			// and 2 messages give notifyCount 5 and the badge reads "5"; any sum of 99 or more,
			// including exactly 99, reads "99+".
			if (loader.getId() == 5)
				newFriendCount = cursor.getCount();
			else
				msgCount = cursor.getCount();
			notifyCount = newFriendCount + msgCount;

			if (notifyCount != 0) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			tv.setText(notifyCount >= 99 ? "99+" : notifyCount + "");
			LogUtil.d("消息数:" + notifyCount);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// A reset hides the badge without zeroing the stored counts.
			mTabHost.getChildAt(1).findViewById(R.id.ivTips)
					.setVisibility(View.GONE);
		}
	};

	
	private void initNewsLoader() {
		LoaderManager manager = getSupportLoaderManager();
		// On repeated calls from onResume, initLoader reuses existing loaders instead of creating
		// new ones.
		manager.initLoader(5, null,
				callback);
		manager.initLoader(4, null, callback);
		IntentFilter intent = new IntentFilter("com.hd.woi66.broadcast.memberchange");

		// 每次 onResume 都会来这里: 接收者只注册一次
		if (newsReceiver != null) {
			return;
		}
		registerReceiver(newsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only loaders that already exist are restarted; both are restarted because the
				// unread queries are tied to the member's username.
				if(getSupportLoaderManager().getLoader(4)!=null)
					getSupportLoaderManager().restartLoader(4, null, callback);
				if(getSupportLoaderManager().getLoader(5)!=null)
					getSupportLoaderManager().restartLoader(5, null, callback);
			}
		}, intent);
	}

	private BroadcastReceiver newsReceiver;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down is intercepted and super is not called, so the default back handling is
		// skipped and backToHome decides what happens.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backToHome();
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
	
	
	
	public void backToHome(){
		// With no member the activity finishes. Otherwise the launcher home screen is brought up
		// in a new task, leaving this activity in the background.
		if(MainApplication.getInstance().getMember() == null){
			finish();
		}else{
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);    
			startActivity(i);
		}
		
	}
	
	
	/**
	 * 返回键退出
	 */
	private void BackDialog() {
		dialog = new Woi77Dialog(MainActivity.this);
		dialog.setListener(new Woi77Dialog.MyDialogListener() {
			
			@Override
			public void onClick(View view, Woi77Dialog dialog) {
				switch(view.getId()){
				// Yes closes the dialog and goes through backToHome; No only closes it.
				case R.id.bt_yes:
					dialog.cancel();
					backToHome();
					break;
				case R.id.bt_no:
					dialog.cancel();
					break;
				}		
			}
		});
		dialog.show();
		// The edit field is hidden and the title set after show().
		dialog.et.setVisibility(View.GONE);
		dialog.tv_title.setText("是否退出");
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private boolean isOnPause = false;
	
	@Override
	protected void onResume() {
		super.onResume();	
		// Runs on every resume; the null check on newsReceiver inside keeps the receiver
		// registration to one.
		initNewsLoader();
		
		NotificationManager notificationManager = (NotificationManager) MainActivity.this
		.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app posted each time the main screen returns to the
		// foreground.
		notificationManager.cancelAll();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isOnPause = false;
		// Cleanup runs before System.exit because the exit ends the process and nothing after it
		// runs.
		ImageLoader mImageLoader = new ImageLoader(MainActivity.this);
		mImageLoader.clearMemory();
		Intent intent = new Intent(this, BaiduMapService.class);
		stopService(intent);
		System.exit(0);
	}
	

	/**
	 * 分享操作
	 */
	private void showShare(String text,String url) {
		// Initializes ShareSDK itself instead of relying on another screen having done it.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://www.share-site.example/");
		// text是分享文本
		oks.setText(text);
		// comment是我对这条分享的评论
		oks.setComment("我是测试评论文本");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.share-site.example/");
		// 启动分享GUI
		oks.show(this);
	}
	/**
	 * Returns null if the asset cannot be opened (the IOException is printed) or the stream does
	 * not decode to a bitmap.
	 */
	private Bitmap getImageFromAssetsFile(String fileName)
    {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return image;
    }
	 
	
}
