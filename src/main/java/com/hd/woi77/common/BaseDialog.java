/*
 * A styled alert dialog whose setters return the dialog so calls can be chained. The constructor
 * loads two scale animations and inflates a layout with a title, a message, a content area and two
 * buttons. Each setter fills one of those parts and makes it visible. Showing the dialog plays the
 * scale-in animation on the content view. Either button dismisses the dialog and then calls its
 * listener with the dialog. addEditText and newEditText build edit fields styled from app
 * resources, and the last field added is kept for getDefaultEditText.
 */
package com.hd.woi77.common;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.woi77.R;
import com.hd.woi77.utils.OptAnimationLoader;

import m.framework.utils.Utils;

/**
 * <p>
 * 类名: BaseDialog.java
 * </p>
 * <p>
 * 类描述: 基本对话框
 * </p>
 */
public class BaseDialog extends Dialog {

	/**
	 * Kept for newEditText, which builds views and reads colors from it.
	 */
	private Context mContext;

	/**
	 * The window's content frame: it is the target of the scale-in animation, and its message
	 * queue runs the deferred dismissal.
	 */
	private View mDialogView;

	private Button btnNegative, btnPositive;

	private LinearLayout dialogContent;

	private TextView tvTitle, tvDialogMessage;

	private EditText mEditText;

	private AnimationSet mScaleInAnim;

	private AnimationSet mScaleOutAnim;

	/**
	 * Either listener may be null, and then a click only dismisses the dialog.
	 */
	private OnBaseDialogClickListener mNegativeListener, mPositiveListener;

