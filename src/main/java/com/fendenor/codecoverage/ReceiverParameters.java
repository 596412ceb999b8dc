package com.fendenor.codecoverage;

import java.util.Objects;

/**
 * Parameters of receiver server
 */
public class ReceiverParameters {

	/**
	 * Home dir for coverage receiver
	 */
	private String coverageHome;


	/**
	 * Port on which socket is open
	 */
	private int receiverPort = 7470;


	/**
	 * Vm options for launching receiver server
	 */
	private String vmOptions = "-Xms256M -Xmx2048M";


	/**
	 * coverageHome is required here; requireNonNull throws NullPointerException on null. Defaults
	 * are receiver port 7470 and a heap of 256 MB initial, 2048 MB maximum.
	 */
	public ReceiverParameters(String coverageHome) {
		
		Objects.requireNonNull(coverageHome);
		this.coverageHome = coverageHome;
	}


	public String getCoverageHome() {
		return coverageHome;
	}

	public void setCoverageHome(String coverageHome) {
		this.coverageHome = coverageHome;
	}

	public int getReceiverPort() {
		return receiverPort;
	}

	public void setReceiverPort(int receiverPort) {
		this.receiverPort = receiverPort;
	}

	public String getVmOptions() {
		return vmOptions;
	}

	public void setVmOptions(String vmOptions) {
		this.vmOptions = vmOptions;
	}
}
