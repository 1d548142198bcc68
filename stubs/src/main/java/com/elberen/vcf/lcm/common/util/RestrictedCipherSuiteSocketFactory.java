// Stand-in for the maker's common library: an SSLSocketFactory that enables only the given cipher suites.
package com.elberen.vcf.lcm.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RestrictedCipherSuiteSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final String[] cipherSuites;

    public RestrictedCipherSuiteSocketFactory(SSLSocketFactory delegate, String[] cipherSuites) {
        this.delegate = delegate;
        this.cipherSuites = cipherSuites.clone();
    }

    private Socket restrict(Socket socket) {
        if (socket instanceof SSLSocket sslSocket) {
            List<String> supported = Arrays.asList(sslSocket.getSupportedCipherSuites());
            sslSocket.setEnabledCipherSuites(Arrays.stream(cipherSuites).filter(supported::contains).toArray(String[]::new));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites.clone();
    }

    /**
     * Unlike an ordinary SSLSocketFactory, which reports what its provider can support, this
     * returns the configured list even where the provider lacks a suite; restrict enables only the
     * configured suites the socket supports, so with no overlap it enables none.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return cipherSuites.clone();
    }

    @Override
    public Socket createSocket() throws IOException {
        return restrict(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return restrict(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return restrict(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return restrict(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return restrict(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return restrict(delegate.createSocket(address, port, localAddress, localPort));
    }
}
