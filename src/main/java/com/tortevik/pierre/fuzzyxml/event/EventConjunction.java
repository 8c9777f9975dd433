package com.tortevik.pierre.fuzzyxml.event;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A conjunction of events, each of them positive or negated. Adding an event with both signs
 * makes the conjunction inconsistent (it never holds).
 */
public class EventConjunction {

	/**
	 * Event id to Boolean (true when positive), in the order the events were added
	 */
	private Map events;

	private boolean consistent;

	public EventConjunction() {
		events = new LinkedHashMap();
		consistent = true;
	}

	/**
	 * Adds an event to the conjunction
	 * @param id The id of the event
	 * @param positive false when the event is negated
	 */
	public void add(String id, boolean positive) {
		Boolean previous = (Boolean) events.get(id);
		if (previous != null && previous.booleanValue() != positive)
			consistent = false;
		else
			events.put(id, Boolean.valueOf(positive));
	}

	/**
	 * Adds all the events of another conjunction to this one
	 */
	void addAll(EventConjunction other) {
		for (Iterator it = other.getIds().iterator(); it.hasNext(); ) {
			String id = (String) it.next();
			add(id, other.get(id));
		}
		if (!other.isConsistent())
			consistent = false;
	}

	/**
	 * The ids of the events of the conjunction
	 */
	public Set getIds() {
		return events.keySet();
	}

	/**
	 * Whether the event is positive (true) or negated (false) in the conjunction
	 */
	public boolean get(String id) {
		return ((Boolean) events.get(id)).booleanValue();
	}

	/**
	 * False when one event is both positive and negated
	 */
	public boolean isConsistent() {
		return consistent;
	}

	/**
	 * The events of this conjunction that the other one does not hold with the same sign
	 */
	public EventConjunction except(EventConjunction other) {
		EventConjunction result = new EventConjunction();
		for (Iterator it = getIds().iterator(); it.hasNext(); ) {
			String id = (String) it.next();
			if (!other.getIds().contains(id) || other.get(id) != get(id))
				result.add(id, get(id));
		}
		return result;
	}
}
