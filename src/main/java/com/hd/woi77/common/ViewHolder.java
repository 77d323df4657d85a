/*
 * A mutable holder of child-view references and row state for list rows. Every field is public,
 * unset views stay null, and position starts at 0.
 */
package com.hd.woi77.common;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**Title:【Class】 ViewHolder 
 * Description:优化listView的ViewHolder
 */
public final class ViewHolder {
	public ImageView iv_icon;// 头像

	public ImageView iv_foodimage;
	public TextView tv_name;// 用户名
	public TextView tv_phone;// 手机号码

	public TextView tv_num;// 评论的条数
	public TextView tv_time;// 评论的时间
	public TextView tv_talkinfo;
	public TextView textView;// 分组名字

	public ImageButton imageButtonGooD;
	public TextView tv_cfnum;// 吃饭人数
	public ImageButton imageButtonHot;
	public ImageButton imageButtonSpecial;
	public TextView tv_foodname;// 美食名
	public TextView tv_foodprice;// 美食的价格
	public ImageView mainImageView;// 菜谱图片的缩略图
	public TextView mainTextViewTitle;// 菜谱名称
	public TextView mainTextViewExplain;// 菜谱文字说明

	/**
	 * Starts true until an adapter assigns it.
	 */
	public boolean isMyMsg = true;// 判断是否是自己的消息
	public int position;
	public TextView firstCharHint;
	public TextView tv_verification;//验证
	
	public TextView tv_addfriend;//加好友
	public CheckBox cb_new_group;//多选
	public CheckBox cb_addpeople;//多选
	public Button bt_delete;//删除
}
