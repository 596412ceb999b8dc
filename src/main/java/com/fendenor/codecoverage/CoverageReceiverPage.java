/*
 * Builds a web page that lists every coverage receiver instance as a panel and offers a three-step
 * wizard for creating new ones. Each page made by createInstance is registered in a static list
 * shared by all open pages. Any change rebuilds every registered page through updateInstances.
 * close unregisters the page and stops the panels' refreshing. The page also streams files from
 * the receiver's working directory to an HTTP response.
 */
package com.fendenor.codecoverage;

import com.ta.jweb.controls.AbstractEventListener;
import com.ta.jweb.controls.Button;
import com.ta.jweb.controls.Container;
import com.ta.jweb.controls.Control;
import com.ta.jweb.controls.IEventListener;
import com.ta.jweb.controls.IPageEventListener;
import com.ta.jweb.controls.Page;
import com.fendenor.codecoverage.ui.InstancePanel;
import com.fendenor.codecoverage.ui.ReceiverStatPanel;
import com.fendenor.codecoverage.ui.Wizard;
import com.fendenor.codecoverage.ui.WizardListener;
import com.fendenor.codecoverage.ui.WizardPanelName;
import com.fendenor.codecoverage.ui.WizardPanelPort;
import com.fendenor.codecoverage.ui.WizardPanelWelcome;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class CoverageReceiverPage extends Page implements WizardListener, IPageEventListener{
	Wizard wizard = null;
	Button btnNewInstance=null;
	int posY=0;
	Container instanceContainer=null;
	ReceiverStatPanel receiverStats=null;
	private final Point pageSize =new Point();
	/**
	 * Holds all pages currently open, so that a change made on one page can be redrawn on every
	 * page; close removes the page from it.
	 */
	private static Vector<CoverageReceiverPage> activepages= new Vector<CoverageReceiverPage>();
	
	
	@Override
	public Page createInstance() {
		// The page is registered before its controls exist, and updateInstances then fills its
		// instance container.
		CoverageReceiverPage page= new CoverageReceiverPage();
		activepages.add(page);
		page.wizard = page.addItem(new Wizard(50, 50,600, 400));
		page.wizard.setWizardListener(page);
		page.wizard.addPanel(new WizardPanelWelcome());
		page.wizard.addPanel(new WizardPanelName());
		page.wizard.addPanel(new WizardPanelPort());
		page.receiverStats= page.addItem(new ReceiverStatPanel(10, 10,"100%", 140));
		page.instanceContainer = page.addItem(new Container(0, 150, "100%", "100%"));
		page.instanceContainer.setStyle("overflow", "auto");
		updateInstances(page);
		page.addEventListener(page);
		return page;
	}
	public void updateInstances() {
		refreshAllPages();
	}
	/**
	 * Rebuilds the given page's instance list from scratch, then puts the "New Instance" button
	 * under the last panel.
	 */
	public void updateInstances(final CoverageReceiverPage page) {
		page.posY=0;
		// Old panels stop refreshing before the list is cleared, so the dropped panels do not keep
		// refreshing.
		for(Control ip:page.instanceContainer.getControls())
		{
			if(ip instanceof InstancePanel)((InstancePanel)ip).stopRefresh();
		}
		page.instanceContainer.getControls().clear();
		HashMap<String, ReceiverInstance> insts = CoverageReceiver.INSTANCE.getInstances();
		for(String id:insts.keySet())
		{
			ReceiverInstance inst=insts.get(id);
			page.instanceContainer.addItem(new InstancePanel(inst,10,page.posY,"97%", 200));
			// Panels are spaced 190 px apart, so three instances sit at 0, 190 and 380, leaving
			// posY at 570 and the button's top at 580.
			page.posY+=190;
		}
		page.btnNewInstance=page.instanceContainer.addItem(new Button(30, page.posY+10, 130, 30));
		page.btnNewInstance.setValue("New Instance ...");
		page.btnNewInstance.addEventListener(new AbstractEventListener() {
			@Override
			public void Event(Control source, IEventListener.EventType type, String param) {
				page.btnNewInstance.setEnable(false);
				// Centres the 600x400 wizard in the last size passed to resize; a 1000x700 page
				// gives left 200 and top 150, and a smaller page clamps to 0.
				final int x=Math.max(0, (page.pageSize.x -600)/2);
				final int y=Math.max(0, (page.pageSize.y -400)/2);
				page.wizard.setStyle("left",x +"px");
				page.wizard.setStyle("top", y+ "px");				
				page.wizard.show(100);
			}

		});
		page.instanceContainer.refresh();
	}

	@Override
	public String getName() {
		return "CoverageReceiver";
	}
	@Override
	public Point getSize() {
		return null;
	}
	@Override
	public void WizardCancel() {
		wizard.hide();
		btnNewInstance.setEnable(true);
	}
	
	@Override
	public void WizardFinish() {
		Properties p=wizard.getProperties();
		// A port that is not a number makes parseInt throw here, and the wizard then stays open.
		ReceiverInstance i=CoverageReceiver.INSTANCE.createInstance(wizard,p.getProperty("name"), Integer.parseInt(p.getProperty("port")));
		if(i!=null)
		{
			wizard.Message("Instance successfully created.");
			wizard.hide();
			btnNewInstance.setEnable(true);
			instanceContainer.addItem(new InstancePanel(i,10,posY,"100%", 140));
			posY+=190;
			btnNewInstance.setTop(posY + 10);
			refreshAllPages();
		}
	}
	private void refreshAllPages() {
		// Iterates over a copy, so pages that open or close during the loop do not disturb it.
		for(CoverageReceiverPage p:new Vector<CoverageReceiverPage>(activepages))
		{
			this.updateInstances(p);
		}		
	}
	@Override
	public void resize(int width, int height) {
		pageSize.x=width;
		pageSize.y=height;
		// The container starts 150 px down, below the stats panel, so it gets the rest of the
		// height.
		instanceContainer.setStyle("height", (height-150)+"px");
		instanceContainer.setStyle("width", width+"px");
		
	}
	
	public void requestDownload(HttpServletResponse resp,String fileName) {
		File f=new File(CoverageReceiver.INSTANCE.getWorkingDir(),fileName);
		try {
			// only serve files located inside the working directory
			File root=new File(CoverageReceiver.INSTANCE.getWorkingDir(),".").getCanonicalFile();
			// A name that resolves outside the working directory, for example through "..",
			// returns without writing anything.
			if(!f.getCanonicalPath().startsWith(root.getPath()+File.separator))
				return;
			ServletOutputStream out = resp.getOutputStream();
			byte[] buffer=new byte[100*1024];
			FileInputStream fis = new FileInputStream(f);
			try {
				// The content length is taken from available(), read before anything is streamed.
				resp.setContentLength(fis.available());
				int read=0;
				while((read =fis.read(buffer))>0)
					out.write(buffer, 0, read);
				out.flush();
			}
			finally {
				fis.close();
			}
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		
	}
	@Override
	public void queryStringChanged(String value) {
	}
	@Override
	public void close() {
		for(Control ip:instanceContainer.getControls())
		{
			if(ip instanceof InstancePanel)((InstancePanel)ip).stopRefresh();
		}
		receiverStats.stopRefresh();
		activepages.remove(this);
		
	}
}
