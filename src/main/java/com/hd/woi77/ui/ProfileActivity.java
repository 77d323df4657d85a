/*
 * Shows a member's profile, passed in the launching Intent as the serializable extra "user", and
 * lets the viewer chat with, befriend, rename or remove that member. onCreate binds the views and
 * chooses which controls show by comparing the member with the logged-in user and by isFriend().
 * loadData then fills in the text, the avatar, the logged-in user's balance and, in the
 * background, the member's role. The bottom button either opens ChatActivity or runs addUser,
 * which checks the typed coin amount against the stored balance and, when an amount is given,
 * sends a balance transfer over Volley before the XMPP friend request. The overflow popup leads to
 * the remark dialog and the delete dialog, and each does its XMPP and local database work on an
 * AsyncTask.
 */
package com.hd.woi77.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.BaseDialog;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.im.IMMsgDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.TransferMsg;
import com.hd.woi77.model.TransferResponse;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.NetCheck;
import com.hd.woi77.utils.UniqueIdUtil;
import com.hd.woi77.utils.XmlDocManager;
import com.hd.woi77.utils.image.ImageLoader;
import com.hd.woi77.utils.volley.MyStringRequest;
import com.hd.woi77.utils.volley.XmlRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import m.framework.utils.Utils;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;
import org.jivesoftware.smack.packet.Presence;

/**
 * Handles clicks only for btnBottom; the overflow button and the popup's items have their own
 * listeners.
 */
public class ProfileActivity extends BaseTitleActivity implements View.OnClickListener {
	private RelativeLayout rlAddFriendContent;
	private TextView tvDisplayName, tvNickname, tvUsername, tvBalance,
			tvRole;
	private ImageView ivAvatar;
	private Button btnBottom;
	private Bundle bundle;
	/**
	 * The member being shown, read from the "user" extra; updateContactRemarks changes its remarks
	 * in place and returns it as the activity result.
	 */
	private Member member;
	private EditText edtLB, edtMessage;
	private ImageButton btnPop;

