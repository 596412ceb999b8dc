/*
 * Hosts a sequence of WizardPanel steps side by side in one inner container and moves between them
 * with Previous, Next, Finish and Cancel buttons. addPanel places each panel one wizard width to
 * the right of the previous one. setStep slides the inner container so the current panel is in
 * view, then enables buttons from the step position and that panel's OKToGo. Panels report
 * validity through setOKToGo, and error text arrives through Message. Finish and Cancel are
 * forwarded to the WizardListener, and getProperties gathers every panel's values. At least one
 * panel must be added before show, since show goes to step 0 and reads that panel.
 */
package com.fendenor.codecoverage.ui;

import com.ta.jweb.controls.AbstractEventListener;
import com.ta.jweb.controls.Button;
import com.ta.jweb.controls.Container;
import com.ta.jweb.controls.Control;
import com.ta.jweb.controls.IEventListener;
import com.ta.jweb.controls.Label;

import java.util.ArrayList;
import java.util.Properties;

/**
 *<pre>
 * Wizard Panel. Basically it's a main container including
 *   buttons and automatically redrawing and maintaining sub
 *   panels inside.
 *</pre>
 *
**/

public class Wizard extends Container implements MessageListener {
	Button btnFinished = null;
	Button btnNext = null;
	Button btnPrevious = null;
	Button btnCancel = null;
	Container mainArea = null;
	WizardListener wizardListener = null;
	Label errorArea = null;
	/**
	 * List order is both the navigation order and the left-to-right placement order.
	 */
	private ArrayList<WizardPanel> steps = new ArrayList<WizardPanel>();
	/**
	 * Index into steps of the panel currently shown.
	 */
	int currentItem = 0;
	public Wizard(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
		buildIt();
	}

	/**
	 * Every show restarts at the first step.
	 */
	@Override
	public void show(int modal) {
		setStep(0);
		super.show(modal);
	}
	@Override
	public void show() {
		setStep(0);
		super.show();
	}

	public void setWizardListener(WizardListener listener) {
		wizardListener = listener;
	}
	private void buildIt() {
		super.setInitialStyle("display", "none");
		super.setInitialStyle("border", "outset 2px white");
		super.setInitialStyle("overflow", "hidden");
		super.setInitialStyle("background-color", "#CCCCCC");
		super.setInitialStyle("z-index", "10000");
		// Inner area inset 5 px, leaving the bottom 40 px for the button row.
		mainArea = super.addItem(new Container(5,5,super.getWidth()-10,super.getHeight()-40));
		AbstractEventListener listener = new AbstractEventListener() {
			@Override
			public void Event(Control control, IEventListener.EventType event,	String value) {
				// Next and Previous move even without a listener; Cancel and Finish are only
				// reported when one is set.
				if (control==btnNext) {
					setStep(currentItem+1);
				} else if (control==btnPrevious) {
					setStep(currentItem-1);
				}
				if (wizardListener!=null) {
					if (control==btnCancel) {
						wizardListener.WizardCancel();
					} else if (control==btnFinished) {
						// While WizardFinish runs, all buttons are disabled so no other click is
						// handled. Each value returned by setEnable is put back afterwards, while
						// Cancel is simply re-enabled.
						btnCancel.setEnable(false);
						boolean previousEnabled = btnPrevious.setEnable(false);
						boolean nextEnabled = btnNext.setEnable(false);
						boolean finishedEnabled = btnFinished.setEnable(false);
						wizardListener.WizardFinish();
						btnCancel.setEnable(true);
						btnPrevious.setEnable(previousEnabled);
						btnNext.setEnable(nextEnabled);
						btnFinished.setEnable(finishedEnabled);
					}
				}
			}
		};
		errorArea = super.addItem(new Label(5,5,super.getWidth()-10,25));
		errorArea.setInitialStyle("color", "red");
		// Buttons run right to left, 90 px apart from the bottom-right corner: Finish at
		// width-100, Next at width-190, Previous at width-280 and Cancel at width-370.
		btnFinished = super.addItem(new Button(super.getWidth()-100,super.getHeight()-30,80,25));
		btnFinished.setValue("Finish");
		btnFinished.addEventListener(listener);
		btnFinished.setEnable(false);
		btnNext = super.addItem(new Button(super.getWidth()-190,super.getHeight()-30,80,25));
		btnNext.setValue("Next");
		btnNext.addEventListener(listener);
		btnPrevious = super.addItem(new Button(super.getWidth()-280,super.getHeight()-30,80,25));
		btnPrevious.setValue("Previous");
		btnPrevious.addEventListener(listener);
		btnPrevious.setEnable(false);
		btnCancel = super.addItem(new Button(super.getWidth()-370,super.getHeight()-30,80,25));
		btnCancel.setValue("Cancel");
		btnCancel.addEventListener(listener);
	}

	private void setStep(int step) {
		int cptr = 0;
		// The target panel is made visible before the slide, and the others are hidden only after
		// it.
		for (WizardPanel panel : steps) {
			if (cptr==step) {
				panel.setStyle("display", "block");
				panel.refresh();
			}
			cptr++;
		}
		currentItem = step;
		btnPrevious.setEnable(currentItem>0);
		// Next needs a later step and a valid current panel; Finish needs the last step. With 3
		// panels, step 1 can enable Next but never Finish, and step 2 the reverse.
		btnNext.setEnable(currentItem<steps.size()-1 && steps.get(step).OKToGo());
		btnFinished.setEnable(currentItem==steps.size()-1 && steps.get(step).OKToGo());
		// Panels sit at width × index, so this offset brings the current one into view, e.g. width
		// 600 at step 2 gives -1200px.
		mainArea.setStyle("left", (-currentItem*getWidth()+"px"),300);
		// Read after OKToGo, which may just have set the panel's error text.
		errorArea.setValue("<b>"+steps.get(currentItem).getErrorMessage()+"</b>");
		cptr = 0;
		for (WizardPanel panel : steps) {
			if (cptr!=step) {
				panel.setStyle("display", "none");
				panel.refresh();
			}
			cptr++;
		}
	}

	/**
	 * Leaves Previous untouched; only Next or Finish follows the flag, depending on whether the
	 * current step is the last.
	 */
	public void setOKToGo(boolean ok) {
		btnNext.setEnable(ok && currentItem<steps.size()-1);
		btnFinished.setEnable(ok && currentItem==steps.size()-1);
		errorArea.setValue("<b>"+steps.get(currentItem).getErrorMessage()+"</b>");
	}

	public void addPanel(WizardPanel item) {
		item.setWizard(this);
		mainArea.addItem(item);
		// Uses the count before adding, so the first panel sits at 0 and the second at one wizard
		// width.
		item.setLeft(super.getWidth()*steps.size());
		item.setTop(5);
		item.setWidth(super.getWidth()-10);
		item.setHeight(super.getHeight()-35);
		steps.add(item);
	}

	/**
	 * All panels write into one shared Properties, so a key set by a later panel overwrites an
	 * earlier one.
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		for (WizardPanel panel : steps) {
			panel.setProperties(props);
		}
		return props;
	}

	@Override
	public void Message(String message) {
		errorArea.setValue(message);
		// Also kept on the current panel so that setStep shows it again when the step is
		// revisited.
		steps.get(currentItem).setErrorMessage(message);
	}

}
