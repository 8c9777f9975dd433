package com.tortevik.pierre.fuzzyxml.event;

/**
 * The negation of a disjunctive formula
 */
public class EventNegativeFormula {

	private EventDisjunctiveFormula formula;

	public EventNegativeFormula(EventDisjunctiveFormula formula) {
		this.formula = formula;
	}

	/**
	 * The formula that is negated
	 */
	public EventDisjunctiveFormula getFormula() {
		return formula;
	}
}
