/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A control drawn as an absolutely placed HTML element. A number given for a position or size is
 * in pixels, a string is used as it is and null leaves it to the browser. Every change stamps the
 * control with a new version, so that the browser, which polls with the version it has, gets the
 * controls changed since.
 */
public class Control {
	private static final AtomicLong CLOCK = new AtomicLong();
	private static final AtomicInteger IDS = new AtomicInteger();
	final String id = "c" + IDS.incrementAndGet();
	private volatile Object left, top, width, height;
	private final Map<String, String> style = new ConcurrentHashMap<String, String>();
	private final List<IEventListener> listeners = new CopyOnWriteArrayList<IEventListener>();
	volatile String value = "";
	volatile boolean enabled = true;
	private Object object;
	volatile Container parent;
	volatile long version;

	public Control(Object left, Object top, Object width, Object height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public void setValue(String value) {
		value = value == null ? "" : value;
		if (!value.equals(this.value)) {
			this.value = value;
			changed();
		}
	}

	public String getValue() {
		return value;
	}

	public void setStyle(String key, String value) {
		if (!value.equals(style.put(key, value)))
			changed();
	}

	/**
	 * The change is not animated: it is made at once.
	 */
	public void setStyle(String key, String value, int ms) {
		setStyle(key, value);
	}

	/**
	 * A style drawn from the first time on.
	 */
	public void setInitialStyle(String key, String value) {
		style.put(key, value);
	}

	public void show() {
		setStyle("display", "block");
	}

	public void show(int modal) {
		setStyle("display", "block");
	}

	public void hide() {
		setStyle("display", "none");
	}

	public void refresh() {
		changed();
	}

	/**
	 * Returns the previous state; a disabled control gets no events.
	 */
	public boolean setEnable(boolean enable) {
		boolean old = enabled;
		enabled = enable;
		if (old != enable)
			changed();
		return old;
	}

	public void setLeft(int left) {
		this.left = left;
		changed();
	}

	public void setTop(int top) {
		this.top = top;
		changed();
	}

	public void setWidth(int width) {
		this.width = width;
		changed();
	}

	public void setHeight(int height) {
		this.height = height;
		changed();
	}

	public int getWidth() {
		return width instanceof Number ? ((Number) width).intValue() : 0;
	}

	public int getHeight() {
		return height instanceof Number ? ((Number) height).intValue() : 0;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void addEventListener(IEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * The page this control is attached to, at any depth, or null before.
	 */
	public Page getContainer() {
		Control c = this;
		while (c != null && !(c instanceof Page))
			c = c.parent;
		return (Page) c;
	}

	final void changed() {
		version = CLOCK.incrementAndGet();
	}

	static long now() {
		return CLOCK.get();
	}

	void handle(String type, String value) {
		if ("click".equals(type))
			fire(IEventListener.EventType.CLICK, value);
	}

	final void fire(IEventListener.EventType type, String value) {
		for (IEventListener listener : listeners)
			listener.Event(this, type, value);
	}

	Control find(String id) {
		return this.id.equals(id) ? this : null;
	}

	void changes(long since, StringBuilder sb) {
		if (version > since)
			render(sb);
	}

	void render(StringBuilder sb) {
		open(sb, "div");
		if (!listeners.isEmpty())
			sb.append(" onclick=\"ev('").append(id).append("','click','')\"");
		sb.append('>').append(getValue()).append("</div>");
	}

	final StringBuilder open(StringBuilder sb, String tag) {
		StringBuilder css = new StringBuilder("position:absolute;");
		place(css, "left", left);
		place(css, "top", top);
		place(css, "width", width);
		place(css, "height", height);
		for (Map.Entry<String, String> e : style.entrySet())
			css.append(e.getKey()).append(':').append(e.getValue()).append(';');
		sb.append('<').append(tag).append(" id=\"").append(id).append("\" style=\"").append(esc(css.toString())).append('"');
		return enabled ? sb : sb.append(" disabled");
	}

	private static void place(StringBuilder css, String name, Object value) {
		if (value != null)
			css.append(name).append(':').append(value).append(value instanceof Number ? "px;" : ";");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
