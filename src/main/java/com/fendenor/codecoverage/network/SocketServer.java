/*
 * Accepts clients on a background thread and hands each socket to a new SocketConnetion sharing
 * one receiver. stop() sets a volatile flag and connects to the server itself so the blocked
 * accept() returns; status tracks the accept thread's state.
 */
package com.fendenor.codecoverage.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer {

	private int _port;
	private final SocketReceiver _receiver;
	private ServerSocket _server = null;

	private enum STATUS {STOPPED, STARTED, ERROR};

	private STATUS status = STATUS.STOPPED;

	private volatile boolean stopping = false;

	InetAddress _localhost = null;

	public SocketServer(int port, SocketReceiver r) {
		_port = port;
		_receiver = r;
	}

	public int start() throws IOException {

		_server = new ServerSocket(_port);
		// With port 0 the system picks a free port, and start() returns the real one.
		_port = _server.getLocalPort();
		_localhost = _server.getInetAddress();

		new Thread() {

			public void run() {

				try {
					status = STATUS.STARTED;

					while(!stopping) {
						Socket socket = _server.accept();

						// The connection made by stop() to wake accept() is closed here.
						if(!stopping){
							SocketConnetion con = new SocketConnetion(socket, _receiver);
							con.start();
						}
						else
							socket.close();
					}
					_server.close();

				}catch(IOException e) {
					// Any accept or close failure ends the thread in ERROR, not STOPPED.
					status = STATUS.ERROR;
					e.printStackTrace();
					try {
						_server.close();
					} catch (IOException e2) {
					}
					return;
				}

				// Reached only when the loop exits because stopping was set.
				status = STATUS.STOPPED;
			}

		}.start();

		return _port;
	}

	public void stop() {
		try {
			stopping = true;
			// connect once to unblock the pending accept()
			if(_localhost == null)
				new Socket("localhost", _port).close();
			else
				new Socket(_localhost, _port).close();
		} catch (IOException e) {
		}

	}

	public STATUS getStatus() {
		return status;
	}

	public int getPort() {
		return _port;
	}

}
