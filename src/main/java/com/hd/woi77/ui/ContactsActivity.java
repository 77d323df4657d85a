/*
 * Hosts the contacts list fragment under a title bar whose right button opens the add-friend
 * screen, and keeps an application-wide flag set while this screen is alive.
 */
package com.hd.woi77.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.ui.fragment.ContactsFragment;

/**
 * 好友列表界面
 * 
 */
public class ContactsActivity extends BaseTitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("好友列表");
		// The fragment is added only on a fresh start; after a restore the fragment manager brings
		// it back itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()	
					.replace(R.id.layoutContent, new ContactsFragment()).commit();
		}
		
		getRightImageButton(R.drawable.addfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactsActivity.this, SelectAddFriendActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		// Set on every resume but cleared only in onDestroy, so the flag stays true while paused.
		MainApplication.getInstance().setContactActivityOnLunching(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		MainApplication.getInstance().setContactActivityOnLunching(false);
		super.onDestroy();
	}
}
