/*
 * Carries one news entry's title, URL and date as strings; it implements Serializable so an
 * instance can go wherever a Serializable is required, such as an intent extra.
 */
package com.quatetix;

import java.io.Serializable;

public class NewsInfo implements Serializable{
	private String newsTitle;
	private String newsUrl;
	private String newsDate;
	public String getNewsTitle() {
		return newsTitle;
	}
	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}
	public String getNewsUrl() {
		return newsUrl;
	}
	public void setNewsUrl(String newsUrl) {
		this.newsUrl = newsUrl;
	}
	public String getNewsDate() {
		return newsDate;
	}
	public void setNewsDate(String newsDate) {
		this.newsDate = newsDate;
	}
}
