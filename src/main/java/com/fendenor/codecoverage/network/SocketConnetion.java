/*
 * Runs one reader thread per accepted socket: it sends the receiver's server port and name,
 * signals connectionOpen, then loops reading int length-prefixed frames and hands each one as a
 * String to received. Any exception, including a read timeout, a bad length or end of stream,
 * closes the socket and calls connectionClosed, ending the thread.
 */
package com.fendenor.codecoverage.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnetion {

	private final Socket 	socket;
	private final SocketReceiver _receiver;

	public SocketConnetion(Socket s, SocketReceiver r){
		this.socket = s;
		_receiver = r;
	}

	public void start(){
		new Thread() {

			public void run() {

				try{
					InputStream is = socket.getInputStream();

					// 120000 ms; a readInt that waits longer throws SocketTimeoutException.
					final int READ_TIMEOUT = 60 * 2 * 1000;		// 2 mn timeout
					socket.setSoTimeout(READ_TIMEOUT);
					
					DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
					dos.writeInt(_receiver.getServerPort());
					dos.writeUTF(_receiver.getName());
					dos.flush();

					DataInputStream dis = new DataInputStream(is);

					_receiver.connectionOpen();

					while(true){

						int length = 0;
						try{
							length = dis.readInt();
						} catch (SocketTimeoutException e){
							try{
								socket.shutdownInput();
								socket.shutdownOutput();
								socket.close();
							} catch(Exception e2){
								// Ignored
							}
							throw e;
						}

						// Lengths above 104857600 bytes or below zero end the connection.
						if(length > 100*1024*1024 || length < 0){		// crude error detection
							throw new Exception("Stream corrupted. BufferSize : " + length );
						}

						if(length > 0){

							byte[] buffer = new byte[length];
							int offset = 0;
							int toRead = length;
							// read may return fewer bytes than asked; e.g. for 10 bytes, a read of
							// 4 leaves offset 4 and toRead 6.
							while(toRead > 0){
								int read = is.read(buffer, offset, toRead);
								if(read < 0){
									throw new EOFException();
								}
								offset+=read;
								toRead-=read;
							}

							// Decodes with the platform default charset.
							_receiver.received(new String(buffer));
						}

					}

				} catch (Exception e) {

					if(!socket.isClosed()){
						try{
						socket.shutdownInput();
						socket.shutdownOutput();
						socket.close();
						} catch(Exception e2){
							// Ignored
						}
					}
					
					_receiver.connectionClosed();

					return;
				}

			}

		}.start();

	}

}
