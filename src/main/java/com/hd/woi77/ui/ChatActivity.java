/*
 * Shows a one-to-one chat with the member passed in the "user" extra, lets the user send text and
 * images, and loads older messages as the list is scrolled up. A message loader is used only as a
 * trigger: its cursor is ignored, and each time it finishes, loadNewMessage reads up to limit rows
 * of history in the background and swaps them into the adapter. Scrolling to the top raises limit
 * by perpage and restarts that loader. Sent text and images are stored locally through
 * IMMsgDataHelper first and then delivered over XMPP, except when the peer is "admin". Messages
 * with the peer are marked read on create and again on pause.
 */
package com.hd.woi77.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.common.BaseDialog;
import com.hd.woi77.dao.DbConfig;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.im.IMMsgDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.adapter.ChatMsgAdapter;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.NetCheck;
import com.hd.woi77.utils.image.BitmapUtil;
import com.hd.woi77.utils.image.ImageLoader;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.Calendar;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * 消息聊天界面
 *
 */
public class ChatActivity extends BaseTitleActivity implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	/**
	 * 加载图片的标识
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PHOTO = 2;
	/**
	 * The profile screen's result carries an updated Member under "user", which replaces the
	 * current peer and the title.
	 */
	private static final int REQUEST_PROFILE = 3;
	
	private Button mBtnSend;
	private EditText mEditTextContent;
	private ListView mListView;
	private IMContactDataHelper mContactDataHelper;
	private IMMsgDataHelper mMsgDataHelper;
	private ChatMsgAdapter mAdapter;
	/**
	 * Number of history rows loadNewMessage asks for; it starts at perpage and grows to the list
	 * count plus perpage on each load from the top.
	 */
	private int limit = 10;
	private int perpage = 10;
	/**
	 * True while a load from the top is in flight, so onPostExecute delays the cursor swap and
	 * keeps the scroll position; cleared after the swap.
	 */
	private boolean isTop = false;
	/**
	 * The chat peer; replaced by the profile screen's result and by the first row of the contact
	 * loader.
	 */
	private Member member;
	private Bundle bundle;
	private LinearLayout editContent;
	private FrameLayout emojiContent; // 表情布局
	private ImageView ivFace; // 表情按钮
	private ProgressBar progress;
	private CursorLoader mLoader;
	private ImageButton btnProfile;
	
	private static final int LOADER_MSG = 0;
	private static final int LOADER_CONTACT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_friend);
		// The extras must hold a serializable Member under "user"; without extras the next line
		// throws.
		bundle = getIntent().getExtras();
		member = (Member) bundle.getSerializable("user");
		new DbConfig(this).setLastChattingUsername(member.getUserName());
		setTitle(member);
		// initView must run before initData, which sets the adapter on the list found here, and
		// before readMesssage, which needs the helper created here.
		initView();
		initData();
		readMesssage();
	}

	/**
	 * Prefers a non-empty remark over the nickname; appending "" turns a null nickname into the
	 * text "null".
	 */
	private void setTitle(Member member) {
		if (member.getRemarks() != null && !member.getRemarks().equals("")) {
			setTitle(member.getRemarks() + "");
		} else {
			setTitle(member.getNickName() + "");
		}
	}

	/**
	 * Marks the messages between the logged-in user and the peer as read on a background thread;
	 * nothing happens if no member is logged in.
	 */
	private void readMesssage() {
		AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				Member m = MainApplication.getInstance().getMember();
				if (m != null) {
					String mUserName = m.getUserName();
					String aUserName = member.getUserName();
					mMsgDataHelper.readMsg(mUserName, aUserName);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	public void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mBtnSend = (Button) findViewById(R.id.bt_comment);
		mBtnSend.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_commentitem);
		mEditTextContent.setOnClickListener(this);
		// 初始化数据库
		mMsgDataHelper = new IMMsgDataHelper(this);
		// The message helper must exist before this loader starts, because its callback builds the
		// loader from it.
		getSupportLoaderManager().initLoader(LOADER_MSG, null, callback);
		editContent = (LinearLayout) findViewById(R.id.rl_bottom);
		emojiContent = (FrameLayout) findViewById(R.id.emojiContent);
		ivFace = (ImageView) findViewById(R.id.iv_face);
		ivFace.setOnClickListener(this);
		findViewById(R.id.iv_add).setOnClickListener(this);
		// The spinner is added as a list header, so it sits at list position 0 and every message
		// row is one position later than its adapter index.
		progress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		mListView.addHeaderView(progress);
		// A touch on the list closes the emoji panel if it is open, otherwise hides the keyboard;
		// returning false lets scrolling and item clicks go on.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,
					MotionEvent event) {
				if (emojiContent.getVisibility() == View.VISIBLE) {
					setEmojiContentVisibility(View.GONE);
				} else {
					closeKeyBoard();
				}
				return false;
			}
		});
		// mListView长按复制
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LogUtil.d("listview 滑动状态 = " + scrollState);
				// Older rows load only when scrolling stops with the header in view.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getFirstVisiblePosition() == 0) {
					isTop = true;
					progress.setVisibility(View.VISIBLE);
					LogUtil.d("滑动到最顶部FirstVisiblePosition = "
							+ view.getFirstVisiblePosition());
					// The count includes the header; with 10 rows shown, getCount is 11 and limit
					// becomes 11 + 10 = 21.
					limit = view.getCount() + perpage;
					getSupportLoaderManager().restartLoader(
							ChatActivity.LOADER_MSG, null, callback);
				}         
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		// The "admin" peer gets no profile button.
		if (!member.getUserName().equals("admin")) {
			btnProfile = getRightImageButton(R.drawable.action_account);
			btnProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this,
							ProfileActivity.class);
					intent.putExtra("user", member);
					startActivityForResult(intent, REQUEST_PROFILE);
				}
			});
		}
	}

	AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int pos, long id) {
			// Subtracts one to skip the header at position 0.
			String content = mAdapter.getItem(pos - 1);
			// Only non-blank text is copied; image messages, which contain "photo:", are skipped;
			// returning true consumes the long click so no click follows.
			if (content != null && !content.trim().equals("")
					&& !content.trim().contains("photo:")) {
				ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				myClipboard.setText(mAdapter.getItem(pos - 1).trim());
				Toast.makeText(getApplicationContext(), "复制成功",
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	};

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos,
				long id) {
			String content = mAdapter.getItem(pos - 1);
			// Image messages hold a "photo:" prefix; the second colon-separated field is used as
			// the image source.
			if (content.trim().contains("photo:")) {
				showPhoto(content.split(":")[1]);
			}
		}
	};

	private void showPhoto(String photo) {
		// Opens the image in a full-screen zoomable dialog that closes on a tap, on back, or on a
		// touch outside.
		final Dialog dialog = new Dialog(this, R.style.BaseDialog);
		PhotoView view = new PhotoView(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(p);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		ImageLoader imageLoader = new ImageLoader(this);
		imageLoader.setDisplay(0);
		// The image is loaded into the PhotoView after the dialog is already showing.
		imageLoader.setBackgroup(photo, view);
		view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View v, float x,
					float y) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Reads up to limit rows of history between the logged-in user and the peer; with no logged-in
	 * member the cursor is null and the adapter is cleared.
	 */
	private void loadNewMessage() {
		AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Cursor>() {

			@Override
			protected Cursor doInBackground(Object... params) {
				Member m = MainApplication.getInstance().getMember();
				if (m != null) {
					return mMsgDataHelper.getChatHistoryByLimit(
							m.getUserName(), member.getUserName(), limit + "");
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Cursor cursor) {
				super.onPostExecute(null);
				// Top load: the swap waits 600 ms so the spinner shows. count is the row count
				// before the swap; if it changed, selection moves to perpage + 1 to keep the old
				// rows near where they were, e.g. 10 rows growing to 20 selects position 11.
				if (isTop) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							int count = mListView.getCount() - 1;
							progress.setVisibility(View.GONE);
							mAdapter.changeCursor(cursor);
							if (count != mAdapter.getCount()) {
								mListView.setSelection(perpage + 1);
							}
							isTop = false;
						}
					}, 600);
				} else {
					// Normal load: because of the header, the last row is at list position
					// getCount(), so this scrolls to the newest message.
					mAdapter.changeCursor(cursor);
					mListView.setSelection(mAdapter.getCount());
				}
			}
		});
	}

	public void initData() {
		mAdapter = new ChatMsgAdapter(this, member);
		mListView.setAdapter(mAdapter);
		mContactDataHelper = new IMContactDataHelper(this);
		// For the "admin" peer onCreateLoader returns null instead of a contact loader.
		getSupportLoaderManager().initLoader(LOADER_CONTACT, null, callback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.iv_add:
			// Choosing an image and sending text both check the network first.
			if (!NetCheck.isNetworkAvailable(this)) {
				Toast.makeText(this, "请先连接您的网络", Toast.LENGTH_SHORT).show();
			} else {
				showImageSelectDialog();
			}
			break;

		case R.id.iv_face: // 表情
			if (emojiContent.getVisibility() == View.VISIBLE) {
				// 隐藏表情布局
				setEmojiContentVisibility(View.GONE);
			} else {
				// The keyboard is hidden before the panel opens so the two never show together.
				closeKeyBoard();
				// 显示表情布局
				setEmojiContentVisibility(View.VISIBLE);
			}
			break;
		case R.id.et_commentitem:
			if (emojiContent.getVisibility() == View.VISIBLE) {
				setEmojiContentVisibility(View.GONE);
			}
			break;
		case R.id.bt_comment:
			if (!NetCheck.isNetworkAvailable(this)) {
				Toast.makeText(this, "请先连接您的网络", Toast.LENGTH_SHORT).show();
			} else {
				send();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only on a real change: GONE to VISIBLE shows the panel and slides the input bar in,
	 * VISIBLE to GONE hides it, and any other pair does nothing.
	 */
	private void setEmojiContentVisibility(int visibility) {
		if (emojiContent.getVisibility() == View.GONE && visibility == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
			emojiContent.setVisibility(View.VISIBLE);
			editContent.startAnimation(animation);
		} else if (emojiContent.getVisibility() == View.VISIBLE && visibility == View.GONE) {
			emojiContent.setVisibility(View.GONE);
		}
	}

	private void showImageSelectDialog() {
		BaseDialog mDialog = new BaseDialog(this);
		mDialog.setTitleText("选择图片");
		// The positive button opens the gallery, the negative one the camera; both results reach
		// onActivityResult and then getImage.
		mDialog.setPositiveButton("相册", new BaseDialog.OnBaseDialogClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_PHOTO);
			}
		}).setNegativeButton("拍照", new BaseDialog.OnBaseDialogClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, REQUEST_CAMERA);
			}
		}).show();
	}

	/**
	 * 拍照或选择完图片后的回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; a profile result must carry extras with "user".
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAMERA:
				getImage(data);
				break;
			case REQUEST_PHOTO:
				getImage(data);
				break;
			case REQUEST_PROFILE:
				Bundle bundle = data.getExtras();
				member = (Member) bundle.getSerializable("user");
				setTitle(member);
				break;
			default:
				break;
			}
		}
	}

	private void getImage(Intent data) {
		Bundle extras = data.getExtras();
		String path = null;
		// With no URI, the thumbnail bitmap in the "data" extra is written to a file; with a
		// content URI, the file path comes from the DATA column. The cursor is closed either way.
		if (data.getData() == null) {
			if (extras == null) {
				return;
			}
			Bitmap bitmap = (Bitmap) extras.getParcelable("data");
			path = BitmapUtil.getInstance().ToFile(bitmap);
		} else {
			Cursor cursor = getContentResolver().query(data.getData(), null,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		// A null or empty path sends nothing.
		if (path != null && !path.equals("")) {
			AsynctaskUtils.executeAsyncTask(new AsyncTask<String, Object, Object>() {
				@Override
				protected Object doInBackground(String... params) {
					// The stored message body is the original path, while the network send uses
					// the cached copy.
					String pathCache = new ImageLoader(ChatActivity.this).cacheLocalImage(params[0]);
					// 拍照后发送到服务器
					Message msg = new Message();
					msg.setBody(params[0]);
					msg.setFrom(MainApplication.getInstance().getMember().getUserName());
					msg.setTo(member.getUserName());
					new IMMsgDataHelper(getApplicationContext()).insert(msg, IMMsgDataHelper.TYPE_TO_IMG, 0);
					// Images to "admin" are only stored locally.
					if (!member.getUserName().equals("admin")) {
						MainApplication.getInstance().getXmppManager().sendFile(member.getUserName(), pathCache);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					Log.e("ChatActivity", "图片发送操作完成");
				}
			}, path);
		}
	}

	private void closeKeyBoard() {
		InputMethodManager mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mInputManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void send() {
		String contString = mEditTextContent.getText().toString();
		// Empty text is ignored; the field is cleared first, and the receipt request is added
		// before storing, so the stored and sent message are one object.
		if (contString.length() > 0) {
			mEditTextContent.setText("");
			Message msg = new Message();
			msg.setBody(contString);
			msg.setFrom(MainApplication.getInstance().getMember().getUserName());
			msg.setTo(member.getUserName());
			DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
			mMsgDataHelper.insert(msg, IMMsgDataHelper.TYPE_TO, 0);
			// Messages to "admin" or to the logged-in user themselves are saved locally but not
			// sent.
			if (!member.getUserName().equals("admin") && !member.getUserName().equals(MainApplication.getInstance().getMember().getUserName())) {
				chat(member.getUserName(), msg);
			}
		}
	}

	/**
	 * Polls up to 20 times, one second apart, for a connected and authenticated connection, then
	 * opens a chat to user@service and sends once; a send error is logged, not retried.
	 */
	private void chat(final String username, final Message msg) {
		AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// 等待连接并登录后发送，最多重试20次
				int i;
				for (i = 0; i < 20; i++) {
					LogUtil.d("发送消息 " + ((Message) params[1]).getBody() + " " + i);
					if (MainApplication.getInstance().getXmppManager().getConn() != null && MainApplication.getInstance().getXmppManager().getConn().isConnected() && MainApplication.getInstance().getXmppManager().getConn().isAuthenticated()) {
						String jidTo = params[0] + "@" + MainApplication.getInstance().getXmppManager().getConnection().getServiceName();
						Chat chat = MainApplication.getInstance().getXmppManager().getConnection().getChatManager().createChat(jidTo, null);
						try {
							chat.sendMessage((Message) params[1]);
						} catch (XMPPException e) {
							e.printStackTrace();
						}
						break;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// i reaches 20 only when no attempt found a usable connection.
				if (i >= 20) {
					LogUtil.d("消息发送失败 " + ((Message) params[1]).getBody());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		}, username, msg);
	}

	private void record() {
	}

	private void delRecord() {
	}

	/**
	 * 获取日期字符串
	 *
	 * @return
	 */
	private String getDate() {
		// Fields are not zero-padded, so minute 7 prints as "7"; Calendar.MONTH counts from 0,
		// hence the + 1.
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);

		String day = String.valueOf(c.get(Calendar.DATE));

		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":"
				+ mins);

		return sbBuffer.toString();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marking read again on pause covers messages that arrived while the chat was open.
		readMesssage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Serves both loaders, told apart by id.
	 */
	LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The message loader's cursor is never used; only its finish events matter.
			if (id == LOADER_MSG) {
				mLoader = mMsgDataHelper.getEmptyCursorLoader();
				return mLoader;
			}else {
				if (member.getUserName().equals("admin")) {
					return null;
				}
				return mContactDataHelper.getUserAvailableLoader(member.getUserName());
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
			case ChatActivity.LOADER_MSG:
				loadNewMessage();
				break;
			case ChatActivity.LOADER_CONTACT:
				// The first row of the contact cursor replaces member with the stored contact
				// record.
				cursor.moveToFirst();
				member = Member.fromCursor(cursor);
				break;
			default:
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// A reset of either loader clears the adapter.
			mAdapter.changeCursor(null);
		}
	};

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Inserts the chosen emoji into the text field.
		EmojiconsFragment.input(mEditTextContent, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Deletes from the text field as the emoji backspace key.
		EmojiconsFragment.backspace(mEditTextContent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
}
