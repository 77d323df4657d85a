/*
 * On a broadcast, asks the server whether the logged-in member is a merchant and stores the answer
 * on that member. onReceive reads the member from MainApplication and, when one is present,
 * getMemberMerchantType builds an unencrypted XML request named BaseMessageByCurrorUser carrying
 * the member id. It queues that request on the shared Volley queue. The response listener parses
 * the XML body and, when success is "0", copies isMerchant into the current member and saves it
 * with setMemberNoCallback.
 */
package com.hd.woi77.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hd.woi77.MainApplication;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.volley.MyStringRequest;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;

public class LoginSuccessReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Member m = MainApplication.getInstance().getMember();
    if (m != null) {
      getMemberMerchantType(m.getId() + "", context);
    }
  }

  /**
   * 用户登陆后获取是否是商户
   */
  private void getMemberMerchantType(String custId, Context context) {
    RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
    HashMap<String, String> hm = new HashMap<String, String>();
    // The id sent is read again from MainApplication's current member rather than taken from
    // custId.
    hm.put("custId", MainApplication.getInstance().getMember().getId() + "");
    String s = XmlUtil.getInstance().noDESpackagingXML("BaseMessageByCurrorUser", hm);
    MyStringRequest request = new MyStringRequest(Api.WEB_DATA, s, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Map<String, String> datas = null;
        try {
          datas = XmlUtil.getInstance().getBody(response);
        } catch (DocumentException e) {
          e.printStackTrace();
        }
        // A parse failure leaves datas null, and any success value other than "0" is ignored; in
        // both cases the member is left unchanged.
        if (datas != null && "0".equals(datas.get("success"))) {
          Member m = MainApplication.getInstance().getMember();
          // The member is fetched again because the response arrives asynchronously, after
          // onReceive has returned.
          if (m != null) {
            m.setIsMerchant(datas.get("isMerchant"));
            MainApplication.getInstance().setMemberNoCallback(m);
          }
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        LogUtil.e(error.getMessage());
      }
    });
    // Tagging with this receiver lets the queue cancel this receiver's requests by tag.
    request.setTag(this);
    mQueue.add(request);
  }
}
