/*
 * Tests the rewriting into disjunctive normal form of a conjunction ANDed with a negated
 * disjunction, and the consistency and difference of single conjunctions. A conjunction is written
 * as space-separated ids, with '!' marking a negative event: conjunction builds one from that
 * form, and text prints one back in getIds order.
 */
package com.tortevik.pierre.fuzzyxml.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

public class EventConjunctiveFormulaTest {

	/**
	 * Writes a conjunction as "1 !2"
	 */
	private static String text(EventConjunction c) {
		StringBuffer s = new StringBuffer();
		for (Object id : c.getIds())
			s.append(s.length() == 0 ? "" : " ").append(c.get((String) id) ? "" : "!").append(id);
		return s.toString();
	}

	private static EventConjunction conjunction(String ids) {
		EventConjunction c = new EventConjunction();
		for (String id : ids.split(" "))
			c.add(id.replace("!", ""), !id.startsWith("!"));
		return c;
	}

	/**
	 * Builds own AND NOT(d1 OR d2 ...), where each deletion string is one conjunction, and returns
	 * the terms of its DNF.
	 */
	private static List dnf(String own, String[] deletions) {
		EventDisjunctiveFormula deleted = new EventDisjunctiveFormula();
		for (int i = 0; i < deletions.length; ++i)
			deleted.addTerm(conjunction(deletions[i]));
		EventConjunctiveFormula formula = new EventConjunctiveFormula();
		formula.addTerm(conjunction(own));
		formula.addTerm(new EventNegativeFormula(deleted));
		return formula.getDNF().getTerms();
	}

	@Test
	public void negatedDisjunctionGivesOneTermAndNegatedConjunctionTwo() {
		// NOT(b OR c) is the single term !b !c, whereas on the next call NOT(b AND c) splits into
		// !b OR !c, giving two terms.
		List terms = dnf("a", new String[] {"b", "c"});
		assertEquals(1, terms.size());
		assertEquals("a !b !c", text((EventConjunction) terms.get(0)));

		terms = dnf("a", new String[] {"b c"});
		assertEquals(2, terms.size());
		assertEquals("a !b", text((EventConjunction) terms.get(0)));
		assertEquals("a !c", text((EventConjunction) terms.get(1)));
	}

	@Test
	public void inconsistentTermsAreDropped() {
		// a !b AND NOT(!b c) expands to a !b b and a !b !c; the first holds b both ways and is
		// dropped.
		List terms = dnf("a !b", new String[] {"!b c"});
		assertEquals(1, terms.size());
		assertEquals("a !b !c", text((EventConjunction) terms.get(0)));
		assertFalse(conjunction("a !a").isConsistent());
	}

	@Test
	public void exceptKeepsTheEventsThatTheOtherDoesNotHold() {
		// a and d are removed because the second holds them with the same sign; b stays because
		// the second has it negated, and !c because the second lacks c.
		assertEquals("b !c", text(conjunction("a b !c d").except(conjunction("a !b d"))));
	}
}
