/*
 * Base for a wizard step that holds its owning Wizard, set by Wizard.addPanel, and an error text
 * the Wizard displays. Subclasses decide whether the step may advance and which properties it
 * contributes.
 */
package com.fendenor.codecoverage.ui;

import com.ta.jweb.controls.Container;

import java.util.Properties;

public abstract class WizardPanel extends Container {
	private Wizard wizard = null;
	private String _error = "";
	public void setWizard(Wizard wizard) {
		this.wizard = wizard;
	}
	public Wizard getWizard() {
		return wizard;
	}
	public WizardPanel() {
		super(0,0,0,0);
	}
	public abstract boolean OKToGo();
	public String getErrorMessage() {
		return _error;
	}
	public void setErrorMessage(String error) {
		_error = error;
	}
	public abstract void setProperties(Properties props);
}
