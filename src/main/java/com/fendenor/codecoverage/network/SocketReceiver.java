/*
 * Callbacks a SocketConnetion uses for handshake values, frame text and open/close events.
 */
package com.fendenor.codecoverage.network;

public interface SocketReceiver {

	public int getServerPort();

	public String getName();

	public void received(String s);

	public void connectionClosed();

	public void connectionOpen();
}
