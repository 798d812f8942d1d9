package com.elvalio.itelmobiledialer.phonebook;

/**
 * Mutable record; its fields start as null or zero until set.
 */
public final class ContactInfo {
	public String name;
	public String number;
	public String label;
	public int sectionIndex;
	public String id;
}
