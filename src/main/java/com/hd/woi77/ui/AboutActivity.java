/*
 * About screen shown inside the titled base layout. onClick reacts only to the version row, and
 * only by showing a short "checking version" toast; no request is made.
 */
package com.hd.woi77.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.hd.woi77.R;

public class AboutActivity extends BaseTitleActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
    initView();
  }

  private void initView() {
    setTitle("关于");
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.llVersionChecker:
        checkVersion();
        break;
    }
  }

  private void checkVersion() {
    Toast.makeText(getApplicationContext(), "版本检查中", Toast.LENGTH_SHORT).show();
  }
}
