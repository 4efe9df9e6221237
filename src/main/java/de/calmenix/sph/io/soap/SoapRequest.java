/*
 * Base class for the requests: it holds the result listener, declares the three init overloads
 * that subclasses implement, and resolves the two endpoint URLs from string resources by name.
 */
package de.calmenix.sph.io.soap;

import android.content.Context;

import de.calmenix.sph.mobile.PritadexApplication;

public abstract class SoapRequest {
	
	/**
	 * May stay null; the subclasses test it before each callback, so leaving it unset just drops
	 * results.
	 */
	protected RequestListener listener;
	
	public void setListener(RequestListener listener) {
		this.listener = listener;
	}
	
	abstract void init(String postData);
	
	abstract void init(String postData, Context context);
	
	abstract void init(PritadexApplication application, String postData, Context context);

    /**
     * Resolves the "url_global_params" string resource by name through the given context's
     * package.
     */
    public String getGlobalParamsURL (Context cxt) {
		int id = cxt.getResources().getIdentifier("url_global_params", "string", cxt.getPackageName());
		return cxt.getApplicationContext().getResources().getString(id);
	}
	
	/**
	 * Resolves the "url_soap_request" string resource in the same way, for the login and smart
	 * room posts.
	 */
	public String getSoapURL(Context cxt) {
		int id = cxt.getResources().getIdentifier("url_soap_request", "string", cxt.getPackageName());
		return cxt.getApplicationContext().getResources().getString(id);
	}
}
