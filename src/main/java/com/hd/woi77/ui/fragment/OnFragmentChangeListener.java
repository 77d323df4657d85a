/*
 * Callback that reports a fragment change, identified by one int argument.
 */
package com.hd.woi77.ui.fragment;

public interface OnFragmentChangeListener {
	public void onFragmentChange(int poss);
}
