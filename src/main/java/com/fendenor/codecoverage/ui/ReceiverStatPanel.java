/*
 * Shows a small receiver statistics panel with a heap gauge, the receiver start time, the OS
 * account running this JVM, and a shutdown button that asks for confirmation first. The
 * constructor builds every control at once and starts a daemon thread. Once the panel sits inside
 * a container, that thread reads heap usage every 10 seconds and pushes it into the gauge. It
 * keeps running until stopRefresh clears the shared alive flag.
 */
package com.fendenor.codecoverage.ui;

import com.ta.jweb.controls.AbstractEventListener;
import com.ta.jweb.controls.Button;
import com.ta.jweb.controls.Container;
import com.ta.jweb.controls.Control;
import com.ta.jweb.controls.Frame;
import com.ta.jweb.controls.Gauge;
import com.ta.jweb.controls.IEventListener;
import com.ta.jweb.controls.Label;
import com.ta.jweb.controls.MessageBoxEvent;
import com.fendenor.codecoverage.CoverageReceiver;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class ReceiverStatPanel extends Container {

	public ReceiverStatPanel(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
		buildIt();
	}

	private void buildIt() {
		// Draw a frame and some labels to show text
		super.addItem( new Frame(5,25,225,110));
		super.addItem( new Label(20,30,null,null)).setValue("<b>Memory Usage : </b>");
		// Final so the polling thread below can read it; only that thread updates the gauge.
		final Gauge memGauge = super.addItem( new Gauge(150,35,70,95));
		super.addItem( new Label(20,55,null,null)).setValue("<b>Start Time : </b>");
		super.addItem( new Label(20,70,null,null)).setValue(CoverageReceiver.INSTANCE.startTime);
		super.addItem( new Label(20,95,null,null)).setValue("<b>Started by : </b>");
		// user.name is the account running this JVM, not necessarily the person using the page.
		super.addItem( new Label(20,110,null,null)).setValue(System.getProperty("user.name"));
		super.addItem( new Label(350,-10,"100%","100")).setValue("<img src=\"../resources/pictures/header.png\"></img>");
		super.addItem( new Label(5,0,null,null)).setValue("<i>Receiver statistics</i>");
		// Shutdown button
		Button button = super.addItem( new Button(240,30,80,40));		
		button.setValue("ShutDown Receiver");
		button.addEventListener(new AbstractEventListener() {
			@Override
			public void Event(Control control, IEventListener.EventType event, String value) {
				// 12 / 1 : message box type and default button
				ReceiverStatPanel.this.getContainer().showMessageBox("<b>Confirmation</b><br><br>Do you really want to shutDown the Receiver ?", 12, 1, new MessageBoxEvent() {
					// Only a YES answer acts; the other three callbacks are required by
					// MessageBoxEvent and do nothing.
					@Override
					public void YESClicked() {
						CoverageReceiver.INSTANCE.shutDown();
					}
					
					@Override
					public void OKClicked() {}
					@Override
					public void NOClicked() {}
					@Override
					public void CANCELClicked() {}
				});
			}
		});
		// Usage Gauge filler
		Thread th = new Thread(){
			final MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
			@Override
			public void run() {
				// The gauge is not touched until the panel has been placed in a container, checked
				// every 3 seconds; an interrupt just leads to another check.
				while (ReceiverStatPanel.this.getContainer()==null) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
				while (alive) {
					int megabyte = 1048576;
		            MemoryUsage memHeap = mbean.getHeapMemoryUsage();
		            // Byte counts become whole megabytes by integer division, e.g. 1,610,612,736
		            // used bytes / 1,048,576 = 1536.
		            long max = memHeap.getMax() / megabyte;
		            long current = memHeap.getUsed() / megabyte;
		            boolean refresh = false;
		            // The gauge is redrawn only when max or current changed, so identical readings
		            // cost no refresh.
		            if (memGauge.getMax()!=max) {
		            	memGauge.setMax(max);
		            	refresh = true;
		            }
		            if (memGauge.getCurrent()!=current) {
		            	memGauge.setCurrent(current);
		            	refresh = true;
		            }
		            memGauge.setMin(0L);
		            if (refresh) memGauge.refresh();
		            try {
						// stopRefresh is only seen at the next loop test, so the thread may run up
						// to 10 seconds after it is called.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.out.println("Thread completed");
			}
		};
		// As a daemon, the thread does not keep the JVM alive on shutdown.
		th.setDaemon(true);
		th.start();
	}

	public void stopRefresh() {
		alive = false;
	}

	/**
	 * Read by the polling thread and cleared from the UI side by stopRefresh.
	 */
	private boolean alive = true;
}
