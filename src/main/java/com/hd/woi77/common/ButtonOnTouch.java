/*
 * Gives a view a pressed-shrink effect. On touch down its fixed width and height each drop by 10
 * px, and on up or cancel they grow back by 10 px.
 */
package com.hd.woi77.common;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ButtonOnTouch {

	public static void InitOntouch(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The view's parent must be a LinearLayout, since its layout params are cast to
				// that type.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
						.getLayoutParams();
				// match_parent / wrap_content 没有可缩的尺寸; 不可点击的控件收不到抬起, 不缩
				if (params.width < 0 || params.height < 0 || !v.isClickable()) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					params.height = params.height - 10;
					params.width = params.width - 10;
					v.setLayoutParams(params);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					params.height = params.height + 10;
					params.width = params.width + 10;
					v.setLayoutParams(params);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					params.height = params.height + 10;
					params.width = params.width + 10;
					v.setLayoutParams(params);
				}
				// Returning false leaves the event unconsumed, so normal click handling still
				// runs; for example, a 100x40 view becomes 90x30 while pressed.
				return false;
			}
		});
	}
}