	/**
	 * The context must be a FragmentActivity, because createView casts it to one to read the
	 * display width.
	 */
	public BaseDialog(Context context) {
		super(context, R.style.BaseDialog);
		mContext = context;
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		mScaleInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.dialog_scale_in);
		mScaleOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.dialog_scale_out);
		// When the scale-out animation ends, the real dismissal is posted to the content view's
		// queue, so it runs after the animation callback returns. BaseDialog.super.dismiss calls
		// Dialog's version directly, not this class's override.
		mScaleOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mDialogView.post(new Runnable() {

					@Override
					public void run() {
						BaseDialog.super.dismiss();
					}
				});

			}
		});
		createView(context);
	}

	/**
	 * <p>
	 * 方法名: createView
	 * </p>
	 * <p>
	 * 描述: 创建页面视图
	 * </p>
	 */
	private void createView(Context context) {
		// The window height wraps its content, and the width is 80% of the default display width,
		// cut to an int: a 1080 px display gives 864 px.
		Window dialogWindow = getWindow();
		WindowManager m = ((FragmentActivity) context).getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = (int) (d.getWidth() * 0.8);
		dialogWindow.setAttributes(p);

		setContentView(R.layout.base_dialog_layout);

		mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
		btnNegative = (Button) findViewById(R.id.btnNegative);
		btnPositive = (Button) findViewById(R.id.btnPositive);
		dialogContent = (LinearLayout) findViewById(R.id.dialogContent);
		tvTitle = (TextView) findViewById(R.id.tvDialogTitile);
		tvDialogMessage = (TextView) findViewById(R.id.tvDialogMessage);

		// Dismissal comes before the listener call, so the listener runs with the dialog already
		// closing.
		btnPositive.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mPositiveListener != null)
					mPositiveListener.onClick(BaseDialog.this);
			}
		});
		btnNegative.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mNegativeListener != null)
					mNegativeListener.onClick(BaseDialog.this);
			}
		});
	}

	@Override
	protected void onStart() {
		mDialogView.startAnimation(mScaleInAnim);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * <p>
	 * 方法名: setTitleText
	 * </p>
	 * <p>
	 * 描述: 设置弹出dialog的标题
	 * </p>
	 * 
	 * @param text
	 * @return
	 */
	public BaseDialog setTitleText(CharSequence text) {
		// The null checks only matter if the layout lacks that id; the setter then does nothing
		// but still returns this for chaining.
		if (tvTitle != null) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(text);
		}
		return this;
	}

	/**
	 * <p>
	 * 方法名: setMessage
	 * </p>
	 * <p>
	 * 描述: 设置dialog的内容区域
	 * </p>
	 * 
	 * @param text
	 * @return
	 */
	public BaseDialog setMessage(CharSequence text) {
		if (tvDialogMessage != null) {
			tvDialogMessage.setVisibility(View.VISIBLE);
			tvDialogMessage.setText(text);
		}
		return this;
	}

	/** 
	* <p>方法名: addView</p> 
	* <p>描述: 在dialog的contentView添加一个view</p> 
	* @param view
	* @return
	*/ 
	public BaseDialog addView(View view){
		if (dialogContent != null) {
			dialogContent.setVisibility(View.VISIBLE);
			dialogContent.addView(view);
		}
		return this;
	}

	/**
	 * <p>
	 * 方法名: addEditText
	 * </p>
	 * <p>
	 * 描述: 返回自定义的editText样式
	 * </p>
	 * 
	 * @param hint
	 *            editText的hint显示
	 * @return 设置完成后的EditText
	 */
	public EditText addEditText(CharSequence hint) {
		// Replaces any earlier field in mEditText, so getDefaultEditText returns only the latest
		// one. When dialogContent is null the field is still created and returned, just not
		// attached.
		mEditText = newEditText(null);
		if (dialogContent != null) {
			dialogContent.setVisibility(View.VISIBLE);
			mEditText.setHint(hint);
			mEditText.setSingleLine(true);
			dialogContent.addView(mEditText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		return mEditText;
	}

	/**
	 * This overload only shows the button and stores the listener; the button keeps the text the
	 * layout gives it.
	 */
	public BaseDialog setPositiveButton(OnBaseDialogClickListener listener) {
		if (btnPositive != null)
			btnPositive.setVisibility(View.VISIBLE);
		mPositiveListener = listener;
		return this;
	}

	public BaseDialog setPositiveButton(CharSequence text, OnBaseDialogClickListener listener) {
		if (btnPositive != null) {
			btnPositive.setVisibility(View.VISIBLE);
			btnPositive.setText(text);
		}
		mPositiveListener = listener;
		return this;
	}

	public BaseDialog setNegativeButton(OnBaseDialogClickListener listener) {
		if (btnNegative != null)
			btnNegative.setVisibility(View.VISIBLE);
		mNegativeListener = listener;
		return this;
	}

	public BaseDialog setNegativeButton(CharSequence text, OnBaseDialogClickListener listener) {
		if (btnNegative != null) {
			btnNegative.setVisibility(View.VISIBLE);
			btnNegative.setText(text);
		}
		mNegativeListener = listener;
		return this;
	}

	public interface OnBaseDialogClickListener {

		public void onClick(BaseDialog dialog);

	}

	/**
	 * <p>
	 * 方法名: getDefaultEditText
	 * </p>
	 * <p>
	 * 描述: 获取默认的EditText
	 * </p>
	 * 
	 * @return mEditText 创建的EditText
	 */
	public EditText getDefaultEditText() {
		// Null until addEditText has been called.
		return mEditText;
	}

	/**
	 * <p>
	 * 方法名: newEditText
	 * </p>
	 * <p>
	 * 描述: 获取自定义的EditText
	 * </p>
	 * 
	 * @param hint
	 *            EditText的hint内容
	 * @return edt 自定义的EditText
	 */
	public EditText newEditText(CharSequence hint) {
		// Builds a detached field with 15sp text, the bg_edt background, dialog font colors,
		// full-width wrap-height params and a 4dp top and 2dp bottom margin. The caller decides
		// where to add it.
		EditText edt = new EditText(mContext);
		edt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		edt.setBackgroundResource(R.drawable.bg_edt);
		edt.setTextColor(mContext.getResources().getColor(R.color.font_dialog));
		edt.setHintTextColor(mContext.getResources().getColor(R.color.font_light_gray));
		edt.setHint(hint);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, Utils.dipToPx(mContext, 4), 0, Utils.dipToPx(mContext, 2));
		edt.setLayoutParams(lp);
		return edt;
	}

}
