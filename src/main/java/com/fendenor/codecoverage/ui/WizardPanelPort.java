/*
 * Wizard step asking for the TCP port of a new instance. validate accepts text that parses as an
 * int, is not already used by an existing receiver instance, and can be bound by a ServerSocket on
 * this machine. On any failure it sets the panel's error text instead. The text box listener
 * passes validate's result to the Wizard on each event, and OKToGo runs it again when the step is
 * shown. The port text is stored under the key port.
 */
package com.fendenor.codecoverage.ui;

import com.ta.jweb.controls.AbstractEventListener;
import com.ta.jweb.controls.Control;
import com.ta.jweb.controls.IEventListener;
import com.ta.jweb.controls.Label;
import com.ta.jweb.controls.TextBox;
import com.fendenor.codecoverage.CoverageReceiver;
import com.fendenor.codecoverage.ReceiverInstance;

import java.net.ServerSocket;
import java.util.Properties;

public class WizardPanelPort extends WizardPanel {
	public WizardPanelPort() {
		String text = "<h3>";
		text+= "<h1>Please specify a TCP Port.</h1>";
		text+= "<h3>";
		text+= "A TCP Port must be a number from 0 to 65535. ";
		text+= "If 0 is specified, this means that a dynamic port will be attributed to the instance. This is not ";
		text+= "a good idea to make it dynamic since the port can change every times you start the instance. Also ";
		text+= "note that this port must be specified in your tafj.property file under <b>temn.tafj.runtime.coverage.port</b>.";
		text+= "</h3>";
		super.addItem(new Label(5,5,"100%",200)).setValue(text);
		super.addItem(new Label(5,205,100,25)).setValue("Port Number : ");
		txtPort = super.addItem(new TextBox(110,200,200,25));
		txtPort.addEventListener(new AbstractEventListener() {
			@Override
			public void Event(Control control, IEventListener.EventType event, String value) {
				WizardPanelPort.this.getWizard().setOKToGo(WizardPanelPort.this.validate(value));
			}
		});
	}
	/**
	 * This initializer runs before the constructor body, so the text box assigned there survives.
	 */
	TextBox txtPort = null;
	@Override
	public boolean OKToGo() {
		boolean valid = validate(txtPort.getValue());
		// Only a success is pushed here; on failure the Wizard's setStep disables the buttons from
		// the returned false.
		if (valid) getWizard().setOKToGo(true);
		return valid;
	}
	private boolean validate(String val) {
		// Surrounding spaces are dropped before parsing, so " 8080 " is checked as 8080.
		String portText = val.trim();
		int port = 0;
		try {
			// Letters or empty text end here with the range message.
			port = Integer.parseInt(portText);
		} catch (NumberFormatException ex) {
			super.setErrorMessage("Port must be a valid number between 0 and 65535.");
			return false;
		}
		if (portText.length()>0) {
			boolean result = false;
			// Ports of instances already registered with the receiver are rejected before any
			// system check.
			for (ReceiverInstance instance : CoverageReceiver.INSTANCE.getInstances().values()) {
				if (instance.getPort()==port) {
					super.setErrorMessage("Instance '"+instance.getName()+"' already uses this port.");
					return false;
				}
			}
			// Try to bind the port to check it is free on the system
			try {
				// Binding and closing at once shows the port was free at that moment only. A
				// number like 70000 parses but makes ServerSocket throw IllegalArgumentException,
				// which gives the range message.
				ServerSocket sock = new ServerSocket(port);
				sock.close();
				super.setErrorMessage("");
				result=true;
			} catch (IllegalArgumentException e) {
				super.setErrorMessage("Port must be a valid number between 0 and 65535.");
				result=false;
			} catch (Exception e) {
				super.setErrorMessage("Port " + port + " seems to be already be in use on the system."
						+ "Please choose another one.");
				result=false;
			}
			return result;
		} else {
			super.setErrorMessage("Port number is mandatory.");
			return false;
		}
	}
	@Override
	public void setProperties(Properties props) {
		props.setProperty("port", txtPort.getValue());
	}

}
