/*
 * Immutable record of an address and its horizontal and vertical scroll offsets, set once in the
 * constructor and only read afterwards.
 */
package de.belrovo.polish.browser;

/**
 * Simple data-object that holds an address string and a scroll position.
 */
public class HistoryEntry {
	private final String url;
	private final int scrollX;
	private final int scrollY;

	public HistoryEntry(String url, int scrollX, int scrollY) {
		this.url = url;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}

	public String getUrl() {
		return url;
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}
}
