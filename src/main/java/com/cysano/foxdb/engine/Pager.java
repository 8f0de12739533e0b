/*
 * Holds the page size, the current page number and that page's items; content stays null until
 * setContent is called.
 */
package com.cysano.foxdb.engine;

import java.util.List;

/**
 * 分页：每页条数、当前页（从1开始）及该页内容
 */
public class Pager<T> {

	private int recordsNumber;
	private int currentPage;
	private List<T> content;

	public Pager(int recordsNumber, int currentPage) {
		this.recordsNumber = recordsNumber;
		this.currentPage = currentPage;
	}

	public int getRecordsNumber() {
		return recordsNumber;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public List<T> getContent() {
		return content;
	}

	public void setContent(List<T> content) {
		this.content = content;
	}
}
