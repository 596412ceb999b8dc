/*
 * Stand-in for the BASIC runtime (a host program, not in this repo) that sends the lines it ran to
 * a receiver instance: it connects, prints the instance's greeting, sends each file as one message
 * and closes.
 */
package runtime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A file holds records "ROUTINE/PACKAGE&lt;TAB&gt;nbLines&lt;TAB&gt;line,line,...", one per line;
 * a message is its length on 4 bytes, then its bytes.
 */
public class CoverageSender {

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.out.println("Syntax : CoverageSender <host> <port> <records file> [<records file> ...]");
			return;
		}
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int serverPort = in.readInt();
			System.out.println("Connected to instance '" + in.readUTF() + "' of the receiver on http port " + serverPort);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			for (int i = 2; i < args.length; i++) {
				byte[] message = Files.readAllBytes(Paths.get(args[i]));
				out.writeInt(message.length);
				out.write(message);
			}
			out.flush();
		}
		finally {
			socket.close();
		}
	}
}
