/*
 * Logs in by filling the raw "login" template with escaped credentials and posting it to the SOAP
 * URL. When the reply carries a session token, it reuses the same client and request object to
 * post the raw "smart_rooms" template with that token as a header. It then URL-decodes and parses
 * the room list and stores the smart room IDs on the application before reporting the token. The
 * listener hears success with the token, failure with the server's message, or failure with no
 * response. The public four-argument init sets context and application and must be what starts the
 * flow, because init(String) depends on both.
 */
package de.calmenix.sph.io.soap;

import android.content.Context;
import android.text.TextUtils;

import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.mobile.PritadexApplication;
import de.calmenix.sph.utilities.Utilities;

import java.io.IOException;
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
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class LoginSoapRequest extends SoapRequest{

    /**
     * Application context; getSoapURL and the smart_rooms resource lookup depend on it.
     */
    private Context context;
    /**
     * Shared login parser singleton, fetched on first use.
     */
    private LoginResponseParser parser;
    /**
     * Shared smart room parser singleton, fetched only after a login that returns a token.
     */
    private SmartRoomResponseParser smartRoomResponseParser;
    /**
     * Receives the smart room IDs after a successful room request.
     */
    private PritadexApplication application;

    /**
     * Fills the raw "login" template with the given credentials and sends
     * the login request.
     *
     * @param application
     * @param cxt
     * @param username
     * @param password
     */
    public void init(PritadexApplication application, Context cxt, String username, String password) {
        try {
            this.context = cxt.getApplicationContext();
            this.application = application;
            // The template is looked up by resource name at runtime rather than through a
            // generated constant.
            int id = context.getResources().getIdentifier("login", "raw", context.getPackageName());

            // credentials are XML-escaped before being placed into the SOAP envelope
            String postData = Utilities.readInputStream(context.getResources().openRawResource(id)).replace("#USERNAME#", TextUtils.htmlEncode(username)).replace("#PASSWORD#", TextUtils.htmlEncode(password));
            // If the template cannot be read, the exception is printed and no request is sent or
            // reported.
            init(postData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void init(String postData) {

        try {
            // The same client setup as the global-parameter request; this client also carries the
            // second, smart room request.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            ClientConnectionManager connManager = new SingleClientConnManager(httpParams, schemeRegistry);
            HttpClient httpClient = new DefaultHttpClient(connManager, httpParams);

            HttpPost httpPost = new HttpPost(getSoapURL(context));
            httpPost.setHeader("Content-Type", "application/soap+xml");
            // The body is encoded as UTF-8 so that escaped non-ASCII credentials reach the server
            // intact.
            StringEntity se = new StringEntity(postData, HTTP.UTF_8);
            se.setContentType("text/xml");
            httpPost.setEntity(se);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String responseText = EntityUtils.toString(httpResponse.getEntity());

            if (parser == null)
                parser = LoginResponseParser.getInstance();

            parser.parse(responseText);
            // This chooses between three outcomes. No fault and a non-empty token leads to the
            // room request and success. No fault but a missing or empty token is reported as
            // SERVER_NOT_AVAILABLE. A fault is reported with its exceptionMessage.
            if (parser.isSuccessful() && !TextUtils.isEmpty(parser.getSessionToken())) {

                // Both templates are raw resources resolved by name, like the login template.
                int id = context.getResources().getIdentifier("smart_rooms", "raw", context.getPackageName());

                String smartRoomPostData = Utilities.readInputStream(context.getResources().openRawResource(id));

                // after login, the smart room list is requested with the obtained session token
                httpPost.setHeader("SessionToken", parser.getSessionToken());
                // The same HttpPost is reused, so its URL and Content-Type header carry over and
                // only the entity and the added SessionToken header change.
                se = new StringEntity(smartRoomPostData, HTTP.UTF_8);
                se.setContentType("text/xml");
                httpPost.setEntity(se);
                // The first reply was read to the end by EntityUtils.toString, which lets this
                // second request use the single managed connection.
                httpResponse = httpClient.execute(httpPost);
                responseText = EntityUtils.toString(httpResponse.getEntity());

                if (smartRoomResponseParser == null)
                    smartRoomResponseParser = SmartRoomResponseParser.getInstance();

                smartRoomResponseParser.parse(responseText);
                // If the room reply holds a fault, the application's IDs are left unchanged, but
                // the login is still reported as successful.
                if (smartRoomResponseParser.successful) {
                    // SmartRoomJsonParser returns null for missing or malformed JSON, and that
                    // null is handed to the application unchanged.
                    List<Integer> smartRoomContainerIds = SmartRoomJsonParser.getInstance().parse(smartRoomResponseParser.getSmartRoomJson());
                    application.setSmartRoomIds(smartRoomContainerIds);
                }
                // Resets the shared smart room parser so the next login starts with successful = true.
                smartRoomResponseParser.clear();

                // The listener gets the token itself, taken from the login parser before that
                // parser is cleared.
                if (listener != null)
                    listener.requestSuccessfulWithResponse(new SoapResponse(parser.getSessionToken(), true),
                            SoapRequestType.LOGIN_SOAP_REQUEST);
            } else if (parser.isSuccessful()) {
                // A reply with neither a fault nor a session token is no answer to the login.
                if (listener != null)
                    listener.requestFailedWithNoResponse(SoapRequestType.LOGIN_SOAP_REQUEST, ErrorType.SERVER_NOT_AVAILABLE);
            } else {
                if (listener != null)
                    listener.requestFailedWithResponse(new SoapResponse(parser.getResponseMessage(), false),
                            SoapRequestType.LOGIN_SOAP_REQUEST);
            }

            // Runs after every parsed login reply, whatever the outcome, so the shared parser
            // starts the next login clean.
            parser.clear();
        } catch (IOException e) {
            // An IOException in either request lands here, so a failed room request after a good
            // login is also reported as SERVER_NOT_AVAILABLE.
            e.printStackTrace();

            if (listener != null)
                listener.requestFailedWithNoResponse(SoapRequestType.LOGIN_SOAP_REQUEST, ErrorType.SERVER_NOT_AVAILABLE);
        }
    }

    /**
     * These overloads have empty bodies; only init(String) and the public entry point do any work.
     */
    @Override
    void init(String postdata, Context context) {

    }

    @Override
    void init(PritadexApplication application, String postdata, Context context) {

    }
}
