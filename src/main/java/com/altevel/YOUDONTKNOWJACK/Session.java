/*
 * Holds one process-wide HTTP context with a cookie store bound to it, so every request run with
 * that context shares the same cookies. The private constructor fills the static fields when the
 * single instance is built at class load.
 */
package com.altevel.YOUDONTKNOWJACK;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Session
{
	private static CookieStore mCookieStore = null;
	private static HttpContext mHttpContext = null;
	
	/**
	 * Must stay declared after the two null initializers; static initializers run in order, so
	 * otherwise they would reset the fields the constructor just set.
	 */
	private static Session mInstance = new Session();
	
	private Session()
	{
        mCookieStore = new BasicCookieStore();
        
		//create a local HTTP context
		mHttpContext = new BasicHttpContext();

		//Bind custom cookie store to the local context
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);		
	}
	
	public static Session getInstance()
	{
		return mInstance;
	}
	
	public HttpContext GetHttpContext()
	{
		return mHttpContext;
	}
}
