package com.elvalio.itelmobiledialer.model;

/**
 * One instant message row: type 1 is incoming, others outgoing.
 */
public final class MessageEntry {
	public int id;
	public String number;
	public String content;
	public long time;
	public short type;
}
