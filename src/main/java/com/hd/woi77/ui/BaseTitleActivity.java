/*
 * Base for activities that share a title bar. onCreate inflates base_activity_layout, and the
 * overridden setContentView methods place a subclass layout inside its layoutContent container
 * instead of replacing the whole window. Subclasses must call super.onCreate before setContentView
 * or setTitle, because both use views found there. The class also offers a progress dialog, a
 * right-hand image button, keyboard hiding on pause, and a static counter of started activities
 * that drives foreground and background hooks.
 */
package com.hd.woi77.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.woi77.R;
import com.hd.woi77.common.LoadDialog;
import com.hd.woi77.utils.LogUtil;

/**
 * 带有标题头的Activity
 */
public abstract class BaseTitleActivity extends FragmentActivity {

    private RelativeLayout layoutContent;
    private TextView tvTitle;
    private ImageButton btnBack;
    private ImageButton btnRight;
    private RelativeLayout mainTitle;
    private LoadDialog mProgessDialog;

    /**
     * Only the back button is handled; it closes the current activity.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.setContentView is called because this class's own override adds into
        // layoutContent, which is still null at this point.
        super.setContentView(R.layout.base_activity_layout);
        findView();
        initView();
    }

    /**
     * 隐藏title栏
     */
    public void hideTitle() {
        mainTitle.setVisibility(View.GONE);
    }
    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // A null view is ignored; otherwise the view is added beside earlier content rather than
        // replacing it.
        if (view != null) {
            layoutContent.addView(view, params);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    @Override
    public void setTitleColor(int textColor) {
        tvTitle.setTextColor(textColor);
    }

    @Override
    public void setContentView(int layoutResID) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflates with no parent, then attaches at full size; calling this twice stacks both
        // layouts in the container.
        layoutContent.addView(View.inflate(this, layoutResID, null), params);
    }

    private void findView() {
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnRight = (ImageButton) findViewById(R.id.btnRight);

        mainTitle = (RelativeLayout) findViewById(R.id.includeHead);
        btnBack.setOnClickListener(mClickListener);
    }
    
    /**
     * 设置右边按钮图片并显示该按钮
     */
    public ImageButton getRightImageButton(int backgroundResource) {
        // The right button stays hidden until a subclass calls this; the caller attaches its own
        // click listener to the returned button.
        btnRight.setImageResource(backgroundResource);
        btnRight.setVisibility(View.VISIBLE);
        return btnRight;
    }

    private void initView() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatWrapper.onPause(this);
        // 隐藏输入法
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatWrapper.onResume(this);
    }

    public void showProgess() {
        // A new dialog is created only when none is showing, so repeated calls don't stack
        // dialogs.
        if (mProgessDialog == null || !mProgessDialog.isShowing()) {
            mProgessDialog = new LoadDialog(this);
            mProgessDialog.show();
        }
    }

    public void dismissProgessDialog() {
        if (mProgessDialog != null && mProgessDialog.isShowing()) {
            mProgessDialog.dismiss();
        }
    }

    //Activity计数，判断在前台还是后台
    private static long startedActivityCount = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // The counter is static, so it is shared by every subclass. The next activity's onStart
        // runs before the previous one's onStop, so switching screens goes 1 to 2 to 1 and fires
        // neither hook.
        startedActivityCount += 1;
        LogUtil.v("onStart()=====" + startedActivityCount);
        if (1 == startedActivityCount) {
            applicationDidEnterForeground();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        startedActivityCount -= 1;
        LogUtil.v("onStop()=====" + startedActivityCount);
        // Reaches 0 when the last started activity of this class stops; activities not extending
        // this class are not counted.
        if (0 == startedActivityCount) {
            applicationDidEnterBackground();
        }
    }

    /**
     * Empty hooks; subclasses override them to react to the app moving to the foreground or
     * background.
     */
    protected void applicationDidEnterForeground() {
    }

    protected void applicationDidEnterBackground() {
    }
}
