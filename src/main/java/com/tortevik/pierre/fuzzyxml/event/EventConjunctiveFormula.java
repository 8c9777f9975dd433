package com.tortevik.pierre.fuzzyxml.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A conjunction of event conjunctions and of negated disjunctive formulas, that can be turned
 * into a disjunctive normal form.
 */
public class EventConjunctiveFormula {

	/**
	 * The EventConjunction and EventNegativeFormula terms
	 */
	private List terms;

	public EventConjunctiveFormula() {
		terms = new ArrayList();
	}

	public void addTerm(EventConjunction term) {
		terms.add(term);
	}

	public void addTerm(EventNegativeFormula term) {
		terms.add(term);
	}

	/**
	 * The disjunctive normal form of the formula, without its inconsistent terms. A negated
	 * conjunction ¬(b∧c) is the disjunction ¬b∨¬c, so a∧¬(b∧c) gives the two terms a∧¬b and
	 * a∧¬c, while a∧¬(b∨c) gives the one term a∧¬b∧¬c.
	 */
	public EventDisjunctiveFormula getDNF() {
		List dnf = new ArrayList();
		dnf.add(new EventConjunction());
		for (Iterator it = terms.iterator(); it.hasNext(); ) {
			Object term = it.next();
			if (term instanceof EventConjunction) {
				for (Iterator dnfIt = dnf.iterator(); dnfIt.hasNext(); )
					((EventConjunction) dnfIt.next()).addAll((EventConjunction) term);
			} else {
				List negatedTerms = ((EventNegativeFormula) term).getFormula().getTerms();
				for (Iterator negIt = negatedTerms.iterator(); negIt.hasNext(); ) {
					EventConjunction negated = (EventConjunction) negIt.next();
					List newDnf = new ArrayList();
					for (Iterator dnfIt = dnf.iterator(); dnfIt.hasNext(); ) {
						EventConjunction dnfTerm = (EventConjunction) dnfIt.next();
						for (Iterator idIt = negated.getIds().iterator(); idIt.hasNext(); ) {
							String id = (String) idIt.next();
							EventConjunction newTerm = new EventConjunction();
							newTerm.addAll(dnfTerm);
							newTerm.add(id, !negated.get(id));
							newDnf.add(newTerm);
						}
					}
					dnf = newDnf;
				}
			}
		}
		EventDisjunctiveFormula result = new EventDisjunctiveFormula();
		for (Iterator dnfIt = dnf.iterator(); dnfIt.hasNext(); ) {
			EventConjunction dnfTerm = (EventConjunction) dnfIt.next();
			if (dnfTerm.isConsistent())
				result.addTerm(dnfTerm);
		}
		return result;
	}
}
