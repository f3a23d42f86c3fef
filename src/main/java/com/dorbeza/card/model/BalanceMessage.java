/*
 * Mutable holder for one balance message: title, content, a Date and a long money amount, all set
 * by the constructor and replaceable through setters.
 */
package com.dorbeza.card.model;

import java.util.Date;

public class BalanceMessage {
	private String mBMTitle = null;
	private String mBMContent = null;
	/**
	 * Stored as the reference passed in; getDate returns that same object.
	 */
	private Date mBMDate = null;
	private long mPayMoney;
	
	public BalanceMessage(String title, String content, Date date, long money) {
		mBMContent = content;
		mBMDate = date;
		mBMTitle = title;
		mPayMoney = money;
	}
	
	public void setMoney(long money) {
		mPayMoney = money;
	}
	
	public void setTitle(String title) {
		mBMTitle = title;
	}
	
	public void setContent(String content) {
		mBMContent = content;
	}
	
	public void setDate(Date date) {
		mBMDate = date;
	}
	
	public String getTitle() {
		return mBMTitle;
	}
	
	public String getContent() {
		return mBMContent;
	}
	
	public Date getDate() {
		return mBMDate;
	}
	
	public long getMoney() {
		return mPayMoney;
	}
}
