/*
 * Sends a POST whose body is the given string encoded as UTF-8, with a matching text/plain content
 * type. It decodes the whole response body as UTF-8, ignoring any charset in the response headers,
 * and hands the string to the inherited listener together with the cache headers parsed from the
 * response.
 */
package com.hd.woi77.utils.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * POST 报文（报文声明 utf-8），应答按 UTF-8 解码
 */
public class MyStringRequest extends StringRequest {

	/**
	 * May be null, in which case getBody sends no body at all.
	 */
	private String mBody;

	public MyStringRequest(String url, String body, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);
		mBody = body;
	}

	@Override
	public String getBodyContentType() {
		return "text/plain; charset=UTF-8";
	}

	@Override
	public byte[] getBody() {
		try {
			return mBody == null ? null : mBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// The charset named in the response's Content-Type header is ignored; the
			// platform-default decode below only runs if UTF-8 is unsupported.
			parsed = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
