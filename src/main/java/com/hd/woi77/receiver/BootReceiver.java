/*
 * Starts IMChatService on every broadcast this receiver gets; the intent's action is never
 * checked, so any broadcast routed here launches it.
 */
package com.hd.woi77.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.utils.LogUtil;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    LogUtil.d("onReceive");
    Intent i = new Intent(context, IMChatService.class);
    context.startService(i);
  }
}
