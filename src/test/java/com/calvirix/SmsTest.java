/*
 * Checks that an Sms shows its contact's name, falls back to the number when there is no contact
 * or the name is empty, and reads "<unknown number>" when the number is null too.
 */
package com.calvirix;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmsTest {
	@Test
	public void displayNameFallsBackToNumber() {
		Sms sms = new Sms();
		sms.setNumber("123");
		assertEquals("123", sms.getDisplayName());
		sms.setContact(new Contact(1, "", "123"));
		assertEquals("123", sms.getDisplayName());
		sms.setContact(new Contact(1, "Ann", "123"));
		assertEquals("Ann", sms.getDisplayName());
		sms.setContact(null);
		sms.setNumber(null);
		assertEquals("<unknown number>", sms.getNumber());
		assertEquals("<unknown number>", sms.getDisplayName());
	}
}
