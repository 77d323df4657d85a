/*
 * Shows a list of Goods rows, each with a picture loaded from under Api.ORDER_URL and a name,
 * price, sold count, address and HTML-styled merchant line. addAll appends to and clear empties
 * the list passed in at construction, which is the same list getGoodsList returns to callers. Both
 * do nothing when that list is null.
 */
package com.hd.woi77.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.model.Goods;
import com.hd.woi77.utils.image.ImageLoader;

import java.util.ArrayList;

public class HomeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Goods> lstGoods;
    private ImageLoader imageLoader;
    /**
     * Template slots: %1$s is the merchant name in blue, %2$s is the distance in kilometres, and
     * %3$s is a note in red.
     */
    private String html = "<html><body><font color=\"#0079b1\">%1$s</font>&nbsp;距离%2$s公里&nbsp;<font color=\"#fc313f\">%3$s</font></body></html>";

    public HomeListAdapter(Context context, ArrayList<Goods> lstGoods) {
        inflater = LayoutInflater.from(context);
        this.lstGoods = lstGoods;

        imageLoader = new ImageLoader(context);
        imageLoader.setDefaultBackgroup(R.drawable.default_user);
        imageLoader.setFailBackgroup(R.drawable.default_user);
        imageLoader.setDisplay(0);
    }

    public void addAll(ArrayList<Goods> lstnewGoods) {
        if (lstGoods != null) {
            lstGoods.addAll(lstnewGoods);
            notifyDataSetChanged();
        }
    }

    public ArrayList<Goods> getGoodsList() {
        return lstGoods;
    }

    public void clear() {
        if (lstGoods != null) {
            lstGoods.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return lstGoods == null ? 0 : lstGoods.size();
    }

    @Override
    public Goods getItem(int position) {

        return lstGoods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across addAll or clear.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Goods goods = getItem(position);
        ViewHolder view = null;
        if (convertView == null) {
            view = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_main_home_list, null);
            view.tvGoodsName = (TextView) convertView.findViewById(R.id.tvGoodsName);
            view.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            view.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            view.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
            view.tvMerchantName = (TextView) convertView.findViewById(R.id.tvMerchantName);
            view.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
            view.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            view.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }
        // The picture URL is ORDER_URL, a slash and the goods picture name.
        imageLoader.setBackgroup(Api.ORDER_URL + "/" + getItem(position).getGoodsPic(), view.ivAvatar);

        view.tvGoodsName.setText(goods.getGoodsName());
        view.tvPrice.setText("￥" + goods.getGoodsCost());
        String merchantName = "";
        // Only an isCanSend of exactly 1 leaves the red note empty. A null or any other value
        // fills it with the not-deliverable label.
        if (goods.getIsCanSend() != null && goods.getIsCanSend() == 1) {
        	 merchantName = String.format(html, goods.getMerchantName(), goods.getDistance(), "");
		} else {
			 merchantName = String.format(html, goods.getMerchantName(), goods.getDistance(), "不可配送");
		}
       
        view.tvMerchantName.setText(Html.fromHtml(merchantName));
        // Wraps the sold count in the "共售出…份" label.
        view.tvCount.setText("共售出" + goods.getHadorder() + "份");
        view.tvAddress.setText(goods.getAddress());
        return convertView;
    }

    class ViewHolder {
        public TextView tvGoodsName, tvPrice, tvCount, tvMerchantName, tvAddress, tvStatus, tvDistance;
        public ImageView ivAvatar;
    }

}
