/*
 * Wizard step asking for a new instance name, which is valid only when non-empty and not already a
 * key of the receiver's instance map. The text box listener runs this check on each event and
 * reports the result to the Wizard through setOKToGo. OKToGo repeats the same check when the
 * Wizard enters the step. Both paths set the panel's error text, which the Wizard displays.
 * setProperties stores the name under the key name.
 */
package com.fendenor.codecoverage.ui;

import com.ta.jweb.controls.AbstractEventListener;
import com.ta.jweb.controls.Control;
import com.ta.jweb.controls.IEventListener;
import com.ta.jweb.controls.Label;
import com.ta.jweb.controls.TextBox;
import com.fendenor.codecoverage.CoverageReceiver;

import java.util.Properties;

public class WizardPanelName extends WizardPanel {
	public WizardPanelName() {
		String text = "<h3>";
		text+= "<h1>Please specify a name for your instance.</h1>";
		text+= "<h3>";
		text+= "This is always a good idea to specify a name which ";
		text+= "describes the T24 release (eg 'MB201405'). ";
		text+= "Note that this is not recommended (but allowed) to put spaces in this name, because this name will be the base directory ";
		text+= "of all the instance informations (Instance skeleton, Coverage report, temporary files, ...).";
		text+= "</h3>";
		super.addItem(new Label(5,5,"100%",200)).setValue(text);
		super.addItem(new Label(5,205,100,25)).setValue("Instance Name : ");
		txtName = super.addItem(new TextBox(110,200,200,25));
		txtName.addEventListener(new AbstractEventListener() {
			@Override
			public void Event(Control control, IEventListener.EventType event, String value) {
				// An empty value gives the mandatory message; a name already present as an
				// instance key, such as MB201405, gives the already exists message and blocks
				// Next.
				if (value.length()>0) {
					if (CoverageReceiver.INSTANCE.getInstances().containsKey(value)) {
						WizardPanelName.this.setErrorMessage("Instance '"+value+"' already exists.");
						WizardPanelName.this.getWizard().setOKToGo(false);
					} else {
						WizardPanelName.this.setErrorMessage("");
						WizardPanelName.this.getWizard().setOKToGo(true);
					}
				} else {
					WizardPanelName.this.setErrorMessage("Instance name is mandatory.");
					WizardPanelName.this.getWizard().setOKToGo(false);
				}
			}
		});
	}
	/**
	 * This initializer runs before the constructor body, so the text box assigned there is not
	 * reset to null.
	 */
	TextBox txtName = null;
	@Override
	public boolean OKToGo() {
		// A null value before any input is treated like an empty name.
		String val = txtName.getValue();
		boolean result = false;
		if (val!=null && val.length()>0) {
			if (CoverageReceiver.INSTANCE.getInstances().containsKey(val)) {
				super.setErrorMessage("Instance '"+val+"' already exists.");
			} else {
				super.setErrorMessage("");
				result= true;
			}
		} else {
			super.setErrorMessage("Instance name is mandatory.");
		}
		return result;
	}
	@Override
	public void setProperties(Properties props) {
		props.setProperty("name", txtName.getValue());
	}

}
