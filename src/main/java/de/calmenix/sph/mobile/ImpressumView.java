/*
 * Loads a web page, whose URL comes from a string resource, into a WebView with JavaScript
 * enabled. The back key steps back through the WebView's history first and only leaves the view
 * when there is no earlier page.
 */
package de.calmenix.sph.mobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * This class represents the Impressum view and handles all actions for that view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ImpressumView extends PritadexActivity {
	
	/* Member list */
	private WebView webView;
	
	
	/******************************************************************************
	 *                                                                            *
	 *                          		   Methods		                              *
	 *                                                                            *
	 ******************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(this.getResources().getIdentifier("impressum", 
															  "layout", 
															  this.getPackageName()));
		// The URL comes from the "url_impressum" string resource, looked up by name.
		final String impressumUrl = this.getApplicationContext().getResources().getString(
																	this.getResources().getIdentifier(
																			  "url_impressum",
																			  "string", 
																			  this.getPackageName()));
		webView = (WebView) findViewById(this.getResources().getIdentifier("ww_impressum", 
																		   "id", 
																		   this.getPackageName()));
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.loadUrl(impressumUrl);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation stays inside the page history until it is empty, and only then closes
		// the view.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
