package com.telmerex.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An RMI socket factory that makes remote objects exported on an anonymous port listen on one
 * fixed port, so that a firewall can let them through. A registry created on its own port keeps
 * that port.
 */
public class TelmerexRMISocketFactory extends RMISocketFactory {

  private static final Logger LOG = LoggerFactory.getLogger(TelmerexRMISocketFactory.class);

  private final int listenerPort;

  private TelmerexRMISocketFactory(int listenerPort) {
    this.listenerPort = listenerPort;
  }

  /**
   * Installs this factory for the JVM, so remote objects exported afterwards on an anonymous port
   * listen on the given port.
   *
   * @param port The listener port
   */
  public static void setRMIChannelListener(String port) {
    try {
      RMISocketFactory.setSocketFactory(new TelmerexRMISocketFactory(Integer.parseInt(port.trim())));
      LOG.info("RMI objects are exported on port " + port);
    } catch (NumberFormatException | IOException e) {
      LOG.error("Could not set the RMI listener port to " + port, e);
    }
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return getDefaultSocketFactory().createSocket(host, port);
  }

  @Override
  public ServerSocket createServerSocket(int port) throws IOException {
    return getDefaultSocketFactory().createServerSocket(port == 0 ? listenerPort : port);
  }
}
