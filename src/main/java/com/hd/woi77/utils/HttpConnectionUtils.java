/*
 * Synchronous HTTP helper over Apache HttpClient, exposed as a lazily created shared instance.
 * get, post, put, delete and bitmap all go through create, which stores method, url and entity in
 * instance fields and then calls send. send builds a new client with a 6-second connect timeout
 * and dispatches on the stored method. It then either reads the body as text in the given charset
 * or decodes it into the bitmap field. Since request state lives in fields, create and bitmap are
 * synchronized on the instance. send is public and reads whatever fields were set last, and any
 * exception is printed and yields null.
 */
package com.hd.woi77.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpConnectionUtils {
	private static HttpConnectionUtils mInstance;
	private static final String TAG=HttpConnectionUtils.class.getSimpleName();
	/**
	 * The order of these codes matters: send reads a text body only for codes below BITMAP.
	 */
	private static final int GET=0x000;
	private static final int POST=0x001;
	private static final int PUT=0x002;
	private static final int DELETE=0x003;
	private static final int BITMAP=0x004;
	private HttpClient httpClient;
	private String url;
	private int method;
	private HttpEntity entity;
	private Bitmap bitmap;
	public static final int DID_START = 0;	
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static HttpConnectionUtils getInstance(){
		if(mInstance==null){
			mInstance=new HttpConnectionUtils();
		}
		return mInstance;
	}
	
	/** 共用实例的 url、method、entity: 一次只发一个请求 */
	public synchronized String create(int method, final String url,final HttpEntity entity,final String code){
		LogUtil.d(TAG+" method:"+method+" ,url:"+url+" ,entity:"+entity);
		this.method=method;
		this.url=url;
		this.entity=entity;
		return send(code);

	}
	
	public String get(final String url,final String code){
		return create(GET,url,null,code);
	}
	
	public String post(final String url,final HttpEntity entity,final String code){
		return create(POST,url,entity,code);
	}
	
	public String put(final String url,final HttpEntity entity,final String code){
		return create(PUT,url,entity,code);
	}
	
	public String delete(final String url,final String code){
		return create(DELETE,url,null,code);
	}
	
	public synchronized Bitmap bitmap(final String url,final String code) {
		// The field is cleared first so that a failed request returns null rather than an earlier
		// image. Because the lock is held across create, no other request can replace the field
		// before it is returned.
		bitmap = null;
		create(BITMAP,url,null,code);
		return bitmap;
	}
	
	public String send(String code){
		
		// Each call gets a new client, whose connection manager is shut down once the body has
		// been read.
		httpClient = new DefaultHttpClient();
		//设置连接超时时间6秒
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
		HttpResponse response = null;
		String ss = null;
		try {
			switch (method) {
			case GET:
				response = httpClient.execute(new HttpGet(url));
				break;
			case POST:
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(entity);
				response = httpClient.execute(httpPost);
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				httpPut.setEntity(entity);
				response = httpClient.execute(httpPut);
				break;
			case DELETE:
				response = httpClient.execute(new HttpDelete(url));
				break;
			case BITMAP:
				response = httpClient.execute(new HttpGet(url));
				bitmap = processBitmapEntity(response.getEntity());
				break;
			}
			
			// Only GET, POST, PUT and DELETE read text here, because the BITMAP branch has already
			// consumed its entity.
			if (method < BITMAP) {
				ss = processEntity(response.getEntity(),code);
			}
		} catch (Exception e) {
			// Network errors, an unknown charset and a null response all end here, leaving ss
			// null.
			e.printStackTrace();
		}
		// The catch swallows every exception, so shutdown runs after failures as well as
		// successes.
		httpClient.getConnectionManager().shutdown();
		return ss;
	}
	
	
	private String processEntity(HttpEntity entity,String code) throws IllegalStateException, IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(entity
				.getContent(),code));
		// Lines are joined without their terminators, so a body of "a\nb" comes back as "ab".
		String str = "", s = "";
		try {
			while (null != (s = br.readLine())) {
				str += s;
			}
		} finally {
			br.close();
		}
		return str;
	}
	private Bitmap processBitmapEntity(HttpEntity entity) throws IOException {
		// The buffered entity reads the whole response into memory before decoding, and
		// decodeStream returns null when the bytes are not an image.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
				entity);
		return BitmapFactory.decodeStream(bufHttpEntity.getContent());
	}


	
}
