/*
 * Converts between the service's XML messages and maps. getBody parses a reply and reads the
 * subtree under the root's body element, either into one name-to-text map or into per-record maps
 * picked out by a key list. Both results start with success set to "2" until the reply supplies
 * its own value. The two packaging methods build a request with serviceName, businessCode and
 * verifyValue in head and one body element per map entry. Results live in instance fields that
 * each call replaces, and getInstance shares one lazily created instance.
 */
package com.hd.woi77.common;

import com.hd.woi77.api.Api;
import com.hd.woi77.utils.DesUtils;
import com.hd.woi77.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**Title:【Class】 XmlUtil 
 * Description:解析xml 打包xml
 */
public class XmlUtil {
	private static XmlUtil mInstance;
	public Map<String, String> datas;
	private List<MyHashMap<String, String>> lists;
	/**
	 * The current record that listmapNodes writes fields into.
	 */
	private MyHashMap<String, String> data;

	public static XmlUtil getInstance() {
		if (mInstance == null) {
			mInstance = new XmlUtil();
		}
		return mInstance;
	}

	public XmlUtil() {
	}

	/**
	 * 解析xml，不加载外部实体
	 */
	private static Document parseText(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		// Every external entity, such as a DTD, resolves to empty input, so parsing reads nothing
		// from outside the given string.
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(xml));
	}

	/**
	 * Null or empty input returns a map holding only success="2". Otherwise listNodes adds the
	 * body element and all its descendants on top of that default.
	 */
	public Map<String, String> getBody(String xml) throws DocumentException {
		if (xml == null || "".equals(xml)) {
			datas = new HashMap<String, String>();
			datas.put("success", "2");
		} else {
			LogUtil.v(xml);
			datas = new HashMap<String, String>();
			datas.put("success", "2");
			Document doc = parseText(xml);
			Element elem1 = doc.getRootElement().element("body");
			listNodes(elem1);
		}
		return datas;
	}

	/**
	 * 遍历当前节点元素下面的所有(元素的)子节点
	 * 
	 * @param node
	 */
	public void listNodes(Element node) {
		// Keys are element names, so a later element with the same name overwrites an earlier one,
		// and the body element itself is stored too. Whitespace-only text is stored as an empty
		// string, and other text is stored untrimmed.
		LogUtil.v("当前节点的名称：：" + node.getName());
		LogUtil.v("当前节点的text：：" + node.getText());
		LogUtil.v("------------");
		if (node.getTextTrim().equals("")) {
			datas.put(node.getName(), "");
		} else {
			datas.put(node.getName(), node.getText());
		}
		Iterator<Element> it = node.elementIterator();
		// 遍历
		while (it.hasNext()) {
			// 获取某个子节点对象
			Element e = it.next();
			// 对子节点进行遍历
			listNodes(e);
		}
	}

	/**
	 * dataKayList must not be empty: its first name marks the element that starts a record, and
	 * the other names are the fields copied into the current record. Index 0 of the result always
	 * holds the success map.
	 */
	public List<MyHashMap<String, String>> getBody(String xml,
			List<String> dataKayList) throws DocumentException {
		lists = new ArrayList<MyHashMap<String, String>>();
		if (xml == null || "".equals(xml)) {
			data = new MyHashMap<String, String>();
			data.put("success", "2");
			lists.add(data);
		} else {
			LogUtil.v(xml);
			Document doc = parseText(xml);
			Element elem1 = doc.getRootElement().element("body");
			data = new MyHashMap<String, String>();
			data.put("success", "2");
			lists.add(data);
			listmapNodes(elem1, dataKayList);
		}
		return lists;
	}

	/**
	 * 遍历当前节点元素下面的所有(元素的)子节点
	 * 
	 * @param node
	 */
	public void listmapNodes(Element node, List<String> dataKeyList) {

		// A success element replaces index 0 with a new map and makes it the current one, so
		// fields met before the first record land in it.
		if (node.getName().equals("success")) {
			data = new MyHashMap<String, String>();
			data.put(node.getName(), node.getText());
			lists.set(0, data);
			node.getText();
		}
		// With keys [item, name] and a body of
		// <success>1</success><item><name>a</name></item><item><name>b</name></item>, the result
		// is [{success=1}, {name=a}, {name=b}].
		if (node.getName().equals(dataKeyList.get(0))) {
			data = new MyHashMap<String, String>();
			lists.add(data);
		}
		for (int i = 1; i < dataKeyList.size(); i++) {
			if (node.getName().equals(dataKeyList.get(i))) {
				if (node.getTextTrim().equals("")) {
					data.put(node.getName(), "");
				} else {
					data.put(node.getName(), node.getText());
				}
			}
		}
		Iterator<Element> it = node.elementIterator();
		// 遍历
		while (it.hasNext()) {
			// 获取某个子节点对象
			Element e = it.next();
			// 对子节点进行遍历
			listmapNodes(e, dataKeyList);
		}
	}

	/**
	 * verifyValue holds the total character count of all values joined in iteration order, each
	 * turned to text with + "", so a null value counts as the four characters of null; the values
	 * ab and cde give 5. The body elements follow HashMap iteration order. The text is passed with
	 * Api.keyData to DesUtils.encryptDES, and that result is returned.
	 */
	@SuppressWarnings("unchecked")
	public String packagingXML(String serviceName, HashMap<String, String> hm) {
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("GBK");
		Element eleRoot = doc.addElement("input");
		Element eleHead = eleRoot.addElement("head");
		Element eleServiceName = eleHead.addElement("serviceName");
		eleServiceName.setText(serviceName);
		Element eleBusinessCode = eleHead.addElement("businessCode");
		eleBusinessCode.setText("as");
		Element eleVerifyValue = eleHead.addElement("verifyValue");
		Element eleBody = eleRoot.addElement("body");

		Iterator<Map.Entry<String, String>> it = hm.entrySet().iterator();
		StringBuffer sb=new StringBuffer();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			Element ele = eleBody.addElement(entry.getKey() + "");
			ele.setText(entry.getValue() + "");
			sb.append(entry.getValue() + "");
		}
		eleVerifyValue.setText(sb.toString().length()+"");
		LogUtil.d("更新版本xml：" + doc.asXML().toString());
		return DesUtils.encryptDES(doc.asXML(), Api.keyData);
	}
	
	/**
	 * Builds the same structure as packagingXML but declares utf-8 and returns the XML text
	 * itself, without passing it to DesUtils.
	 */
	@SuppressWarnings("unchecked")
	public String noDESpackagingXML(String serviceName, HashMap<String, String> hm) {
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("utf-8");
		Element eleRoot = doc.addElement("input");
		Element eleHead = eleRoot.addElement("head");
		Element eleServiceName = eleHead.addElement("serviceName");
		eleServiceName.setText(serviceName);
		Element eleBusinessCode = eleHead.addElement("businessCode");
		eleBusinessCode.setText("as");
		Element eleVerifyValue = eleHead.addElement("verifyValue");
		Element eleBody = eleRoot.addElement("body");

		Iterator<Map.Entry<String, String>> it = hm.entrySet().iterator();
		StringBuffer sb=new StringBuffer();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			Element ele = eleBody.addElement(entry.getKey() + "");
			ele.setText(entry.getValue() + "");
			sb.append(entry.getValue() + "");
		}
		eleVerifyValue.setText(sb.toString().length()+"");
		byte[] byteArr = doc.asXML().getBytes();
		LogUtil.d(new String(byteArr));
		return new String(byteArr);
	}

}
