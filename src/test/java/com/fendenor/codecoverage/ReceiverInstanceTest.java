/*
 * Exercises ReceiverInstance with no receiver running: it saves and reloads a snapshot of received
 * records, and runs a report whose output path is a plain file.
 */
package com.fendenor.codecoverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.codecoverage.ui.ReportCreationListener;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs instances inside the test, with the receiver's working directory set by a status call
 * that finds no receiver.
 */
public class ReceiverInstanceTest {

	@BeforeClass
	public static void workingDirectory() throws Exception {
		Receiver r = new Receiver();
		CoverageReceiver.invokeReflexion(new String[] { "status" }, r.home.getPath(), r.port, "");
	}

	@Test
	public void snapshotIsSavedAndReloaded() throws Exception {
		ReceiverInstance instance = new ReceiverInstance("s1");
		instance.saveConf();
		instance.received("R1/M.C\t10\t1,2,3\nR2/M.C\t4\t1\n");
		assertTrue(instance.saveSnapshot());
		// Nothing arrived since the first save, so the second is expected to report no save.
		assertFalse(instance.saveSnapshot());

		ReceiverInstance reloaded = new ReceiverInstance("s1");
		assertTrue(reloaded.initialize());
		// 3 + 1 touched lines out of 10 + 4, from the two records.
		assertEquals(4, reloaded.getNbTouch());
		assertEquals(14, reloaded.getTotalLines());
	}

	@Test
	public void failedReportLeavesTheInstanceReady() throws Exception {
		ReceiverInstance instance = new ReceiverInstance("f1");
		instance.received("R1/M.C\t10\t1\n");
		File notAFolder = new File(instance.getWorkingDir(), "file");
		notAFolder.createNewFile();
		// The latch waits up to ten seconds for the listener's error call; after it, the instance
		// must not stay marked as creating a report.
		final CountDownLatch failed = new CountDownLatch(1);
		instance.makeReport(notAFolder, null, null, new ReportCreationListener() {
			public void reportCreated() {
			}

			public void error(Exception ex) {
				failed.countDown();
			}
		});
		assertTrue(failed.await(10, TimeUnit.SECONDS));
		assertFalse(instance.isReportInCreation());
	}
}
