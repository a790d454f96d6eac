/*
 * Serializable holder for one sales entry's title, link, price and picture URL strings, with no
 * logic beyond its getters and setters.
 */
package com.quatetix;

import java.io.Serializable;

public class SalesInfo implements Serializable{
	private String booksTitle;
	private String booksUrl;
	private String booksPrice;
	private String picUrl;
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public String getBooksPrice() {
		return booksPrice;
	}
	public void setBooksPrice(String booksPrice) {
		this.booksPrice = booksPrice;
	}
	public String getBooksTitle() {
		return booksTitle;
	}
	public void setBooksTitle(String booksTitle) {
		this.booksTitle = booksTitle;
	}
	public String getBooksUrl() {
		return booksUrl;
	}
	public void setBooksUrl(String booksUrl) {
		this.booksUrl = booksUrl;
	}
	
}
