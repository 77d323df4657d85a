/*
 * Constructors that start an activity as a side effect: each builds an explicit Intent for cls and
 * adds a bundle's extras when one is given. Each also sets FLAG_ACTIVITY_NEW_TASK so that
 * non-Activity contexts can start it. The Activity-and-mode variants then pass both to
 * selectStartMode. Callers such as printOrder discard the created object.
 */
package com.hd.woi77.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class startIntent {
	private Intent intent;
	public startIntent(Context ctx, Class<?> cls) {
		intent = new Intent(ctx, cls);
		// setFlags replaces any flags already set rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	public startIntent(Context ctx, Class<?> cls, Bundle bundle) {
		intent = new Intent(ctx, cls);
		if(bundle!=null)
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	public startIntent(Context ctx, Class<?> cls,Activity activity,int mode) {
		intent = new Intent(ctx, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
		selectStartMode(activity, mode);
	}
	public startIntent(Context ctx, Class<?> cls,Bundle bundle,Activity activity,int mode) {
		intent = new Intent(ctx, cls);
		if(bundle!=null)intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
		selectStartMode(activity, mode);
}
	public static void selectStartMode(Activity activity, int mode) {
	}
	
	
	
}
