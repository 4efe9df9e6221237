/*
 * Sends one SOAP POST off the UI thread and returns the raw response body as a string. The caller
 * passes the URL, the SOAP body and the session token as the three execute arguments, in that
 * order. A fresh HTTP client with its own connection manager is built on every run, so nothing is
 * shared between requests. Any exception collapses to a null result, so null is the only failure
 * signal the caller gets.
 */
package de.calmenix.sph.io.soap;

import android.os.AsyncTask;

import de.calmenix.sph.connection.MySSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

// Parameter: [0] URL, [1] SOAP-Inhalt, [2] SessionToken

public class AsyncSoapRequest extends AsyncTask<String, Void, String> {
	@Override
	protected String doInBackground(String... params) {

		String response = null;

		try {

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Plain http goes to port 80 and https to 443 through MySSLSocketFactory; a URL with
			// any other scheme fails in execute and yields null.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			
			
			
			schemeRegistry.register(new Scheme("https",
					new MySSLSocketFactory(), 443));
			
			
			// und set up parameters
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS,
					30);
			httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(30));
			// Turning off Expect: 100-continue sends the body right after the headers instead of
			// waiting for an interim reply.
			httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
					false);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		
			ClientConnectionManager cm = new SingleClientConnManager(httpParams, schemeRegistry);
					
			

			HttpClient hc = new DefaultHttpClient(cm, httpParams);
		    
			HttpPost post = new HttpPost(params[0]);
			
			
			post.setHeader("Content-Type", "application/soap+xml");
			// params[2] goes out as a custom SessionToken header; fewer than three arguments throw
			// ArrayIndexOutOfBoundsException, which the catch turns into null.
			post.setHeader("SessionToken", params[2]);

			StringEntity ent = new StringEntity(params[1], "UTF-8");
			ent.setContentType("text/xml");
			post.setEntity(ent);
			HttpResponse rp = hc.execute(post);
			// EntityUtils reads the whole body, using ISO-8859-1 when the response declares no
			// charset; the status code is not checked, so an error body is returned like any
			// other.
			response = EntityUtils.toString(rp.getEntity());

		} catch (Exception e) {
			// bei Fehlern wird null zurueckgegeben
		}

		return response;

	}
}
