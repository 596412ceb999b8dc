/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

import com.ta.jweb.ResourceProvider;

import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletResponse;

/**
 * The page handed to the server is a template: each browser session gets its own page from
 * createInstance. The browser polls the page once a second for the controls changed since the
 * version it holds, and sends its events, which run the controls' listeners.
 */
public abstract class Page extends Container {
	private static final String SCRIPT = ";var q=Promise.resolve(),n=0;"
			+ "function send(p){n++;q=q.then(function(){return fetch(location.pathname+'?since='+v+p).then(function(r){return r.text()}).then(function(t){"
			+ "if(t=='R'){location.reload();return}var i=t.indexOf('\\n'),d=document.createElement('div');v=+t.substring(0,i);d.innerHTML=t.substring(i+1);"
			+ "for(var e;e=d.firstElementChild;){var o=document.getElementById(e.id);if(o)o.replaceWith(e);else d.removeChild(e)}})}).catch(function(){}).then(function(){n--})}"
			+ "function ev(id,t,x){send('&ev='+id+'&type='+t+'&value='+encodeURIComponent(x))}"
			+ "function rs(){ev('page','resize',innerWidth+','+innerHeight)}onresize=rs;rs();setInterval(function(){if(!n)send('')},1000);";
	private static final String[] BUTTONS = { "OK", "Cancel", "Yes", "No" };
	private final List<ResourceProvider> providers = new CopyOnWriteArrayList<ResourceProvider>();
	private final List<IPageEventListener> pageListeners = new CopyOnWriteArrayList<IPageEventListener>();

	public Page() {
		super(0, 0, "100%", "100%");
	}

	public abstract Page createInstance();

	public abstract String getName();

	public abstract Point getSize();

	/**
	 * Answers "/download/" + fileName.
	 */
	public abstract void requestDownload(HttpServletResponse resp, String fileName);

	public void addResourceProvider(ResourceProvider provider) {
		providers.add(provider);
	}

	public List<ResourceProvider> getResourceProviders() {
		return providers;
	}

	public void addEventListener(IPageEventListener listener) {
		pageListeners.add(listener);
	}

	/**
	 * buttons are flags: 1 OK, 2 Cancel, 4 Yes, 8 No. A click calls the matching method of the
	 * listener, which may be null, and closes the box.
	 */
	public void showMessageBox(String html, int buttons, int icon, final MessageBoxEvent listener) {
		final Container box = new Container("30%", 100, 420, 170);
		box.setInitialStyle("position", "fixed");
		box.setInitialStyle("background-color", "#EEEEEE");
		box.setInitialStyle("border", "outset 2px white");
		box.setInitialStyle("z-index", "30000");
		box.addItem(new Label(10, 10, 400, 110)).setValue(html);
		int x = 10;
		for (int i = 0; i < BUTTONS.length; i++) {
			if ((buttons & (1 << i)) == 0)
				continue;
			final int choice = i;
			Button button = box.addItem(new Button(x, 130, 80, 25));
			button.setValue(BUTTONS[i]);
			button.addEventListener(new IEventListener() {
				public void Event(Control control, IEventListener.EventType type, String value) {
					getControls().remove(box);
					changed();
					if (listener == null)
						return;
					switch (choice) {
					case 0:
						listener.OKClicked();
						break;
					case 1:
						listener.CANCELClicked();
						break;
					case 2:
						listener.YESClicked();
						break;
					default:
						listener.NOClicked();
					}
				}
			});
			x += 90;
		}
		addItem(box);
	}

	public String html() {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").append(esc(getName()));
		sb.append("</title><style>*{box-sizing:border-box}body{margin:0;font-family:sans-serif;font-size:13px}</style></head><body>");
		long now = now();
		render(sb);
		return sb.append("<script>var v=").append(now).append(SCRIPT).append("</script></body></html>").toString();
	}

	/**
	 * The current version, a new line, then the controls changed since the given version.
	 */
	public String changes(long since) {
		StringBuilder sb = new StringBuilder().append(now()).append('\n');
		changes(since, sb);
		return sb.toString();
	}

	public void dispatch(String id, String type, String value) {
		if ("query".equals(type)) {
			for (IPageEventListener listener : pageListeners)
				listener.queryStringChanged(value);
			return;
		}
		if ("resize".equals(type)) {
			String[] size = value.split(",");
			for (IPageEventListener listener : pageListeners)
				listener.resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			return;
		}
		Control control = find(id);
		if (control != null && control.enabled)
			control.handle(type, value);
	}

	public void sessionEnded() {
		for (IPageEventListener listener : pageListeners)
			listener.close();
	}
}
