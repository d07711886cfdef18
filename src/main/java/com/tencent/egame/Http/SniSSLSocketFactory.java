/*
 * Builds TLS sockets for an HttpsURLConnection whose Host header differs from the address it
 * connects to, sending that header's name as SNI and checking the certificate against it.
 * HttpRequestTask installs one per connection when a Host override is set. Only the layered
 * createSocket, given an already connected plain socket, produces a socket; the other overloads
 * return null and the cipher suite lists are empty.
 */
package com.tencent.egame.Http;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class SniSSLSocketFactory extends SSLSocketFactory
{
      /**
       * Kept so the Host header is read at socket creation, after HttpRequestTask has set it.
       */
      private HttpsURLConnection mConn;

      public SniSSLSocketFactory(HttpsURLConnection conn)
      {
            this.mConn = conn;
      }



      @Override
      public Socket createSocket() throws IOException
      {
            return null;
      }

      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
              throws IOException
      {
            // Falls back to the host passed in when no Host header is set on the connection.
            String hostname = this.mConn.getRequestProperty("Host");
            if (hostname == null)
                  hostname = host;

            // Only the address of the given socket is used; a new TLS socket is opened to that
            // address and port, and the original is closed when autoClose is true.
            InetAddress address = socket.getInetAddress();
            if (autoClose)
                  socket.close();
            // A handshake timeout of 0 means the handshake has no timeout.
            SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(0);
            SSLSocket sslSocket = (SSLSocket)factory.createSocket(address, port);
            // Enables every protocol the socket supports, not only the default set.
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
            // set SNI hostname; before API 17 only reachable via reflection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                  factory.setHostname(sslSocket, hostname);
            }
            else
            {
                  try
                  {
                        // If the method is absent or fails, the exception is ignored and the
                        // handshake proceeds without a name set this way.
                        Method setHostnameMethod = sslSocket.getClass().getMethod("setHostname", new Class[] {String.class});
                        setHostnameMethod.invoke(sslSocket, new Object[] { hostname });
                  }
                  catch (Exception e)
                  {
                        
                  }
            }
            // getSession completes the handshake; a certificate that does not match hostname
            // throws SSLPeerUnverifiedException, which surfaces from connect and reaches OnFailed
            // in HttpRequestTask.
            SSLSession session = sslSocket.getSession();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
                  throw new SSLPeerUnverifiedException("Cannot verify hostname: " + hostname);
            return sslSocket;
      }

      @Override
      public Socket createSocket(String host, int port) throws IOException, UnknownHostException
      {
            return null;
      }

      @Override
      public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException
      {
            return null;
      }

      @Override
      public Socket createSocket(InetAddress address, int port) throws IOException
      {
            return null;
      }

      @Override
      public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
      {
            return null;
      }

      @Override
      public String[] getDefaultCipherSuites()
      {
            return new String[0];
      }

      @Override
      public String[] getSupportedCipherSuites()
      {
            return new String[0];
      }
}
