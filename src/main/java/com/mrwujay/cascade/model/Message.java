/*
 * Plain holder for one system message: id, title, body, creation time and state, all kept as
 * strings, with one getter and one setter each and no checks.
 */
package com.mrwujay.cascade.model;

/**
 * 系统消息
 */
public class Message {
	private String msg_id;
	private String title;
	private String content;
	private String creatTime;
	/**
	 * The message list treats "0" here as unread and shows its unread marker only for that value.
	 */
	private String state;

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(String creatTime) {
		this.creatTime = creatTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
