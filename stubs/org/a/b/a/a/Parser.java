// Stand-in for the shrunken CSS parser (flute): hands on to the real org.w3c.flute.parser.Parser and
// wraps what it reports in the shrunken SAC faces of org.a.a.a.
package org.a.b.a.a;

import java.io.IOException;
import java.io.StringReader;

import org.a.a.a.i;
import org.a.a.a.q;
import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

/**
 * Parses a stylesheet.
 */
public class Parser {

	/**
	 * Parses CSS text and reports its parts to a handler.
	 *
	 * @param cssText the stylesheet
	 * @param handler receives the parts
	 */
	public static void parse(String cssText, final i handler) throws IOException {
		org.w3c.flute.parser.Parser parser = new org.w3c.flute.parser.Parser();
		// Media lists and sources are handed on as null: the faces have no members to read them by.
		parser.setDocumentHandler(new DocumentHandler() {
			public void startDocument(InputSource source) { handler.a((org.a.a.a.l) null); }
			public void endDocument(InputSource source) { handler.b((org.a.a.a.l) null); }
			public void comment(String text) { handler.a(text); }
			public void ignorableAtRule(String atRule) { }
			public void namespaceDeclaration(String prefix, String uri) { handler.b(prefix, uri); }
			public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) { handler.a(uri, null, defaultNamespaceURI); }
			public void startMedia(SACMediaList media) { handler.a((org.a.a.a.p) null); }
			public void endMedia(SACMediaList media) { handler.b((org.a.a.a.p) null); }
			public void startPage(String name, String pseudoPage) { handler.a(name, pseudoPage); }
			public void endPage(String name, String pseudoPage) { }
			public void startFontFace() { handler.a(); }
			public void endFontFace() { handler.b(); }
			public void startSelector(SelectorList selectors) { handler.b(new Selectors(selectors)); }
			public void endSelector(SelectorList selectors) { handler.a(new Selectors(selectors)); }
			public void property(String name, LexicalUnit value, boolean important) { handler.a(name, new Value(value), important); }
		});
		parser.parseStyleSheet(new InputSource(new StringReader(cssText)));
	}

	/**
	 * @return the selector in the face that fits its kind
	 */
	static q wrap(Selector selector) {
		if (selector instanceof ElementSelector) {
			return new Element((ElementSelector) selector);
		} else if (selector instanceof ConditionalSelector) {
			return new Conditional((ConditionalSelector) selector);
		}
		return new Other(selector);
	}

	/**
	 * A selector in a face. Selectors that read the same are equal, so the rules given for one
	 * selector in several places are gathered together.
	 */
	abstract static class Wrapped implements q {
		final Selector selector;

		Wrapped(Selector selector) {
			this.selector = selector;
		}

		public short c() {
			return selector.getSelectorType();
		}

		abstract String key();

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Wrapped && key().equals(((Wrapped) obj).key());
		}

		@Override
		public int hashCode() {
			return key().hashCode();
		}
	}

	static class Element extends Wrapped implements org.a.a.a.j {
		Element(ElementSelector selector) {
			super(selector);
		}

		public String a() {
			return ((ElementSelector) selector).getLocalName();
		}

		String key() {
			return "" + a();
		}
	}

	static class Conditional extends Wrapped implements org.a.a.a.g {
		Conditional(ConditionalSelector selector) {
			super(selector);
		}

		public org.a.a.a.u a() {
			return (org.a.a.a.u) wrap(((ConditionalSelector) selector).getSimpleSelector());
		}

		public org.a.a.a.e b() {
			Condition condition = ((ConditionalSelector) selector).getCondition();
			if (condition.getConditionType() == Condition.SAC_CLASS_CONDITION) {
				return new e(((AttributeCondition) condition).getValue());
			}
			return new org.a.a.a.e() {
			};
		}

		String key() {
			Condition condition = ((ConditionalSelector) selector).getCondition();
			return ((Wrapped) a()).key() + " " + condition.getConditionType() + " "
					+ (condition instanceof AttributeCondition ? ((AttributeCondition) condition).getValue() : "" + System.identityHashCode(condition));
		}
	}

	/**
	 * Any other selector: it reads as itself only.
	 */
	static class Other extends Wrapped implements org.a.a.a.u {
		Other(Selector selector) {
			super(selector);
		}

		String key() {
			return "" + System.identityHashCode(selector);
		}
	}

	static class Selectors implements org.a.a.a.s {
		final SelectorList list;

		Selectors(SelectorList list) {
			this.list = list;
		}

		public int a() {
			return list.getLength();
		}

		public q a(int index) {
			return wrap(list.item(index));
		}
	}

	static class Value implements org.a.a.a.n {
		final LexicalUnit value;

		Value(LexicalUnit value) {
			this.value = value;
		}

		public short a() {
			return value.getLexicalUnitType();
		}

		public int b() {
			return value.getIntegerValue();
		}

		public float c() {
			return value.getFloatValue();
		}

		public String d() {
			return value.getStringValue();
		}
	}
}