	/**
	 * Created once in findView and reused each time the overflow button is tapped.
	 */
	private ProfileOverflowPopupWindow mPopupWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);
		// The launching Intent must carry the "user" extra, because findView reads
		// member.getUserName() without a null check.
		bundle = getIntent().getExtras();
		member = (Member) bundle.getSerializable("user");
		setTitle("会员资料");

		// findView must run before loadData, because loadData writes into the views that findView
		// binds.
		findView();
		loadData();
	}

	private void findView() {
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvDisplayName = (TextView) findViewById(R.id.tvName);
		tvNickname = (TextView) findViewById(R.id.tvNickName);
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvBalance = (TextView) findViewById(R.id.tvBalance);
		tvRole = (TextView) findViewById(R.id.tvRole);
		btnBottom = (Button) findViewById(R.id.btnBottom);
		btnBottom.setOnClickListener(this);
		rlAddFriendContent = (RelativeLayout) findViewById(R.id.rlAddFriendContent);
		edtLB = (EditText) findViewById(R.id.edtLB);
		edtMessage = (EditText) findViewById(R.id.edtMessage);
		mPopupWindow = new ProfileOverflowPopupWindow(this);
		btnPop = getRightImageButton(R.drawable.ic_action_overflow);
		btnPop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.showAsDropDown(btnPop);
			}
		});

		// 如果是我自己则隐藏底部按钮
		if (!member.getUserName().equals(
				MainApplication.getInstance().getMember().getUserName())) {
			// For another user, isFriend() of 0 shows the overflow menu and hides the amount and
			// message fields; any other value hides the menu and shows the fields that addUser
			// reads.
			if (member.isFriend() == 0) {
				rlAddFriendContent.setVisibility(View.GONE);
				btnPop.setVisibility(View.VISIBLE);
			} else {
				btnPop.setVisibility(View.INVISIBLE);
				rlAddFriendContent.setVisibility(View.VISIBLE);
			}
		} else {
			rlAddFriendContent.setVisibility(View.GONE);
			btnPop.setVisibility(View.INVISIBLE);
			btnBottom.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	private void loadData() {
		if (member != null) {
			// A non-empty remark becomes the main name and the nickname moves to a second line;
			// for example, remark "Al" with nickname "Alan" shows "Al" and "昵称:Alan".
			if (member.getRemarks() != null && !member.getRemarks().equals("")) {
				tvNickname.setVisibility(View.VISIBLE);
				tvDisplayName.setText(member.getRemarks());
				tvNickname.setText("昵称:" + member.getNickName());
			} else {
				tvDisplayName.setText(member.getNickName());
				tvNickname.setVisibility(View.GONE);
			}
			tvUsername.setText("" + member.getUserName());

			// The label matches the branch that onClick takes for the same isFriend() value.
			if (member.isFriend() == 0) {
				btnBottom.setText("发送消息");
			} else {
				btnBottom.setText("加为好友");
			}
			ImageLoader imageLoader = new ImageLoader(this);
			imageLoader.setFailBackgroup(R.drawable.default_user);
			imageLoader.setDefaultBackgroup(R.drawable.default_user);
			imageLoader.setDisplay(0);
			imageLoader.setBackgroup(member.getAvatar(), ivAvatar);
			// The balance shown is the logged-in user's, not the profile member's; see
			// updateLbBalance.
			updateLbBalance();
			// 获取商家还是普通会员
			AsynctaskUtils.executeAsyncTask(
					new AsyncTask<Object, Object, Map<String, String>>() {
						@Override
						protected Map<String, String> doInBackground(
								Object... params) {
							// Without an id, no request is sent and onPostExecute receives null,
							// so no role is set.
							if (member.getId() == null)
								return null;
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put("custId", "" + member.getId());
							String s = XmlUtil.getInstance()
									.noDESpackagingXML("BaseMessageByCurrorUser", hm);

							try {
								String ss = HttpConnectionUtils.getInstance()
										.post(Api.WEB_DATA,
												new StringEntity(s), "utf-8");
								Map<String, String> datas = XmlUtil
										.getInstance().getBody(ss);
								return datas;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Map<String, String> datas) {
							super.onPostExecute(datas);
							// The role text is set only for isMerchant "0", "1" or "2"; any other
							// value, an empty map or a failed request leaves tvRole as it was.
							if (datas != null && datas.size() != 0) {
								if ("0".equals(datas.get("isMerchant"))) {
									tvRole.setText("普通会员");
								} else if ("1".equals(datas.get("isMerchant"))
										|| "2".equals(datas.get("isMerchant"))) {
									tvRole.setText("商家会员");
								}
							}
						}
					});
		}
	}

	@Override
	public void onClick(View v) {

		// The network is checked before any button action, and addUser checks it again on its own.
		if (!NetCheck.isNetworkAvailable(this)) {
			Toast.makeText(this, "请先连接您的网络", Toast.LENGTH_SHORT).show();
		} else {
			switch (v.getId()) {
			case R.id.btnBottom:
				if (member.isFriend() == 0) {
					// 打开聊天窗口
					Intent intentChat = new Intent(this, ChatActivity.class);
					intentChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentChat.putExtra("user", member);
					startActivity(intentChat);
				} else {
					// The progress dialog shown here is closed on every exit from addUser, either
					// directly or through addUserSuccess.
					showProgess();
					addUser(member, edtLB.getText().toString().trim(),
							edtMessage.getText().toString().trim());
				}
				break;
			}
		}

	}

	/**
	 * Builds a presence of the given type addressed to the JID in to, and sends it on the
	 * application's XMPP connection.
	 */
	protected void sendSubscribe(Presence.Type type, String to) {
		Log.d("NoticeListAdapter", "回复一个presence信息给用户 type：" + type.toString());
		Presence presence = new Presence(type);
		presence.setTo(to);
		MainApplication.getInstance().getXmppManager().getConnection()
				.sendPacket(presence);
	}

	/**
	 * fee is the trimmed amount text and message is the trimmed message text, both taken from this
	 * screen's fields.
	 */
	private void addUser(final Member friend, String fee, final String message) {
		if (!NetCheck.isNetworkAvailable(this)) {
			Toast.makeText(this, "请先连接您的网络", Toast.LENGTH_SHORT).show();
			dismissProgessDialog();
			return;
		}
		// 判断余额是否足够
		if (!edtLB.getText().toString().trim().equals("")) {
			// The entered amount must parse as a whole number for Long.valueOf; an empty amount
			// skips the check. A balance not yet known counts as 0, as the balance label shows it.
			String balance = MainApplication.getInstance().getMember().getLbBalance();
			Long lb = Long.valueOf(balance == null || balance.equals("") ? "0" : balance);
			Long edtLb;
			try {
				edtLb = Long.valueOf(edtLB.getText().toString().trim());
			} catch (NumberFormatException e) {
				Toast.makeText(this, "请输入正确的溜币数", Toast.LENGTH_SHORT).show();
				dismissProgessDialog();
				return;
			}

			// Example: a stored balance of "100" with "150" entered gives 100 < 150, so the toast
			// shows and nothing is sent; entering "100" passes the check.
			if (lb < edtLb) {
				Toast.makeText(this, "余额不足无法完成操作", Toast.LENGTH_SHORT).show();
				dismissProgessDialog();
				return;
			}
		}

		// With no amount, the friend request goes out with a null fee and a null reqId, and
		// success is shown at once without waiting for any reply.
		if (fee == null || fee.equals("")) {
			MainApplication.getInstance().getXmppManager()
					.addUserWithLB(friend.getUserName(), null, null, message);
			addUserSuccess();
			// 转账
		} else {
			// In this branch, member is the logged-in user and shadows the field; friend is the
			// profile being added.
			final Member member = MainApplication.getInstance().getMember();
			final String feeValue = fee;
			TransferMsg body = new TransferMsg();
			body.setCustId(member.getId());
			body.setPassword(member.getPassword());
			body.setPayPassword(member.getPassword());
			body.setDestUsername(friend.getUserName());
			body.setSourceType(1);
			body.setFee(feeValue);
			body.setSourceId(UniqueIdUtil.getUniqueID(this));
			body.setOtherInfo("");
			String xml = XmlDocManager.parseInputXml(body, TransferMsg.class,
					"QbBalanceTransferReq");

			RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
			// With a fee, the friend request is sent only after the transfer succeeds, so it can
			// carry the transfer's reqId; on a refused transfer its message is shown, and on a
			// network error no friend request is sent and only the progress dialog closes.
			XmlRequest<TransferResponse> request = new XmlRequest<TransferResponse>(
					Api.TRANSFER_REQUEST,
					TransferResponse.class,
					xml,
					new Response.Listener<TransferResponse>() {

						@Override
						public void onResponse(TransferResponse response) {
							LogUtil.e("转账请求：" + response.getMsg());
							// 转账没有成功 (余额不足、密码错误...): 不发好友请求
							if (response.getSuccess() == null || response.getSuccess() != 0) {
								Toast.makeText(ProfileActivity.this, response.getMsg(), Toast.LENGTH_SHORT).show();
								dismissProgessDialog();
								return;
							}
							MainApplication.getInstance().getXmppManager()
									.addUserWithLB(friend.getUserName(),
											feeValue, response.getReqId(),message);
							addUserSuccess();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtil.e(error.getMessage());
							dismissProgessDialog();
						}
					});
			// Tagging the request with the activity lets the queue's cancelAll(tag) target this
			// screen's requests.
			request.setTag(this);
			mQueue.add(request);
		}
	}

	private void addUserSuccess() {
		Toast.makeText(ProfileActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
		Intent intent;
		// Returns to ContactsActivity when the application reports it as launching, otherwise to
		// MainActivity; CLEAR_TOP finishes the activities above that screen if it is already in
		// the task.
		if (MainApplication.getInstance().isContactActivityOnLunching()) {
			intent = new Intent(this, ContactsActivity.class);
		} else {
			intent = new Intent(this, MainActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		dismissProgessDialog();
	}

	/**
	 * 显示删除Dialog()
	 */
	private void showDeleteDialog() {
		// The positive button, labelled cancel, does nothing; the negative button, labelled
		// delete, runs deleteFriend.
		new BaseDialog(this)
				.setMessage("删除好友后将无法和该好友进行通讯")
				.setPositiveButton("取消",
						new BaseDialog.OnBaseDialogClickListener() {
							@Override
							public void onClick(BaseDialog dialog) {
							}
						})
				.setNegativeButton("删除",
						new BaseDialog.OnBaseDialogClickListener() {
							@Override
							public void onClick(BaseDialog dialog) {
								deleteFriend();
							}
						}).show();
	}

	/**
	 * 删除好友
	 */
	private void deleteFriend() {
		// Removes the contact from the XMPP roster, then deletes the member's message list and
		// their local contact row, all off the main thread.
		AsynctaskUtils.executeAsyncTask(new AsyncTask<String, Object, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				// 删除好友
				MainApplication.getInstance().getXmppManager()
						.removeUser(member.getUserName());
				// 删除对应的消息列表
				IMMsgDataHelper helper = new IMMsgDataHelper(
						ProfileActivity.this);
				helper.deleteUserMsg(member.getUserName());
				// 删除数据库中相对应的好友
				IMContactDataHelper contHelper = new IMContactDataHelper(
						ProfileActivity.this);
				contHelper.deleteUser(member.getUserName());

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(null);
				// MainActivity is started without flags, and this activity is not finished here.
				startActivity(new Intent(ProfileActivity.this,
						MainActivity.class));
			}

		}, new String[0]);
	}

	/**
	 * 显示修改Dialog
	 */
	private void showModifyDialog() {
		BaseDialog mDialog = new BaseDialog(this);
		// The edit box is prefilled with the current display name, which is the remark if one is
		// set and otherwise the nickname.
		mDialog.addEditText("请输入备注名")
				.setText(tvDisplayName.getText());
		mDialog.setTitleText("修改备注")
				.setPositiveButton(new BaseDialog.OnBaseDialogClickListener() {
					@Override
					public void onClick(BaseDialog dialog) {
						// The untrimmed texts are compared, so unchanged text sends nothing, while
						// "Al " against "Al" still triggers an update that stores the trimmed
						// "Al".
						if (!tvDisplayName.getText().toString()
								.equals(dialog.getDefaultEditText().getText()
										.toString())) {
							String remarks = dialog.getDefaultEditText()
									.getText().toString().trim();
							updateContactRemarks(member.getUserName(), remarks);
						}
					}
				})
				.setNegativeButton(new BaseDialog.OnBaseDialogClickListener() {
					@Override
					public void onClick(BaseDialog dialog) {
						
					}
				}).show();
	}
	/**
	 * 更新联系人的备注
	 * 
	 * @param username
	 *            联系人的用户名
	 * @param remarks
	 *            备注
	 */
	private void updateContactRemarks(String username, String remarks) {
		AsynctaskUtils.executeAsyncTask(
				new AsyncTask<String, Object, Object>() {
					// params[0] is the remark and params[1] is the username, in the order they are
					// passed to executeAsyncTask below.
					@Override
					protected Object doInBackground(String... params) {
						// 发送好友备注消息
						MainApplication
								.getInstance()
								.getXmppManager()
								.setFriendRemarks(params[1],
										params[0]);
						// 本地数据库更新
						Member m = MainApplication.getInstance().getMember();
						// 更新联系人数据库
						new IMContactDataHelper(ProfileActivity.this)
								.setRemarks(m.getUserName(), params[1],
										params[0]);
						// The shown member is updated before onPostExecute runs, so loadData
						// redraws the new remark.
						member.setRemarks(params[0]);
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(null);
						// loadData reruns in full, including the balance request and the role
						// lookup.
						loadData();
						Intent intent = new Intent();
						intent.putExtra("user", member);
						// Hands the updated member back to the caller with RESULT_OK.
						setResult(RESULT_OK, intent);
					}

				}, remarks, username);
	}
	
	/**
	 * 查询最新的余额
	 */
	private void updateLbBalance() {
		RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
		HashMap<String, String> hm = new HashMap<String, String>();
		// Queries the logged-in user's id, not the profile member's.
		hm.put("custId", "" + MainApplication.getInstance().getMember().getId());
		String s = XmlUtil.getInstance()
				.noDESpackagingXML("BaseMessageByCurrorUser", hm);

		MyStringRequest request = new MyStringRequest(Api.WEB_DATA, s,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Map<String, String> datas = null;
						try {
							datas = XmlUtil.getInstance().getBody(response);
						} catch (DocumentException e) {
							e.printStackTrace();
						}

						// Only success "0" updates the balance; a parse failure or any other value
						// leaves the label unchanged.
						if (datas != null && "0".equals(datas.get("success"))) {
							Member m = MainApplication.getInstance()
									.getMember();
							m.setLbBalance(datas.get("lbBalance"));
							// 更新当前用户，但不通知已经绑定的对象
							MainApplication.getInstance().setMemberNoCallback(m);
							String strBalance = MainApplication.getInstance()
									.getMember().getLbBalance();
							// An empty or missing balance is shown as 0, matching how addUser
							// treats it.
							if (strBalance == null || strBalance.equals("")) {
								strBalance = "0";
							}
							String html = "<html><body>当前余额<font color=\"#fc313f\">"
									+ strBalance + "</font>溜币</body></html>";
							tvBalance.setText(Html.fromHtml(html));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.e(error.getMessage());
					}
				});

		request.setTag(this);
		mQueue.add(request);
	}

	class ProfileOverflowPopupWindow extends PopupWindow implements
			View.OnClickListener {

		/**
		 * The inflated popup layout that holds the delete and modify buttons.
		 */
		private View popView;

		public ProfileOverflowPopupWindow(Context context) {
			LayoutInflater inflater = (LayoutInflater) 
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popView = inflater.inflate(
					R.layout.profile_overflow_popupwindow, null);
			// initView looks up the buttons in popView, so popView must be inflated first.
			initView();
			setContentView(popView);
			// 设置宽度
			setWidth(Utils.dipToPx(context, 150));
			// 设置高度
			setHeight(Utils.dipToPx(context, 96));
			// 设置可触
			setFocusable(true);
			// 点击外部关闭
			setBackgroundDrawable(new BitmapDrawable());
			// 设置外部可点击
			this.setOutsideTouchable(true);
		}

		private void initView() {
			popView.findViewById(R.id.btnDelete).setOnClickListener(this);
			popView.findViewById(R.id.btnModify).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Each choice opens its dialog and then closes the popup.
			switch (v.getId()) {
			case R.id.btnModify:
				showModifyDialog();
				dismiss();
				break;
			case R.id.btnDelete:
				showDeleteDialog();
				dismiss();
				break;
			}
		}
	}

	/**
	 * These lifecycle overrides add nothing beyond the superclass calls.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
