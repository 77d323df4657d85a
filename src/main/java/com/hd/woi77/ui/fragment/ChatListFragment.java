/*
 * Builds the chat list screen: a header with new-friend and add-friend entries, a list of
 * conversations, and a contacts button. The content view is inflated once and reused across
 * onCreateView calls. Loader 0 starts a background query of chat history whose cursor goes into
 * ChatListAdapter. Loader 1 loads the member's unread notices and shows the new-friend badge when
 * any exist. A broadcast receiver restarts both loaders on a member change, and onDestroy detaches
 * the cursor and unregisters the receiver. A tap opens ChatActivity, and a long press offers to
 * delete that conversation.
 */
package com.hd.woi77.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.im.IMMsgDataHelper;
import com.hd.woi77.im.IMNoticeDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ChatActivity;
import com.hd.woi77.ui.ContactsActivity;
import com.hd.woi77.ui.NoticeListActivity;
import com.hd.woi77.ui.SelectAddFriendActivity;
import com.hd.woi77.ui.adapter.ChatListAdapter;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.startIntent;

import m.framework.utils.Utils;

public class ChatListFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView mListView;
    private ChatListAdapter mAdapter;
    private IMMsgDataHelper mMsgDataHelper;
    private IMNoticeDataHelper mNoticeDataHelper;

    private View vTop;
    private ImageView ivNewFriendTips;
    private View llSearch;
    private ImageButton btnContacts;
    /**
     * Survives view destruction, so the inflated hierarchy, adapter and loaders persist for the
     * life of the fragment instance.
     */
    private View contentview;

    public ChatListFragment() {
    }

    public ChatListFragment(OnFragmentChangeListener fragmentChangeListener) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setup runs only on the first inflation, so the loaders and the receiver are registered
        // once per fragment instance.
        if (contentview == null) {
            contentview = inflater.inflate(R.layout.chat_list_layout, container, false);
            findView(contentview);
            init();
            setUpLoader();
        }
        // 缓存的contentview需要判断是否已经被加过parent，
        // 如果有parent需要从parent删除，要不然会发生这个contentview已经有parent的错误。
        ViewGroup parent = (ViewGroup) contentview.getParent();
        if (parent != null) {
            parent.removeView(contentview);
        }
        return contentview;
    }

    /*
     * init views, title and click listeners
     */

    private void findView(View contentview) {
        // The header becomes list position 0, which is why the item handlers subtract one from the
        // position.
        vTop = LayoutInflater.from(getActivity()).inflate(R.layout.im_header_layout, null);
        vTop.findViewById(R.id.llNewFriend).setOnClickListener(this);
        vTop.findViewById(R.id.rlAddFriend).setOnClickListener(this);
        ivNewFriendTips = (ImageView) vTop.findViewById(R.id.ivTips);
        llSearch = vTop.findViewById(R.id.llSearch);
        llSearch.setVisibility(View.GONE);


        TextView textView = (TextView) contentview.findViewById(R.id.tvTitle);
        textView.setText("消息");

        btnContacts = (ImageButton) contentview.findViewById(R.id.btnRight);
        btnContacts.setImageResource(R.drawable.action_account);
        btnContacts.setVisibility(View.VISIBLE);
        btnContacts.setOnClickListener(this);
        contentview.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);

        // An empty footer 48dp tall adds blank space after the last conversation.
        LinearLayout footer = new LinearLayout(getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPx(getActivity(), 48)));

        mListView = (ListView) contentview.findViewById(R.id.listview);
        // Header and footer are added here, before init calls setAdapter, because older ListView
        // versions require that order.
        mListView.addHeaderView(vTop);
        mListView.addFooterView(footer);

        mListView.setSelectionAfterHeaderView();
    }

    private void init() {
        mAdapter = new ChatListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mMsgDataHelper = new IMMsgDataHelper(getActivity());
        mNoticeDataHelper = new IMNoticeDataHelper(getActivity());
    }

    private void setUpLoader() {
        // Both loaders live on the activity's LoaderManager and share one callback that switches
        // on the id.
        getActivity().getSupportLoaderManager().initLoader(0, null, callback);
        getActivity().getSupportLoaderManager().initLoader(1, null, callback);

        IntentFilter intent = new IntentFilter("com.hd.woi66.broadcast.memberchange");
        getActivity().registerReceiver(memberChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A loader is restarted only if it already exists; restarting re-runs
                // onCreateLoader with the current member.
                if (getActivity().getSupportLoaderManager().getLoader(0) != null) {
                    getActivity().getSupportLoaderManager().restartLoader(0, null, callback);
                }
                if (getActivity().getSupportLoaderManager().getLoader(1) != null) {
                    getActivity().getSupportLoaderManager().restartLoader(1, null, callback);
                }
            }
        }, intent);
    }

    private BroadcastReceiver memberChangeReceiver;

    LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Member m = MainApplication.getInstance().getMember();
            CursorLoader loader = null;
            switch (id) {
                case 0:
                    // Loader 0 delivers only an empty cursor. Its completion is used as the
                    // trigger to query the real chat history in onLoadFinished.
                    loader = mMsgDataHelper.getEmptyCursorLoader();
                    break;
                case 1:
                    // With no logged-in member the loader is null and no notice query runs.
                    if (m != null) {
                        loader = mNoticeDataHelper.getUnreadCursor(m.getUserName());
                    }
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case 0:
                    // The history query runs off the main thread. changeCursor closes the cursor
                    // it replaces, so the adapter owns each result it receives.
                    AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Cursor>() {
                        @Override
                        protected Cursor doInBackground(Object... params) {
                            Member m = MainApplication.getInstance().getMember();
                            // A null member yields a null cursor, which empties the list.
                            return (m != null) ? mMsgDataHelper.getChatHistory(m.getUserName()) : null;
                        }

                        @Override
                        protected void onPostExecute(Cursor cursor) {
                            super.onPostExecute(null);
                            // 界面已销毁: 没人再用这个游标
                            if (getActivity() == null) {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                return;
                            }
                            mAdapter.changeCursor(cursor);
                        }
                    });
                    break;
                case 1:
                    // The badge is only ever shown here. It is hidden by onLoaderReset or by
                    // tapping the new-friend entry, not by an empty result.
                    if (cursor != null && cursor.getCount() != 0) {
                        ivNewFriendTips.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.changeCursor(null);
            ivNewFriendTips.setVisibility(View.GONE);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != 0) {
            // position 0 is the header view
            final int pos = position - 1;
            AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Member>() {
                @Override
                protected Member doInBackground(Object... params) {
                    String username = mAdapter.getItem(pos);
                    Member member;
                    // The username admin gets a member built on the spot with fixed remarks. Every
                    // other name is looked up in the contact store, and a null result is replaced
                    // in onPostExecute by a member holding only the name.
                    if (username.equals("admin")) {
                        member = new Member();
                        member.setUserName(username);
                        member.setRemarks("系统消息");
                    } else {
                        member = new IMContactDataHelper(getActivity()).getMember(username);
                    }
                    return member;
                }

                @Override
                protected void onPostExecute(Member member) {
                    super.onPostExecute(null);
                    if (member == null) {
                        member = new Member();
                        member.setUserName(mAdapter.getItem(pos));
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", member);
                    new startIntent(getActivity(), ChatActivity.class, bundle);
                }
            });
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // The long press is consumed (true) even on the header, where no dialog appears.
        if (position != 0) {
            final int pos = position - 1;
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setPositiveButton("删除该聊天", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                                @Override
                                protected Object doInBackground(Object... params) {
                                    // The deletion runs in the background. The list only changes
                                    // if the data store notifies the loaders, since nothing here
                                    // updates the adapter.
                                    new IMMsgDataHelper(getActivity()).deleteUserMsg(mAdapter.getItem(pos));

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                }
                            });
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page's start and end to Baidu mobile statistics, which StatService requires
        // in matching pairs.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Detaching the cursor lets CursorAdapter close it. The receiver is unregistered only if
        // setUpLoader registered it.
        mAdapter.changeCursor(null);
        if (memberChangeReceiver != null) {
            getActivity().unregisterReceiver(memberChangeReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnRight:
                startActivity(new Intent(getActivity(), ContactsActivity.class));
                break;
            case R.id.rlAddFriend:
                new startIntent(getActivity(), SelectAddFriendActivity.class);
                break;
            case R.id.llNewFriend:
                // Opening the notice list clears the badge right away; loader 1 shows it again
                // only when it next delivers unread notices.
                ivNewFriendTips.setVisibility(View.GONE);
                new startIntent(getActivity(), NoticeListActivity.class);
                break;
        }
    }

}
