/*
 * Shows nearby users, each row with the avatar, nickname and formatted distance from its
 * NearbyUser. update swaps in a new list and refreshes the view. getItem always returns null and
 * getItemId always returns 0, so row data is reachable only through the list held by the caller.
 */
package com.hd.woi77.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.woi77.R;
import com.hd.woi77.model.NearbyUser;
import com.hd.woi77.utils.CommonUtils;
import com.hd.woi77.utils.image.ImageLoader;

import java.util.ArrayList;

public class NearbyUserListAdapter extends BaseAdapter {
    private ArrayList<NearbyUser> lstNearbyUser;
    private Context mContext;
    private ImageLoader imageLoader;

    public NearbyUserListAdapter(Context mContext, ArrayList<NearbyUser> lstNearbyUser) {
        this.mContext = mContext;
        this.lstNearbyUser = lstNearbyUser;
        imageLoader = new ImageLoader(mContext);
        // Sets only a default placeholder and no fail placeholder, unlike the other adapters'
        // loaders.
        imageLoader.setDisplay(0);
        imageLoader.setDefaultBackgroup(R.drawable.default_user);
    }

    public void update(ArrayList<NearbyUser> lstNearbyUser) {
        // Replaces the list reference; a null list makes getCount return 0.
        this.lstNearbyUser = lstNearbyUser;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstNearbyUser == null ? 0 : lstNearbyUser.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NearbyUser nearby = lstNearbyUser.get(position);
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_nearby_user_list, null);

            holder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            holder.tvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // The avatar and nickname come from the wrapped user, and the distance is formatted by
        // CommonUtils.formatDistance.
        imageLoader.setBackgroup(nearby.getUser().getAvatar(), holder.avatar);
        holder.tvNickName.setText(nearby.getUser().getNickName());
        holder.tvDistance.setText(CommonUtils.formatDistance(nearby.getDistance()));

        return convertView;
    }

    /**
     * Caches the three child views of a row layout in the view's tag, so findViewById runs once
     * per inflated view.
     */
    private class Holder {
        private ImageView avatar;
        private TextView tvNickName;
        private TextView tvDistance;
    }

}
