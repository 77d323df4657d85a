/*
 * A loading-indicator dialog. The two-argument constructor inflates the load layout with its
 * spinner image and stops a touch outside from closing the dialog, and show starts the loading_xz
 * animation on that image once the window is showing. The one-argument constructor uses the
 * LoadDialog style. The protected three-argument constructor sets no content view.
 */
package com.hd.woi77.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.hd.woi77.R;

/**Title:【Class】 LoadDialog 
 * Description:加载样式
 */
public class LoadDialog extends Dialog{
	private ImageView iv;
	private AnimationDrawable mAnimationDrawable;

	public LoadDialog(Context context, int theme) {
		super(context, theme);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.load, null);
		iv = (ImageView) view.findViewById(R.id.waiting_iv);
		iv.setImageResource(R.drawable.load_icon);
		setContentView(view);
		
		setCanceledOnTouchOutside(false);
	}

	protected LoadDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public LoadDialog(Context context) {
		this(context, R.style.LoadDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public void show() {
		super.show();
		// Each show loads a new animation instance from the resource.
		Animation rotateAnimation =AnimationUtils.loadAnimation(getContext(), R.anim.loading_xz);
		iv.startAnimation(rotateAnimation);
	}
	@Override
	public void dismiss(){
		super.dismiss();
		AnimationUtils.loadAnimation(getContext(), R.anim.loading_xz);
	}

}
