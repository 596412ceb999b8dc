package com.fendenor.codecoverage;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CollectionTest {

	@Test
	public void recordsSentByTheRuntimeAreCounted() throws Exception {
		try (Receiver r = new Receiver()) {
			r.ccr("start");
			String port = "" + Receiver.freePort();
			r.command("create a1 " + port + " start");
			File first = new File(r.home, "first.txt");
			Files.write(first.toPath(), "R1/M.C\t10\t1,2,3\nmalformed record\nR2/M.C\t4\tx,1\n".getBytes());
			runtime.CoverageSender.main(new String[] { "localhost", port, first.getPath() });
			String status = r.awaitStatus("a1", "Conn/DisConn  : 1/1");
			assertTrue(status, status.contains("Nb Hits       : 1\n") && status.contains("Touched/Total : 4/14"));

			File second = new File(r.home, "second.txt");
			Files.write(second.toPath(), "R1/M.C\t10\t1,3\n".getBytes());
			runtime.CoverageSender.main(new String[] { "localhost", port, second.getPath() });
			status = r.awaitStatus("a1", "Conn/DisConn  : 2/2");
			assertTrue(status, status.contains("Nb Hits       : 2\n") && status.contains("Touched/Total : 4/14"));
		}
	}
}
