/*
 * Orders members by the uppercase first letter of their pinyin. Blank or whitespace-only pinyin
 * sorts first, and two blanks are equal. For example, "li" sorts before "zhang" because "L"
 * compares below "Z", and members that share an initial compare as equal.
 */
package com.hd.woi77.common;

import com.hd.woi77.model.Member;

import java.util.Comparator;

/**
 * 自定义比较
 * 
 * 
 */
public class TextCompare implements Comparator<Member> {

	@Override
	public int compare(Member o1, Member o2) {
		int i = 0;
		String py1 = o1.getPinyin();
		String py2 = o2.getPinyin();
		if (!(this.isEmpty(py1) && this.isEmpty(py2))) {
			if (this.isEmpty(py1))
				i = -1;
			else if (this.isEmpty(py2))
				i = 1;
			else
			{
 				String initial1 = "";  
                String initial2 = "";  
                try {  
                     initial1 = o1.getPinyin().toUpperCase().substring(0, 1);  
                     initial2 = o2.getPinyin().toUpperCase().substring(0, 1);  
                    } catch (Exception e) {  
                    }
                i = initial1.compareTo(initial2);				
			}

		}
		return i;
	}

	/**
	 * 判断是否为空
	 * 
	 * @param str
	 * @return
	 */
	private boolean isEmpty(String str) {
		return "".equals(str.trim());
	}

}
