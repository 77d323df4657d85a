/*
 * Shows a list of Member rows sorted by pinyin, each with its remark or nickname, an avatar and a
 * letter header that appears where the first pinyin letter changes. getCount, getItem and getView
 * all read listdata, which updateListView replaces. The four-argument constructor with type
 * "addpeople" also shows a checkbox, whose state is kept per position in ischeck.
 * getPositionForSection maps an index letter to the first row starting with it.
 */
package com.hd.woi77.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hd.woi77.R;
import com.hd.woi77.common.ViewHolder;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.image.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendAdapter extends ArrayAdapter<Member> implements SectionIndexer {
    private int resource;
    /**
     * Maps position to checked state. Only the four-argument constructor creates it, with false
     * for each position of the initial list; updateListView does not refill it.
     */
    public HashMap<Integer, Boolean> ischeck;

    /**
     * Shared across getView calls, so it only holds the holder of the most recently bound row.
     */
    private ViewHolder viewHolder;
    private List<Member> listdata;
    private Context context;
    /**
     * Defaults to "", so the checkbox branch in getView is skipped with the three-argument
     * constructor.
     */
    private String type = "";
    private ImageLoader mImageLoader;

    public FriendAdapter(Context context, int resource, List<Member> listdata) {
        super(context, resource, listdata);
        this.resource = resource;
        this.context = context;
        this.listdata = listdata;

        mImageLoader = new ImageLoader(context);
        mImageLoader.setFailBackgroup(R.drawable.default_user);
        mImageLoader.setDefaultBackgroup(R.drawable.default_user);
        mImageLoader.setDisplay(0);

    }

    public FriendAdapter(Context context, int resource, List<Member> listdata, String type) {
        super(context, resource, listdata);
        this.resource = resource;
        this.context = context;
        this.listdata = listdata;
        this.type = type;

        mImageLoader = new ImageLoader(context);
        mImageLoader.setFailBackgroup(R.drawable.default_user);
        mImageLoader.setDefaultBackgroup(R.drawable.default_user);
        mImageLoader.setDisplay(0);

        ischeck = new HashMap<Integer, Boolean>();
        for (int i = 0; i < listdata.size(); i++) {
            ischeck.put(i, false);
        }
    }

    public void clearImageCache() {
        if (mImageLoader != null) {
            mImageLoader.clearCache();
            mImageLoader.clearMemory();
        }
    }

    @Override
    public int getCount() {
        // Counts listdata rather than ArrayAdapter's internal list, so a list passed to
        // updateListView takes effect; a null list counts as 0.
        return listdata == null ? 0 : listdata.size();
    }

    /**
     * From the list shown (after updateListView), like getCount and getView.
     */
    @Override
    public Member getItem(int position) {
        return listdata.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.mainImageView = (ImageView) convertView.findViewById(R.id.iv_address_list_item);
            viewHolder.mainTextViewTitle = (TextView) convertView.findViewById(R.id.tv_address_list_item);
            viewHolder.firstCharHint = (TextView) convertView.findViewById(R.id.tv_nametop);
            viewHolder.cb_addpeople = (CheckBox) convertView.findViewById(R.id.cb_addpeople);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Member member = listdata.get(position);

        // The checked state is reapplied on each bind because recycled views keep the previous
        // row's checkbox state.
        if (type.equals("addpeople")) {
            viewHolder.cb_addpeople.setVisibility(View.VISIBLE);

            viewHolder.cb_addpeople.setChecked(ischeck.get(position));
        }

        // A non-empty remark takes precedence over the nickname.
        if ((member.getRemarks() != null) && !member.getRemarks().equals("")) {
            viewHolder.mainTextViewTitle.setText(member.getRemarks());
        } else {
            viewHolder.mainTextViewTitle.setText(member.getNickName());
        }

        mImageLoader.setBackgroup(member.getAvatar(), viewHolder.mainImageView);

        // Both initials stay blank if either pinyin is null or empty. With previous "li" and
        // current "wang", 'l' differs from 'w' and the header shows; with previous "wang" and
        // current "wu" it is hidden.
        char curFirst = ' ';
        char preFirst = ' ';
        try {
            preFirst = (position - 1) >= 0 ? listdata.get(position - 1).getPinyin().charAt(0) : ' ';
            curFirst = member.getPinyin().charAt(0);
        } catch (Exception e) {
            // missing or empty pinyin: keep the blank initials
        }
        if (curFirst != preFirst) {
            // The header shows the first pinyin character as stored, or "#" when the pinyin is not
            // made entirely of letters, e.g. "1abc".
            if (isLetter(member.getPinyin())) {
                viewHolder.firstCharHint.setVisibility(View.VISIBLE);
                viewHolder.firstCharHint.setText(String.valueOf(curFirst));
            } else {
                viewHolder.firstCharHint.setVisibility(View.VISIBLE);
                viewHolder.firstCharHint.setText("#");
            }

        } else {
            viewHolder.firstCharHint.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * matches() requires the whole string to be letters, so an empty string yields false.
     */
    private static boolean isLetter(String text) {
        Pattern pattern = Pattern.compile("^[a-zA-Z]+");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    public void updateListView(List<Member> list) {
        this.listdata = list;
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // 35 is '#'
        if (section == 35) {
            return 0;
        }

        for (int i = 0; i < getCount(); i++) {
            Member friend = listdata.get(i);
            String l = friend.getPinyin();
            char firstChar = l.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
