/*
 * Builds an encrypted XML request: an "input" root holding a head with the service name, a fixed
 * business code and a verify value, followed by a body that XStream serializes from an annotated
 * object. The verify value is computed from the parsed body, so the body must be built before the
 * head is complete. The whole document is DES-encrypted with Api.keyData through DesUtils.
 */
package com.hd.woi77.utils;

import com.hd.woi77.api.Api;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Xml 处理
 */
public class XmlDocManager {
	/**
	 * 请求输入XML
	 * 
	 * @param obj
	 *            输入对象
	 * @param inputCls
	 *            输入对象类型
	 * @param serviceName
	 *            服务名称
	 * @return xml
	 */
	public static <T> String parseInputXml(Object obj, Class<T> inputCls,
			String serviceName) {

		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("GBK");
		Element eleRoot = doc.addElement("input");
		
		
		Element eleHead = eleRoot.addElement("head");
		Element eleServiceName = eleHead.addElement("serviceName");
		eleServiceName.setText(serviceName);
		Element eleBusinessCode = eleHead.addElement("businessCode");
		
		
		eleBusinessCode.setText("as"); 
		
		
		Element eleVerifyValue = eleHead.addElement("verifyValue");

		XStream xs = new XStream(new Dom4JDriver());
		xs.autodetectAnnotations(true);
		xs.processAnnotations(inputCls);
		String strXml = xs.toXML(obj);

		// Strips XStream's indentation and line breaks to keep the body compact. This also removes
		// runs of two or more spaces inside text values, before the verify value is counted.
		Pattern p = Pattern.compile("\\s{2,}|\t|\r|\n");
		strXml = p.matcher(strXml).replaceAll("");
		Document docbody = null;
		try {
			// If parsing fails, docbody stays null and getVerifyValue then throws
			// NullPointerException.
			docbody = DocumentHelper.parseText(strXml);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		eleVerifyValue.setText(getVerifyValue(docbody));
		// The body's root is placed under input after head, so the body follows the head.
		eleRoot.appendContent(docbody);

		String xml = doc.asXML();
		return DesUtils.encryptDES(xml, Api.keyData);
	}

	/**
	 * 获取报文校验值（正文各元素文本的总长度）
	 * 
	 * @param doc
	 *            input
	 * @return
	 */
	private static String getVerifyValue(Document doc) {
		Element root = doc.getRootElement();
		StringBuffer value = new StringBuffer();
		// Only the body root's direct children count, each with its own trimmed text. Children "
		// ab " and "c" give "abc", so the value is "3".
		for (Iterator<Element> i = root.elementIterator(); i.hasNext();) {
			Element element = i.next();
			value.append(element.getTextTrim());
		}
		return String.valueOf(value.toString().length());
	}
}
