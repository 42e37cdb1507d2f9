package com.quavaza.data.css;

import java.util.Hashtable;

import org.a.a.a.i;
import org.a.a.a.l;
import org.a.a.a.n;
import org.a.a.a.p;
import org.a.a.a.q;
import org.a.a.a.s;

/**
 * Gathers declarations into one SelectorProperties per selector. b(s) stores the current rule's
 * selectors and a(s) clears them.
 */
public class RuleCollector implements i {

	// the array of rules for easier processing
	protected SelectorProperties[] ruleArray;
	
	// the selectors of the rule currently being read
	protected s stylesheet;

	// the current rules
	protected Hashtable selectorRules;

	public RuleCollector() {
		super();

		stylesheet = null;
		selectorRules = new Hashtable(50);
	}

	@Override
	public void a() {
		// ignore for now
	}

	@Override
	public void a(String media) {
		// ignore for now
	}

	@Override
	public void a(String page, String pseudo_page) {
		// ignore for now
	}

	@Override
	public void a(String value, n val, boolean important) {

		// Declarations arriving while no selectors are stored are dropped. A selector whose key is
		// equal to one already seen collects all of its declarations in one SelectorProperties, in
		// arrival order.
		if (stylesheet != null) {
			// assign the property to all selectors in the rule
			for (int i = 0; i < stylesheet.a(); i++) {
				q rule = stylesheet.a(i);
				SelectorProperties sp = (SelectorProperties)selectorRules.get(rule);
				if(sp == null) {
					sp = new SelectorProperties(rule);
					selectorRules.put(rule, sp);
				}
				// now set the property for this selector
				sp.addProperty(new Property(value, val, null));
			}
		}
	}

	@Override
	public void a(String function, p expr, String ident) {
		// ignore for now
	}

	@Override
	public void a(l exp) {
		// ignore for now
	}

	@Override
	public void a(p cond) {
		// ignore for now
	}

	@Override
	public void a(s sel) {
		// the rule is done; forget its selectors
		stylesheet = null;
	}

	
	@Override
	public void b() {
		// ignore for now
	}

	@Override
	public void b(String uri, String type) {
		// ignore for now
	}

	@Override
	public void b(l exp) {
		// ignore for now
	}

	@Override
	public void b(p i) {
		// ignore for now
	}

	@Override
	public void b(s sel) {
		// remember the selectors of the current rule
		this.stylesheet = sel;
	}

	public SelectorProperties[] getRules() {
		// Built on the first call and reused afterwards, so selectors first seen after that call
		// are not included. The order is whatever Hashtable.values gives.
		if(this.ruleArray == null) {
			ruleArray = new SelectorProperties[selectorRules.size()];
			selectorRules.values().toArray(ruleArray);
		}
		return ruleArray;
	}
}
