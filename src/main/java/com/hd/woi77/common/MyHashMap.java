/*
 * A String-to-String HashMap whose get returns an empty string for absent keys; a key present with
 * a null value still returns null.
 */
package com.hd.woi77.common;

import java.util.HashMap;

/**Title:【Class】 MyHashMap 
 * Description:自定义hashmap当key没值的时候返回空
 */
public class MyHashMap<Key, Value> extends HashMap<String, String> {

  private static final long serialVersionUID = 1L;

  @Override
  public String get(Object key) {
    /* 当key不存在时返回空字符串 */
    return containsKey(key) ? super.get(key) : "";
  }

}
