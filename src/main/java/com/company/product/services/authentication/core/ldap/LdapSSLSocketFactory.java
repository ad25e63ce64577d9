package com.company.product.services.authentication.core.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory JNDI uses for LDAPS connections ({@code java.naming.ldap.factory.socket}); JNDI creates it
 * through the static {@link #getDefault()}. The domain controller's certificate is checked against the Java trust
 * store.
 */
public class LdapSSLSocketFactory extends SocketFactory {

  private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

  public static SocketFactory getDefault() {
    return new LdapSSLSocketFactory();
  }

  @Override
  public Socket createSocket() throws IOException {
    return delegate.createSocket();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return delegate.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return delegate.createSocket(address, port, localAddress, localPort);
  }
}
