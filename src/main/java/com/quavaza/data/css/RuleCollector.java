package com.quavaza.data.css;

import java.util.Hashtable;

import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

/**
 * Gathers declarations into one SelectorProperties per selector. startSelector stores the current
 * rule's selectors and endSelector clears them.
 */
public class RuleCollector implements DocumentHandler {

	// the array of rules for easier processing
	protected SelectorProperties[] ruleArray;
	
	// the selectors of the rule currently being read
	protected SelectorList selectors;

	// the current rules
	protected Hashtable selectorRules;

	public RuleCollector() {
		super();

		selectors = null;
		selectorRules = new Hashtable(50);
	}

	@Override
	public void startFontFace() {
		// ignore for now
	}

	@Override
	public void comment(String text) {
		// ignore for now
	}

	@Override
	public void startPage(String name, String pseudoPage) {
		// ignore for now
	}

	@Override
	public void endPage(String name, String pseudoPage) {
		// ignore for now
	}

	@Override
	public void ignorableAtRule(String atRule) {
		// ignore for now
	}

	@Override
	public void property(String name, LexicalUnit value, boolean important) {

		// Declarations arriving while no selectors are stored are dropped. A selector whose key is
		// equal to one already seen collects all of its declarations in one SelectorProperties, in
		// arrival order.
		if (selectors != null) {
			// assign the property to all selectors in the rule
			for (int i = 0; i < selectors.getLength(); i++) {
				Selector selector = selectors.item(i);
				SelectorProperties sp = (SelectorProperties)selectorRules.get(selector);
				if(sp == null) {
					sp = new SelectorProperties(selector);
					selectorRules.put(selector, sp);
				}
				// now set the property for this selector
				sp.addProperty(new Property(name, value, null));
			}
		}
	}

	@Override
	public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) {
		// ignore for now
	}

	@Override
	public void startDocument(InputSource source) {
		// ignore for now
	}

	@Override
	public void startMedia(SACMediaList media) {
		// ignore for now
	}

	@Override
	public void endSelector(SelectorList sel) {
		// the rule is done; forget its selectors
		selectors = null;
	}

	
	@Override
	public void endFontFace() {
		// ignore for now
	}

	@Override
	public void namespaceDeclaration(String prefix, String uri) {
		// ignore for now
	}

	@Override
	public void endDocument(InputSource source) {
		// ignore for now
	}

	@Override
	public void endMedia(SACMediaList media) {
		// ignore for now
	}

	@Override
	public void startSelector(SelectorList sel) {
		// remember the selectors of the current rule
		this.selectors = sel;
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
