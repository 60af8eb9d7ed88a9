/*
 * Builds a socket factory from a fresh TLS context and sends every socket it creates through one
 * filter step that narrows the socket's enabled protocols. Each createSocket overload delegates to
 * mFactory and passes the result to enableProtocols, while the cipher suite queries pass straight
 * through unchanged. mFactory is set once in the constructor and shared by all later calls.
 */
package cz.yq.ant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory for HTTPS connections: hands on to the default TLS context's factory and
 * enables every TLS protocol that the socket supports.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory mFactory;

    public TLSSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make init fall back to the platform
        // defaults.
        context.init(null, null, null);
        mFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // result also closes s.
        return enableProtocols(mFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(mFactory.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableProtocols(Socket socket) {
        // Any socket that is not an SSLSocket is returned as is.
        if (socket instanceof SSLSocket)
            ((SSLSocket) socket).setEnabledProtocols(tlsProtocols(((SSLSocket) socket).getSupportedProtocols()));
        return socket;
    }

    /**
     * Keeps supported names beginning with "TLS" in their given order, so {"SSLv3", "TLSv1",
     * "TLSv1.2"} gives {"TLSv1", "TLSv1.2"}; with no match the array is empty.
     */
    private static String[] tlsProtocols(String[] supported) {
        List<String> protocols = new ArrayList<String>();
        for (String protocol : supported)
            if (protocol.startsWith("TLS"))
                protocols.add(protocol);
        return protocols.toArray(new String[0]);
    }
}
