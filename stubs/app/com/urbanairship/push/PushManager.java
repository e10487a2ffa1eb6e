package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Urban Airship's PushManager, which no registry serves: it keeps the device's push
 * tags in memory and registers nothing with a push service.
 */
public class PushManager {
	private static final PushManager instance = new PushManager();
	private final Set<String> tags = new HashSet<String>();

	public static PushManager shared() {
		return instance;
	}

	/** A copy: changes reach the tags only through setTags. */
	public synchronized Set<String> getTags() {
		return new HashSet<String>(tags);
	}

	public synchronized void setTags(Set<String> newTags) {
		tags.clear();
		tags.addAll(newTags);
	}
}
