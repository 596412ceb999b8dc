/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves. */
package com.ta.jweb.controls;

/**
 * A vertical bar filled from min to max, with "current / max" written on it.
 */
public class Gauge extends Control {
	private long min, max, current;

	public Gauge(Object left, Object top, Object width, Object height) {
		super(left, top, width, height);
		setInitialStyle("border", "1px solid #999");
	}

	public void setMin(long min) {
		this.min = min;
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
	}

	public long getCurrent() {
		return current;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	@Override
	void render(StringBuilder sb) {
		long percent = max > min ? Math.max(0, Math.min(100, (current - min) * 100 / (max - min))) : 0;
		open(sb, "div").append("><div style=\"position:absolute;left:0;right:0;bottom:0;height:").append(percent)
				.append("%;background:#8c8\"></div><div style=\"position:absolute;width:100%;top:40%;text-align:center\">")
				.append(current).append(" / ").append(max).append("</div></div>");
	}
}
