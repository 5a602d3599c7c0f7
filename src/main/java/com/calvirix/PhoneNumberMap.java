/*
 * Maps phone numbers to values so that differently formatted numbers, which
 * PhoneNumberUtils.compare treats as equal, share one entry. getKey tries an exact key first, then
 * an alias cached in sameKeys, then a scan of every key, and it caches any match as an alias. get,
 * put and remove all resolve their number through getKey. orderArray keeps the values in the order
 * their keys were first added, which is how getLastObject finds the newest one.
 */
package com.calvirix;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhoneNumberMap <V>{

	private Map<String, V> map = new HashMap<String, V>();
	private Map<String, String> sameKeys = new HashMap<String, String>();
	private List<V> orderArray = new ArrayList<V>();
	
	public V get(String number) {
		String key = getKey(number);
		if (key != null) {
			return map.get(key);
		}
		return null;
	}
	
	/**
	 * Returns null when no key matches. The scan stops at the first match in HashMap iteration
	 * order. Misses are not cached, so an unknown number is scanned for again on each lookup.
	 */
	private String getKey(String number) {
		String key;
		if (map.containsKey(number)) {
			key = number;
		} else if (sameKeys.containsKey(number)) {
			key = sameKeys.get(number);
		} else {
			key = null;
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()) {
				String existingNumber = iterator.next();
				if (PhoneNumberUtils.compare(existingNumber, number)) {
					sameKeys.put(number, existingNumber);
					key = existingNumber;
					break;
				}
			}
		}							
		return key;
	}
	
	public void put(String number, V object) {
		String key = getKey(number);
		if (key == null) {
			key = number;
		}
		// Only a new key appends to orderArray. Overwriting an existing key replaces its object in place.
		if (!map.containsKey(key)) {
			orderArray.add(object);
		} else {
			orderArray.set(orderArray.indexOf(map.get(key)), object);
		}
		map.put(key, object);
	}
	
	public boolean containsKey(String number) {
		return get(number) != null;
	}

	public void clear() {
		map.clear();
		sameKeys.clear();
		orderArray.clear();
	}

	public void remove(String number) {
		String key = getKey(number);
		V object = map.get(key);
		orderArray.remove(object);
		map.remove(key);
		// Drops every alias that pointed at the removed key; a number that matches no key (null) drops none.
		Iterator<Map.Entry<String, String>> iter = sameKeys.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            if(entry.getValue().equals(key)){
                iter.remove();
            }
        }
    }
	
	public int size() {
		return map.size();
	}
	
	public Collection<V> values() {
		// This is the HashMap's value view, in no fixed order, unlike orderArray.
		return map.values();
	}
	
	public V getLastObject() {
		// Returns null on an empty map.
		if (orderArray.size() > 0) {
			return orderArray.get(orderArray.size() - 1);
		}
		return null;
	}
}
