/*
 * Checks that PhoneNumberMap treats national, international and dashed spellings of one number as
 * one key, across put, get, remove and getLastObject.
 */
package com.calvirix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberMapTest {
	@Test
	public void spellingsOfOneNumberShareAKey() {
		PhoneNumberMap<String> map = new PhoneNumberMap<String>();
		map.put("0612345678", "a");
		// The same number with +31 overwrites rather than adds.
		map.put("+31612345678", "b");
		assertEquals(1, map.size());
		assertEquals("b", map.get("06-12345678"));
		assertNull(map.get("0687654321"));
	}

	@Test
	public void lastObjectFollowsOverwriteAndRemove() {
		PhoneNumberMap<String> map = new PhoneNumberMap<String>();
		map.put("111111111", "a");
		map.put("0612345678", "b");
		map.put("111111111", "c");
		// Overwriting 111111111 does not make it last, while overwriting the key added last only
		// changes the value returned.
		assertEquals("b", map.getLastObject());
		map.put("+31612345678", "d");
		assertEquals("d", map.getLastObject());
		map.remove("0612345678");
		// Removing the last key falls back to the one before, and an empty map gives null.
		assertEquals("c", map.getLastObject());
		map.remove("111111111");
		assertNull(map.getLastObject());
	}

	@Test
	public void removeDropsAliases() {
		PhoneNumberMap<String> map = new PhoneNumberMap<String>();
		map.put("0612345678", "a");
		assertEquals("a", map.get("+31612345678"));
		// Removing by an alias drops every spelling, and removing an absent number changes
		// nothing.
		map.remove("+31612345678");
		assertFalse(map.containsKey("0612345678"));
		map.put("06-12345678", "b");
		assertEquals("b", map.get("+31612345678"));
		map.remove("0687654321");
		assertEquals("b", map.get("+31612345678"));
	}
}
