/*
 * Feeds record messages to instance a1 and waits on its status. Each message counts one hit, and
 * touched and total lines add up over distinct routines, so a repeated routine leaves them
 * unchanged.
 */
package com.fendenor.codecoverage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollectionTest {

	@Test
	public void recordsSentByTheRuntimeAreCounted() throws Exception {
		try (Receiver r = new Receiver()) {
			String port = r.startWithInstance();
			// 3 + 1 touched of 10 + 4 lines gives 4/14; the malformed record and the unreadable x
			// add nothing.
			r.send(port, "R1/M.C\t10\t1,2,3\nmalformed record\nR2/M.C\t4\tx,1\n");
			String status = r.awaitStatus("a1", "Conn/DisConn  : 1/1");
			assertTrue(status, status.contains("Nb Hits       : 1\n") && status.contains("Touched/Total : 4/14"));

			r.send(port, "R1/M.C\t10\t1,3\n");
			status = r.awaitStatus("a1", "Conn/DisConn  : 2/2");
			assertTrue(status, status.contains("Nb Hits       : 2\n") && status.contains("Touched/Total : 4/14"));

			r.send(port, "R3.JBASE/M.C\t6\t1\n");
			status = r.awaitStatus("a1", "Conn/DisConn  : 3/3");
			assertTrue(status, status.contains("Touched/Total : 5/20"));
		}
	}
}
