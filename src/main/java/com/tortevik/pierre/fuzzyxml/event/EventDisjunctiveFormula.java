package com.tortevik.pierre.fuzzyxml.event;

import java.util.ArrayList;
import java.util.List;

/**
 * A disjunction of event conjunctions (a formula in disjunctive normal form)
 */
public class EventDisjunctiveFormula {

	/**
	 * The EventConjunction terms
	 */
	private List terms;

	public EventDisjunctiveFormula() {
		terms = new ArrayList();
	}

	public void addTerm(EventConjunction term) {
		terms.add(term);
	}

	/**
	 * The list of the EventConjunction terms
	 */
	public List getTerms() {
		return terms;
	}
}
