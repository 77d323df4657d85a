/*
 * Fetches the signed-in customer's profile summary in the background and fills ProfileFragment's
 * views with it on the UI thread. doInBackground sends custId in an XML request to Api.WEB_DATA
 * and stores the parsed body map in datas. onPostExecute then reads that map, so it only has data
 * after the background step has run. On success it shows the order count, cash record, net
 * balances and merchant state, then copies the same values into the application's Member.
 */
package com.hd.woi77.api.asynctask;

import android.view.View;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.fragment.ProfileFragment;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class BaseMessageByCurrorUserAsynctask extends MyAsynTask<String, Integer, String> {
	/**
	 * Holds the parsed response fields, or null when the request or parsing threw. It is public,
	 * so other code can read it after the task ends.
	 */
	public Map<String, String> datas;
	private ProfileFragment context;
	private String custId;
	public BaseMessageByCurrorUserAsynctask(ProfileFragment context,String custId) {
		this.context = context;
		this.custId = custId;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", this.custId);
		String s = XmlUtil.getInstance().noDESpackagingXML("BaseMessageByCurrorUser", hm);
		try {
			// StringEntity(String) can throw UnsupportedEncodingException. Either caught exception
			// leaves datas null, which onPostExecute treats as nothing to show.
			String ss = HttpConnectionUtils.getInstance().post(Api.WEB_DATA, new StringEntity(s), "utf-8");
			datas = XmlUtil.getInstance().getBody(ss);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		super.doInBackground(params);
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// A null or empty map skips every view update and the super call.
		if (datas != null && datas.size() != 0) {
			if("0".equals(datas.get("success"))){
				context.tv_wddd.setText(datas.get("myOrderSum"));
	    		context.tv_txjl.setText(datas.get("cashRecord"));
	    		double balance;
	    		long lbBalance;
				String strBalance = datas.get("balance");
	    		// A missing or empty amount counts as zero, so the subtraction below never parses
	    		// an empty string.
	    		if(strBalance  == null || strBalance .equals("")){
	    			strBalance = "0";
	    		}
				String strFreezeBalance = datas.get("freezeBalance");
	    		if(strFreezeBalance == null || strFreezeBalance.equals("")){
	    			strFreezeBalance = "0";
	    		}
				String strLBBalance = datas.get("lbBalance");
	    		if(strLBBalance == null || strLBBalance.equals("")){
	    			strLBBalance = "0";
	    		}
				String strLBFreezeBalance = datas.get("lbFreezeBalance");
	    		if(strLBFreezeBalance == null || strLBFreezeBalance.equals("")){
	    			strLBFreezeBalance = "0";
	    		}
	    		// The available amount is the balance minus the frozen amount. The lbBalance pair
	    		// must be integer strings, or Long.parseLong throws NumberFormatException.
	    		balance = Double.parseDouble(strBalance) - Double.parseDouble(strFreezeBalance);
				lbBalance = Long.parseLong(strLBBalance) - Long.parseLong(strLBFreezeBalance);
	    		// The balance is divided by 100 for display. For example, balance "1500" and
	    		// freezeBalance "500" give 1000.0, which is shown as "10.0元".
	    		context.tv_zhye.setText(balance/100 + "元");
	    		context.tv_kyjf.setText(lbBalance+"溜币");
	    		// No branch handles any other isMerchant value, so the button and the cash-record
	    		// rows keep their previous state.
	    		if("0".equals(datas.get("isMerchant"))){
	    			// 0就是普通会员
	    			context.bt_wykd.setText("我要开店");
	    			// The tag keeps the merchant state (0, 1 or 2) on the button for code that
	    			// reads it later.
	    			context.bt_wykd.setTag(0);
	    			context.tv_lv.setText("普通会员");
	    			context.bt_wykd.setBackgroundResource(R.drawable.bt_red);
	    			context.ll_txjl.setVisibility(View.GONE);
	    			context.v_txjl.setVisibility(View.GONE);
	    		}else if("1".equals(datas.get("isMerchant"))){
	    			context.bt_wykd.setText("店铺申请中");
	    			context.bt_wykd.setTag(1);
	    			context.tv_lv.setText("商家会员");
	    			context.bt_wykd.setBackgroundResource(R.drawable.setting_bt_no);
	    			context.ll_txjl.setVisibility(View.VISIBLE);
	    			context.v_txjl.setVisibility(View.VISIBLE);
	    		}else if("2".equals(datas.get("isMerchant"))){
	    			// 2就是商家会员
	    			context.bt_wykd.setText("我的店铺");
	    			context.bt_wykd.setTag(2);
	    			context.tv_lv.setText("商家会员");
	    			context.bt_wykd.setBackgroundResource(R.drawable.bt_red);
	    			context.ll_txjl.setVisibility(View.VISIBLE);
	    			context.v_txjl.setVisibility(View.VISIBLE);
	    		}
				// bt_qtdp is shown only when isAddMerchant is "1".
				if("1".equals(datas.get("isAddMerchant"))){
					context.bt_qtdp.setVisibility(View.VISIBLE);
				}else{
					context.bt_qtdp.setVisibility(View.GONE);
				}
				Member m=MainApplication.getInstance().getMember();
	    		if(m !=null){
	    			m.setMyOrderSum(datas.get("myOrderSum"));
	    			m.setCashRecord(datas.get("cashRecord"));
	    			// The Member gets the unscaled net balance, not the value divided by 100 that
	    			// is shown on screen.
	    			m.setBalance(balance+"");
	    			m.setLbBalance(lbBalance+"");
	    			m.setIsMerchant(datas.get("isMerchant"));
	    			MainApplication.getInstance().setMemberNoCallback(m);
	    		}
    		}else if(!"1".equals(datas.get("success"))){
				Toast.makeText(context.getActivity(), "服务器连接超时", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
