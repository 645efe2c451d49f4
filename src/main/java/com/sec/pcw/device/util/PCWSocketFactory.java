/*
 * Gives the Apache HTTP client TLS sockets from the platform's default SSLSocketFactory. Every
 * socket it returns, new or layered over an existing one, goes through verified, which turns on
 * HTTPS host name checking and completes the handshake before the socket is handed back.
 */
package com.sec.pcw.device.util;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets for the MG server: the platform's trusted certificates, and the server's
 * certificate must name the host that was asked for.
 */
@SuppressWarnings("deprecation")
public class PCWSocketFactory implements LayeredSocketFactory {

    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException {
        SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        // Binds only when a local address or port was asked for; a negative port becomes 0, so the
        // system picks one.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        socket.connect(new InetSocketAddress(host, port));
        return verified(socket);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return verified((SSLSocket) factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public boolean isSecure(Socket sock) {
        return true;
    }

    private static Socket verified(SSLSocket socket) throws IOException {
        SSLParameters parameters = socket.getSSLParameters();
        // With the HTTPS algorithm set, the handshake compares the names in the server certificate
        // with the host; on a mismatch or an untrusted chain startHandshake throws, and the caller
        // never gets the socket.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        socket.startHandshake();
        return socket;
    }
}
