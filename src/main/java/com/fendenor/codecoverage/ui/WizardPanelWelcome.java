/*
 * Introductory wizard step that only displays HTML text. It explains what an instance is and lists
 * the three runtime properties the T24 side needs to reach this receiver. It has no input, so
 * OKToGo always returns true and setProperties adds nothing to the wizard's result.
 */
package com.fendenor.codecoverage.ui;

import com.ta.jweb.controls.Label;

import java.util.Properties;

public class WizardPanelWelcome extends WizardPanel {
	public WizardPanelWelcome() {
		String text = "<h1>Welcome in the <b>New Instance Wizard</b></h1>";
		text+= "<h3>";
		text+= "This wizard will guide you through the steps for creating a new Coverage Receiver Instance.<br>";
		text+= "An Instance is defined by a unique name and a TCP Port.<br>";
		text+= "<br>";
		text+= "Once you have created an instance, you can start / stop it and generate report from it.<br>";
		text+= "On the T24 side, you will need to configure your <tafj>.properties file to connect to this instance.<br>";
		text+= "<br>";
		text+= "The 3 properties you will want to configure are : <br>";
		text+= " - temn.tafj.runtime.enable.coverage = true<br>";
		text+= " - temn.tafj.runtime.coverage.host   = <the ip address of the receiver><br>";
		text+= " - temn.tafj.runtime.coverage.port   = <the port you will choose for this instance><br>";
		text+= "</h3>";
		// The label fills the panel, whose size Wizard.addPanel sets.
		super.addItem(new Label(5,5,"100%","100%")).setValue(text);

	}
	@Override
	public boolean OKToGo() {
		return true;
	}
	@Override
	public void setProperties(Properties props) {
	}

}
