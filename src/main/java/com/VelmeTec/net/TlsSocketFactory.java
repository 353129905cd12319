package com.VelmeTec.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/*
 * An SSLSocketFactory that creates its sockets from the given SSLContext.
 */
public final class TlsSocketFactory
    extends SSLSocketFactory {

    /**
     * This initial context is replaced in the constructor by the one passed in.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(SSLContext context)
        throws KeyManagementException, KeyStoreException,
        NoSuchAlgorithmException,
        UnrecoverableKeyException {

        // The superclass requires a KeyStore argument. The sockets below come from sslContext, not
        // from whatever the superclass builds.
        super((KeyStore) null);

        sslContext = context;
    }

    @Override
    public Socket createSocket()
        throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Layers TLS over an already connected socket and checks the certificate against host with
     * the host name verifier. When autoClose is true, closing the TLS socket also closes the
     * underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port,
        boolean autoClose)
        throws IOException {
        Socket tlsSocket = sslContext.getSocketFactory().createSocket(socket, host, port,
            autoClose);
        getHostnameVerifier().verify(host, (SSLSocket) tlsSocket);
        return tlsSocket;
    }
}
