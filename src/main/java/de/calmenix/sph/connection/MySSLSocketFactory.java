/*
 * Meets the LayeredSocketFactory contract of the Apache HTTP client by pure delegation, so
 * creating, connecting and checking sockets all behave exactly as in the wrapped factory. It keeps
 * no state besides that one factory.
 */
package de.calmenix.sph.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of the SOAP requests. It hands each call on to the default TLS
 * socket factory of the HTTP client.
 */
public class MySSLSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		return factory.connectSocket(sock, host, port, localAddress, localPort, params);
	}

	public boolean isSecure(Socket sock) {
		return factory.isSecure(sock);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		// autoClose is passed through unchanged: when it is true, closing the TLS socket also
		// closes the given underlying socket.
		return factory.createSocket(socket, host, port, autoClose);
	}
}
