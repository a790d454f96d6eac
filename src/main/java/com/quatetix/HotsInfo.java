/*
 * Plain serializable holder for one hot item: a title, a price and two URLs, each stored as a
 * string exactly as set. HotsInfoAdapter reads the title and price to fill its rows.
 */
package com.quatetix;

import java.io.Serializable;

public class HotsInfo implements Serializable{
	private String hotsPrice;
	private String hotsTitle;
	private String hotPicUrl;
	private String hotTitleUrl;
	public String getHotPicUrl() {
		return hotPicUrl;
	}
	public void setHotPicUrl(String hotPicUrl) {
		this.hotPicUrl = hotPicUrl;
	}
	public String getHotsPrice() {
		return hotsPrice;
	}
	public void setHotsPrice(String hotsPrice) {
		this.hotsPrice = hotsPrice;
	}
	public String getHotsTitle() {
		return hotsTitle;
	}
	public void setHotsTitle(String hotsTitle) {
		this.hotsTitle = hotsTitle;
	}
	public String getHotTitleUrl() {
		return hotTitleUrl;
	}
	public void setHotTitleUrl(String hotTitleUrl) {
		this.hotTitleUrl = hotTitleUrl;
	}
}
