/*
 * Renders a cursor of friend-request notices, one row per notice, and lets the user accept or
 * reject the pending ones. bindView fills a Holder cached on each row view, fetches the sender's
 * VCard off the main thread, and for status 1 wires the accept and reject buttons to doFriendAdd.
 * doFriendAdd sends presence packets through sendSubscribe on a background task, then passes 4
 * (accepted) or 3 (rejected) to the notice store, and those are the two status values bindView
 * turns into labels. When an accepted request carries a request id created by the logged-in user,
 * sendSubscribe posts a transfer request through doRequest instead of forwarding the request
 * fields.
 */
package com.hd.woi77.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.im.IMNoticeDataHelper;
import com.hd.woi77.model.BaseResponse;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.TransferMsg;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.XmlDocManager;
import com.hd.woi77.utils.image.ImageLoader;
import com.hd.woi77.utils.volley.XmlRequest;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class NoticeListAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * One loader is shared by every row, and both its placeholder and its failure image are
     * default_user.
     */
    private ImageLoader mImageLoader;

    public NoticeListAdapter(Context context) {
        // Starts with no cursor and with auto-requery off, so no rows show until a cursor is
        // supplied to the adapter.
        super(context, null, false);
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context);

        mImageLoader.setFailBackgroup(R.drawable.default_user);
        mImageLoader.setDefaultBackgroup(R.drawable.default_user);
        mImageLoader.setDisplay(0);
    }

    /**
     * Returns the sender name of the row rather than a row object, and it moves the shared cursor
     * to that position to read it.
     */
    @Override
    public String getItem(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getString(mCursor.getColumnIndex("notice_from"));
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final Holder holder = getHolder(view);

        final String username = cursor.getString(cursor.getColumnIndex("notice_from"));
        final String content = cursor.getString(cursor.getColumnIndex("notice_content"));
        final String requestId = cursor.getString(cursor.getColumnIndex("notice_request_id"));
        final String requestUser = cursor.getString(cursor.getColumnIndex("notice_request_user"));
        final String requestValue = cursor.getString(cursor.getColumnIndex("notice_request_value"));

        // The view is hidden when content is null or empty, so a recycled row never keeps the
        // previous notice's text.
        if (content != null && !content.equals("")) {
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText("留言: " + content);
        } else {
            holder.tvContent.setVisibility(View.GONE);
        }

        if (requestValue != null && !requestValue.equals("")) {
            holder.tvLBContent.setVisibility(View.VISIBLE);
            String html;

            String loginUser = MainApplication.getInstance().getMember().getUserName();
            // The value is HTML-encoded before it goes into the markup, so characters such as < or
            // & show as text instead of being parsed as tags.
            String encodedValue = TextUtils.htmlEncode(requestValue);
            // The wording depends on who made the request: with login user alice and requestUser
            // bob, the first sentence is used; if requestUser is alice, the second one is used.
            if (!loginUser.equals(requestUser)) {
                html = "<html><body>对方赠送您<font color=\"#fc313f\">" + encodedValue + "</font>溜币</body></html>";
            } else {
                html = "<html><body>您赠送对方<font color=\"#fc313f\">" + encodedValue + "</font>溜币</body></html>";
            }

            holder.tvLBContent.setText(Html.fromHtml(html));
        } else {
            holder.tvLBContent.setVisibility(View.GONE);
        }

        // 行被复用后, 先前的查询结果不再写进来
        holder.tvNickName.setTag(username);
        AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, VCard>() {
            @Override
            protected VCard doInBackground(Object... params) {
                // The JID is built as username@serviceName from the live XMPP connection, so a
                // connection must exist when this runs.
                return MainApplication.getInstance().getXmppManager()
                        .getUserVCard(username + "@" + MainApplication.getInstance().getXmppManager().getConnection().getServiceName());
            }

            @Override
            protected void onPostExecute(VCard user) {
                super.onPostExecute(null);
                if (user != null && username.equals(holder.tvNickName.getTag())) {
                    holder.tvNickName.setText(user.getNickName() + "");
                    // The VCard's last-name field is what goes to the image loader as the avatar
                    // source.
                    mImageLoader.setBackgroup(user.getLastName(), holder.ivAvatar);
                }
            }
        });

        int status = cursor.getInt(cursor.getColumnIndex("notice_status"));
        // Status 1 is the only state that shows the accept and reject buttons.
        if (status == 1) {
            holder.tvStatus.setVisibility(View.INVISIBLE);

            holder.llBtnContent.setVisibility(View.VISIBLE);

            // The listeners are set again on every bind so that they use this row's values rather
            // than those of the row the view last showed. The button row is hidden at once, before
            // the background work finishes.
            holder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFriendAdd(true, username, requestUser, requestId, requestValue);
                    holder.llBtnContent.setVisibility(View.GONE);
                }
            });
            holder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFriendAdd(false, username, requestUser, requestId, requestValue);
                    holder.llBtnContent.setVisibility(View.GONE);
                }
            });
        } else {
            holder.tvStatus.setVisibility(View.VISIBLE);

            holder.llBtnContent.setVisibility(View.GONE);
            // Cases 3 and 4 match the codes doFriendAdd passes on reject and accept; any other
            // status leaves the label invisible.
            switch (status) {
                case 3:
                    holder.tvStatus.setText("已忽略");
                    break;
                case 4:
                    holder.tvStatus.setText("已添加");
                    break;
                default:
                    holder.tvStatus.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * The network sends and the store update run off the main thread, in that order. The store is
     * written even if a send throws nothing back, because sendSubscribe returns no result.
     */
    private void doFriendAdd(final boolean accept, final String username, final String requestUser, final String requestId, final String requestValue) {
        AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String jid = username + "@" + MainApplication.getInstance().getXmppManager().getConnection().getServiceName();
                int type;
                if (accept) {
                    type = 4;
                    // Accepting sends subscribe and then subscribed, which asks for the other
                    // side's presence and grants ours; rejecting sends only unsubscribed.
                    sendSubscribe(Presence.Type.subscribe, jid, requestId, requestUser, requestValue);
                    sendSubscribe(Presence.Type.subscribed, jid, requestId, requestUser, requestValue);
                } else {
                    type = 3;
                    sendSubscribe(Presence.Type.unsubscribed, jid, requestId, requestUser, requestValue);
                }
                IMNoticeDataHelper imNoticeDataHelper = new IMNoticeDataHelper(mContext);
                imNoticeDataHelper.readNotice(username, type);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
            }
        });
    }

    /**
     * Always sends the presence packet. A chat message carrying the request properties is sent
     * first, and only for the subscribe type.
     */
    protected void sendSubscribe(Presence.Type type, String to, String requestId, String requestUser, String requestValue) {
        LogUtil.d("回复一个presence信息给用户 type：" + type.toString());
        String id = null;
        String user = null;
        String value = null;
        Presence presence = null;
        presence = new Presence(type);
        Message msg = new Message();
        presence.setTo(to);
        msg.setTo(to);
        msg.setFrom(MainApplication.getInstance().getMember().getUserName() + "@" +
                MainApplication.getInstance().getXmppManager().getConnection().getServiceName());
        // This branch has three outcomes. With an empty requestId nothing extra is attached. With
        // requestUser being someone else, the id, user and value go on the presence and on the
        // message. With requestUser being the logged-in user, doRequest is called and the message
        // carries empty strings.
        if (type.equals(Presence.Type.subscribe)) {
            if (requestId != null && !requestId.equals("")) {
                String loginUser = MainApplication.getInstance().getMember().getUserName();
                if (!loginUser.equals(requestUser)) {
                    presence.setProperty("requestId", requestId);
                    presence.setProperty("requestUser", requestUser);
                    presence.setProperty("requestValue", requestValue);
                    id = requestId;
                    user = requestUser;
                    value = requestValue;
                } else {
                    //请求方为自己，不透传
                    doRequest(requestId);
                }
            }
            // Empty strings replace nulls, so the receiver always finds all three properties on
            // the message.
            msg.setProperty("requestId", id == null ? "" : id);
            msg.setProperty("requestUser", user == null ? "" : user);
            msg.setProperty("requestValue", value == null ? "" : value);
            MainApplication.getInstance().getXmppManager().getConnection().sendPacket(msg);
        }
        MainApplication.getInstance().getXmppManager().getConnection().sendPacket(presence);
    }

    /**
     * Builds a TransferMsg from the logged-in member, serializes it to XML with the root name
     * QbBalanceTransfer, and posts it to Api.TRANSFER through the app's Volley queue. Success and
     * failure are only logged.
     */
    private void doRequest(String requestId) {
        final TransferMsg body = new TransferMsg();
        Member m = MainApplication.getInstance().getMember();
        body.setReqId(requestId);
        body.setCustId(m.getId());
        body.setPassword(m.getPassword());
        body.setPayPassword(m.getPassword());

        String xml = XmlDocManager.parseInputXml(body, TransferMsg.class, "QbBalanceTransfer");

        RequestQueue mQueue;
        mQueue = MainApplication.getInstance().getRequestQueue();
        XmlRequest<BaseResponse> request = new XmlRequest<BaseResponse>(Api.TRANSFER, BaseResponse.class, xml, new Response.Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                LogUtil.e("提交转账：" + (response.getMsg()));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.e(error.getMessage());
            }
        });
        // Tagging with the context lets every request of this adapter be cancelled together with
        // Volley's cancelAll(tag).
        request.setTag(mContext);
        mQueue.add(request);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated with no parent, so layout parameters from the root of
        // item_notice_list are not applied against the list.
        return mLayoutInflater.inflate(R.layout.item_notice_list, null);
    }

    /**
     * The Holder is created on the first bind of a view and reused afterwards. tvNickName keeps
     * its own separate tag, which bindView uses to match async results.
     */
    private Holder getHolder(View view) {
        Holder holder = (Holder) view.getTag();
        if (holder == null) {
            holder = new Holder(view);
            view.setTag(holder);
        }
        return holder;
    }

    private class Holder {
        public ImageView ivAvatar;
        public TextView tvNickName, tvStatus, tvContent, tvLBContent;
        public Button btnReject, btnAccept;
        public LinearLayout llBtnContent;

        public Holder(View view) {
            ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
            btnReject = (Button) view.findViewById(R.id.btnReject);
            btnAccept = (Button) view.findViewById(R.id.btnAccept);
            tvNickName = (TextView) view.findViewById(R.id.tvNickName);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            tvContent = (TextView) view.findViewById(R.id.tvContent);
            tvLBContent = (TextView) view.findViewById(R.id.tvLBContent);
            llBtnContent = (LinearLayout) view.findViewById(R.id.llBtnContent);
        }
    }
}
