/*
 * Posts a string body encoded as ISO-8859-1 and parses the reply as XML. It takes the body child
 * of the root element and unmarshals it with XStream into an instance of the requested class,
 * which is then handed to the listener. Any failure while parsing becomes a ParseError response
 * rather than a thrown exception, and so does a root element with no body child.
 */
package com.hd.woi77.utils.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;
import com.thoughtworks.xstream.io.xml.Dom4JReader;

import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * POST 报文，应答 &lt;output&gt;&lt;body&gt;...&lt;/body&gt;&lt;/output&gt; 的 body 用 XStream 转成 T
 */
public class XmlRequest<T> extends Request<T> {

	private Class<T> mClass;
	private String mBody;
	private Response.Listener<T> mListener;

	public XmlRequest(String url, Class<T> clazz, String body, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mClass = clazz;
		mBody = body;
		mListener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "text/plain; charset=ISO-8859-1";
	}

	@Override
	public byte[] getBody() {
		try {
			return mBody == null ? null : mBody.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The reply's charset comes from the Content-Type header and falls back to UTF-8,
			// independently of the ISO-8859-1 used for the request body.
			String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			Element body = DocumentHelper.parseText(xml).getRootElement().element("body");
			// A reply without a body child fails with a ParseError that carries no cause.
			if (body == null) {
				return Response.error(new ParseError());
			}
			// A new XStream is built for every response. It processes the annotations on mClass
			// and maps the body tag to mClass, so the tag name resolves to the target type. It
			// permits only that type, and it skips child elements the class does not declare
			// instead of failing on them.
			XStream xs = new XStream(new Dom4JDriver());
			xs.processAnnotations(mClass);
			xs.alias("body", mClass);
			xs.allowTypes(new Class[] { mClass });
			xs.ignoreUnknownElements();
			// If the unmarshalled object is not a T, cast throws, and the catch below turns that
			// into a ParseError carrying the exception.
			T result = mClass.cast(xs.unmarshal(new Dom4JReader(body)));
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
