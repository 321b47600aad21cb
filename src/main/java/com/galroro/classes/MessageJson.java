/*
 * Public-field holder for one chat message's sender id and name, message id, timestamp, data and
 * body.
 */
package com.galroro.classes;

public class MessageJson {
	public String idfrom;
	public String namefrom;
	public String msgid;
	public String ts;
	public String msgdata;
	public String body;
	/**
	 * Copies all six fields from m into this instance instead of returning a new object.
	 */
	public void clone(MessageJson m) {
		this.idfrom=m.idfrom;
		this.namefrom=m.namefrom;
		this.msgid=m.msgid;
		this.ts=m.ts;
		this.msgdata=m.msgdata;
		this.body=m.body;
	}
	
	
}
