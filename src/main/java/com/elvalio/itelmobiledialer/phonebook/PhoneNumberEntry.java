package com.elvalio.itelmobiledialer.phonebook;

/**
 * One number of the shown contact; type holds the label text ("Home", "Mobile", "work", "other").
 */
public final class PhoneNumberEntry {
	public String name;
	public String number;
	public String starred;
	public String type;
}
