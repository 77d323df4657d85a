/*
 * Filters members for the friend list and hands the result to the adapter. A member is kept when
 * its nickname contains the filter text, ignoring case, or when ChinaeseUtil's string for that
 * nickname starts with it. The kept list is sorted with TextCompare; an empty filter passes the
 * source list itself, so that list is sorted in place.
 */
package com.hd.woi77.common;

import android.text.TextUtils;

import com.hd.woi77.model.Member;
import com.hd.woi77.ui.adapter.FriendAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditTextSelect {

	public static void filterData(String filterStr,List<Member> SourceDateList,FriendAdapter adapter) {
		 List<Member> filterDateList = new ArrayList<Member>();
		 if (TextUtils.isEmpty(filterStr)) {
			 filterDateList = SourceDateList;
		 } else {
			 filterDateList.clear();
				for (Member sortModel : SourceDateList) {
					String name = sortModel.getNickName();
					if (name.toUpperCase().indexOf(filterStr
									.toString().toUpperCase()) != -1
							|| ChinaeseUtil.getInstance()
									.get(name).toUpperCase()
									.startsWith(filterStr.toString().toUpperCase())) {
						filterDateList.add(sortModel);
				}
			}
		 }
		
		 // 根据a-z进行排序
		 if (filterDateList.size() != 0) {
			 Collections.sort(filterDateList, new TextCompare());
		}
		 adapter.updateListView(filterDateList);
		
	}

}
