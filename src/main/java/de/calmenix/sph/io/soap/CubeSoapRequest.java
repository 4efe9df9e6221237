/*
 * Fetches the full house state for the session and reports it to the inherited listener on the
 * calling thread. The public init loads the request body from the raw resource cube, then the
 * three-argument overload either reads a canned reply from the raw resource cube_success_testdata
 * in test-data mode or posts the body over HTTP with the session token. The reply is parsed by the
 * shared CubeResponseParser, the resulting House gets its smart rooms marked from the
 * application's ids, and the listener receives either the house or the fault message.
 */
package de.calmenix.sph.io.soap;

import android.content.Context;

import de.calmenix.sph.connection.MySSLSocketFactory;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.House;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.mobile.PritadexApplication;
import de.calmenix.sph.utilities.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class CubeSoapRequest extends SoapRequest {

	private SmartRoomResponseParser smartRoomResponseParser;
	
	CubeResponseParser parser;
	private String sessionToken;

	public void init(PritadexApplication application, Context cxt, String sessionToken) {

		// Must be stored before the overload below runs, since the HTTP branch sends it as the
		// SessionToken header.
		this.sessionToken = sessionToken;
		try {
			
			// getIdentifier returns 0 when no such resource exists, and openRawResource then
			// throws Resources.NotFoundException, which the IOException catch does not handle.
			int resourceId = cxt.getResources().getIdentifier("cube", "raw", cxt.getPackageName());
			String cubeEntityContent = Utilities.readInputStream(cxt.getResources().openRawResource(resourceId));

			init(application, cubeEntityContent, cxt.getApplicationContext());

		} catch (IOException e) {
			// A failure reading the request body is only printed; the listener is not told in that
			// case.
			e.printStackTrace();
		}
		
	}

	@Override
	void init(PritadexApplication application, String postData, Context context) {
		
		try {

			String response;

			// Test-data mode skips the network, so postData and sessionToken play no part on that
			// path.
			if (application.isInTestDataModus()) {

				int resourceId = context.getResources().getIdentifier("cube_success_testdata", "raw",
								context.getPackageName());
				response = Utilities.readInputStream(context.getResources().openRawResource(resourceId));
				
			} else {
				
				// nur initialisieren
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", new MySSLSocketFactory(), 443));
							
				// und set up parameters
				HttpParams params = new BasicHttpParams();
				params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
				params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
				params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			
				ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);

				HttpClient hc = new DefaultHttpClient(cm, params);

				HttpPost post = new HttpPost(getSoapURL(context));

				post.setHeader("Content-Type", "application/soap+xml");
				post.setHeader("SessionToken", sessionToken);

				StringEntity entity = new StringEntity(postData, "UTF-8");
				entity.setContentType("text/xml");
				post.setEntity(entity);
				HttpResponse rp = hc.execute(post);
				response = EntityUtils.toString(rp.getEntity());
				
			}

			if (parser == null) {
				parser = CubeResponseParser.getInstance();
			}
			parser.parse(response);
			
			if (parser.isSuccessful()) {
	
				House house = parser.getHouse();
				List<Integer> smartRoomIds;
				// In test mode room id 3 is always the smart room; otherwise the ids come from the
				// application, and a null list leaves the house unchanged.
				if (application.isInTestDataModus()) {
					
					smartRoomIds = new ArrayList<Integer>();
					smartRoomIds.add(3);
					
				} else {
					
					smartRoomIds = application.getSmartRoomIds();
				}
				
				if (smartRoomIds != null) {					
					Utilities.setSmartRoomsInHouse(smartRoomIds, house);
				}
				
				if (listener != null) {
					listener.requestSuccessfulWithResponse(new SoapResponse(
							house, true), SoapRequestType.CUBE_SOAP_REQUEST);
				}
	
			} else {
				if (listener != null) {
					listener.requestFailedWithResponse(new SoapResponse(parser.getResponseMessage(), false), SoapRequestType.CUBE_SOAP_REQUEST);
				}
			}
	
			// Runs after the listener call, so the House handed out keeps its data while clear
			// only drops the parser's own reference.
			parser.clear();

		} catch (IOException e) {
			// Only IOException maps to SERVER_NOT_AVAILABLE; in test mode it also covers failing
			// to read the test resource.
			e.printStackTrace();
			if (listener != null) {
				listener.requestFailedWithNoResponse(SoapRequestType.CUBE_SOAP_REQUEST, ErrorType.SERVER_NOT_AVAILABLE);
			}
		}
	}

	@Override
	void init(String postData) {

	}

	@Override
	void init(String postData, Context context) {

	}

}
