/*
 * Caches home-screen data in the private "Home" shared-preferences file under three keys. Goods
 * and banner lists are stored as Gson JSON, and the merchant list is stored as the raw XML string
 * and parsed on every read. Each update method writes one key with a synchronous commit, and the
 * matching get method reads it back, so a get returns whatever the last update stored. Nothing is
 * held in memory between calls besides the context, and delete wipes all three keys together.
 */
package com.hd.woi77.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.MyHashMap;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Banner;
import com.hd.woi77.model.Goods;
import com.hd.woi77.model.Merchant;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;

/**
 * 主界面的一些数据缓存
 *
 */
@SuppressLint("SimpleDateFormat")
public class DbHome {

	/**
	 * Used only to open the preferences file on each call; it is kept for the object's lifetime.
	 */
	private Context context;
	public final String TAG = "Home";
	public final String KEY_GOODS_LIST = "goodslist_json";
	public final String KEY_BANNER_LIST = "bannerlist_json";
	public final String KEY_MERCHANT_LIST_XML = "merchant_list_xml";

	public DbHome(Context context){
		this.context = context;
	}

	/**
	 * A missing key falls back to "[]", giving an empty list, and any parse failure also yields an
	 * empty list. A list saved as null was written as the JSON literal null and reads back as
	 * null.
	 */
	public ArrayList<Goods> getGoodsList() {
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String json=null;
		ArrayList<Goods> lstGoods = null;
		try{
			json = preferences.getString(KEY_GOODS_LIST, "[]");
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// Goods objects rather than untyped maps.
			Type listType = new TypeToken<ArrayList<Goods>>() {}.getType();
			Gson gson = new Gson();
			lstGoods = gson.fromJson(json, listType);
		}catch(Exception e){
			lstGoods = new ArrayList<Goods>();
		}
		return lstGoods;
	}
	
	/**
	 * Follows the same fallback rules as getGoodsList, applied to the banner key.
	 */
	public ArrayList<Banner> getBanners() {
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String json=null;
		ArrayList<Banner> lstBanner = null;
		try{
			json = preferences.getString(KEY_BANNER_LIST, "[]");
			Type listType = new TypeToken<ArrayList<Banner>>() {}.getType();
			Gson gson = new Gson();
			lstBanner = gson.fromJson(json, listType);
		}catch(Exception e){
			lstBanner = new ArrayList<Banner>();
		}
		return lstBanner;
	}
	
	/**
	 * Overwrites the whole stored goods list; commit blocks until the write finishes, and its
	 * result is ignored.
	 */
	public void updateGoodsList(ArrayList<Goods> lstGoods) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_GOODS_LIST);
		Type listType = new TypeToken<ArrayList<Goods>>() {}.getType(); 
		Gson gson = new Gson(); 
		String json = gson.toJson(lstGoods, listType); 
		editor.putString(KEY_GOODS_LIST, json);
		editor.commit();
	}
	
	public void updateBannerList(ArrayList<Banner> lstBanner) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_BANNER_LIST);
		Type listType = new TypeToken<ArrayList<Banner>>() {}.getType(); 
		Gson gson = new Gson(); 
		String json = gson.toJson(lstBanner, listType); 
		editor.putString(KEY_BANNER_LIST, json);
		editor.commit();
	}
	
	/**
	 * Returns an empty list when no XML is stored or when parsing fails with a DocumentException.
	 */
	public ArrayList<Merchant> getMerchantList() {
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		ArrayList<Merchant> lstMerchant = new ArrayList<Merchant>();
		String data = preferences.getString(KEY_MERCHANT_LIST_XML, null);
		if(data != null){
			// These are the element names handed to XmlUtil.getBody, whose resulting maps are read
			// below by these same names.
			List<String> bodyNames = new ArrayList<String>();
			bodyNames.add("baseMerchantInfo");
			bodyNames.add("merchantid"); 
			bodyNames.add("merchantname");
			bodyNames.add("address");
			bodyNames.add("latitude");
			bodyNames.add("longitude");
			bodyNames.add("picture");
			bodyNames.add("telephone");
			bodyNames.add("userName");
			List<MyHashMap<String,String>> lists = null;
			try {
				lists = XmlUtil.getInstance().getBody(data, bodyNames);
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			if(lists == null) return lstMerchant;
			
			// Starts at index 1, so the first map in the parsed result is never turned into a
			// merchant.
			for(int i=1;i<lists.size();i++){
				MyHashMap<String, String> map = lists.get(i);
				String name=map.get("merchantname");
				String id=map.get("merchantid");
				String longitude=map.get("longitude");
				String latgitude=map.get("latitude");
				// Entries with a missing or empty coordinate are skipped, so every returned
				// merchant has both coordinates. A non-numeric coordinate, or a missing or
				// non-numeric id, throws NumberFormatException out of this method.
				if(longitude==null ||longitude.equals("") || latgitude==null ||latgitude.equals("")) continue;
				String address=map.get("address");
				String picture=map.get("picture");
				String telephone=map.get("telephone");
				String userName=map.get("userName");
				
				Merchant merchant=new Merchant();
				merchant.setUserName(userName);
				merchant.setMerchantid(Long.valueOf(id));
				merchant.setMerchantname(name);
				merchant.setAddress(address);
				// The stored picture value is prefixed with Api.ORDER_URL, so picture "a.jpg"
				// becomes ORDER_URL followed by "a.jpg".
				merchant.setPicture(Api.ORDER_URL + picture);
				merchant.setLongitude(Double.valueOf(longitude));
				merchant.setLatgitude(Double.valueOf(latgitude));
				merchant.setTelephone(telephone);
				lstMerchant.add(merchant);
			}
		}
		return lstMerchant;
	}
	
	/**
	 * Stores the XML untouched; it is parsed only when getMerchantList reads it.
	 */
	public void updateMerchantList(String xml) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_MERCHANT_LIST_XML);
		editor.putString(KEY_MERCHANT_LIST_XML, xml);
		editor.commit();
	}
	
	/**
	 * Clears the goods, banner and merchant keys at once.
	 */
	public void delete(){
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.clear();
		editor.commit();
	}
}
