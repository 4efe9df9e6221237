/*
 * Fetches the global timing parameters by sending an HTTP POST with no body to the global-params
 * URL. It accepts the reply only when the status line contains "OK", then parses the body with the
 * shared GlobalParameterResponseParser. The outcome goes to the listener as success with both
 * intervals, failure with the server's exception text, or failure with no response plus an error
 * type. init(Context) has to run before init() because init() builds the URL from the stored
 * context. The three string-based overloads inherited from SoapRequest do nothing in this class.
 */
package de.calmenix.sph.io.soap;

import android.content.Context;

import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.mobile.PritadexApplication;

import java.io.IOException;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Request to get global parameters
 *
 *
 */
public class GlobalParameterRequest extends SoapRequest{

    /**
     * Application context stored by init(Context); init() needs it to resolve the URL, so it must
     * be set before init() runs.
     */
    private Context context;
    /**
     * Filled lazily with the process-wide parser singleton, so this request shares parse state
     * with any other caller of getInstance.
     */
    private GlobalParameterResponseParser parser;

    /**
     * Initializes a new instance and executes the initial request. The
     * initialization is connected with (possibly long) disconnect times when no
     * internet connection is available. For this reason, this method may be
     * called only in a background thread.
     *
     * @param cxt
     */
    public void init(Context cxt) {
        // Keeps the application context, which lives as long as the process, instead of the
        // caller's possibly short-lived context.
        this.context = cxt.getApplicationContext();
        init();
    }

    void init() {
        try {
            // A new client is built on every call: plain sockets on port 80 for http and the
            // default SSL factory on port 443 for https.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            // With expect-continue off, the request goes out without waiting for an interim 100
            // Continue reply.
            httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            ClientConnectionManager connManager = new SingleClientConnManager(httpParams, schemeRegistry);
            HttpClient httpClient = new DefaultHttpClient(connManager, httpParams);

            HttpPost httpPost = new HttpPost(getGlobalParamsURL(context));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String responseText = EntityUtils.toString(httpResponse.getEntity());

            // Checks the whole status line text, so "HTTP/1.1 200 OK" passes while "HTTP/1.1 404
            // Not Found" is reported as FILE_NOT_ON_SERVER without parsing the body.
            if (httpResponse.getStatusLine().toString().contains("OK")) {

                if (parser == null)
                    parser = GlobalParameterResponseParser.getInstance();

                // isSuccessful turns false only when the reply contained a fault element; in that
                // case only the response message is meaningful.
                parser.parse(responseText);
                if (parser.isSuccessful()) {
                    if (listener != null)
                        listener.requestSuccessfulWithResponse(new SoapResponse(parser.getCubeRequestInterval(),
                                parser.getSendChangesInterval(), true), SoapRequestType.GLOBAL_PARAM_REQUEST);
                } else {
                    if (listener != null)
                        listener.requestFailedWithResponse(new SoapResponse(parser.getResponseMessage(), false),
                                SoapRequestType.GLOBAL_PARAM_REQUEST);
                }

                // Restores successful to true before the next parse; the two interval values are
                // not reset and stay readable from the singleton.
                parser.clear();
            } else {

                if (listener != null)
                    listener.requestFailedWithNoResponse(SoapRequestType.GLOBAL_PARAM_REQUEST,
                            ErrorType.FILE_NOT_ON_SERVER);
            }
        } catch (IOException e) {
            // Covers both a failed connection and a failed body read, and both are reported as
            // SERVER_NOT_AVAILABLE.
            e.printStackTrace();

            if (listener != null)
                listener.requestFailedWithNoResponse(SoapRequestType.GLOBAL_PARAM_REQUEST,
                        ErrorType.SERVER_NOT_AVAILABLE);
        }
    }

    /**
     * These overloads exist only to satisfy SoapRequest and have empty bodies.
     */
    @Override
    void init(String postData) {

    }

    @Override
    void init(String postData, Context context) {

    }

    @Override
    void init(PritadexApplication application, String postdata, Context context) {

    }
}
