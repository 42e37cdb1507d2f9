package com.quavaza.data.css;

import com.quavaza.data.nodes.StartTagNode;
import com.quavaza.data.nodes.StartTagNodeStack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.flute.parser.selectors.ClassConditionImpl;

/**
 * Computes cascaded properties for a tag and class or for a stack of nodes. Results are cached at
 * three levels: last result, per stack, per tag and class. Lookups share matchBuffer, scratchTag
 * and the caches, so one instance must not serve concurrent lookups.
 */
public class PropertiesManager implements Serializable {

	private static final long serialVersionUID = -6960940262168050026L;

	// the maximum number of stacks kept in the stack cache
	protected static int stackCacheLimit = 300;

	// the maximum number of recently asked stacks that are tracked
	protected static int recentStackLimit = 30;

	// the maximum number of tags kept in the tag cache
	protected static int tagCacheLimit = 50;

	// the number of stack lookups answered from the cache
	protected static int cacheHits = 0;

	// the number of stack lookups that had to be computed
	protected static int cacheMisses = 0;

	// the stack of the last computed lookup
	protected transient StartTagNodeStack lastStack;

	// the properties of the last computed lookup
	protected transient Set lastProperties;

	/**
	 * A set of selectors and groups of properties paired by a one-to-one relationship.
	 */
	protected SelectorProperties[] selectorsWithProperties;

	/**
	 * To speed up lookups, use a HashMap to store the properties of various stacks of StartTagNodes
	 */
	protected transient HashMap stackCache;

	/**
	 * To manage the cache for increased hit rates, keep track of recently asked stacks
	 */
	protected transient Vector recentStacks;
	

	/**
	 * To speed up lookups by tag and class, cache their properties in a HashMap
	 */
	protected transient HashMap tagCache;

	/**
	 * This array holds intermediate results. The initial assumption is that the number of matchedrules  will be no 
	 * greater than the number of selectorsWith properties.
	 */
	protected transient MatchedRule[] matchBuffer;

	/**
	 * Reused by getNodeProperties for every node.
	 */
	protected transient TagAndClass scratchTag;

	/**
	 * @param selWithProp an array of objects, each of which pairs a selector with its properties
	 */
	public PropertiesManager(SelectorProperties[] selWithProp) {
		this.selectorsWithProperties = selWithProp;
		// An initial capacity of three times the limit keeps each map below its resize threshold
		// until it is cleared at the limit.
		this.stackCache = new HashMap(stackCacheLimit * 3);
		this.recentStacks = new Vector(recentStackLimit);
		this.tagCache = new HashMap(tagCacheLimit * 3);

		// initialize the matched rules list array
		this.matchBuffer = new MatchedRule[selectorsWithProperties.length];

		// One reusable MatchedRule per selector. Each selector matches at most once per lookup, so
		// count in getPropertiesFor never exceeds the length.
		for (int i = 0; i < this.matchBuffer.length; i++) {
			this.matchBuffer[i] = new MatchedRule(this, null, 0);
		}

		this.scratchTag = new TagAndClass();
	}

	/**
	 * Examines if the selector matches the current html id - a (tag, class)pair
	 * about the currently processed HTML node.
	 * 
	 * @param tagAndClass the HTML tag and its class that is currently being processed
	 * @param selector a selector that can pertain to the HTML tag/class id
	 * @return 0 if the tagAndClass and selector do not match. 1 if there is a tag-only or class-only match between them; and 
	 * 2, if there is a tag-and-class match between the two.
	 */
	private int matchSelector(TagAndClass tagAndClass, Selector selector) {
		// Returns the specificity used to order rules: 2 only when both the tag and the whole
		// class string are equal, 1 for a single match. The class is compared as one string, so
		// class "a b" does not match a selector for class "a".
		int result = 0;

		short type = selector.getSelectorType();
		if (type == Selector.SAC_ELEMENT_NODE_SELECTOR) {
			// a selector that names a tag
			if (selector instanceof ElementSelector) {
				ElementSelector elementSelector = (ElementSelector) selector;
				String tagName = elementSelector.getLocalName();

				if (tagAndClass.getTag().equals(tagName)) {
					result = 1;
				}
			}

		} else if (type == Selector.SAC_CONDITIONAL_SELECTOR) {
			// a selector with a condition

			if (selector instanceof ConditionalSelector) {
				ConditionalSelector csc = (ConditionalSelector) selector;
				Condition cond = csc.getCondition();
				SimpleSelector simp = csc.getSimpleSelector();

				if (cond instanceof ClassConditionImpl && simp instanceof ElementSelector && ((ElementSelector) simp).getLocalName() != null) {
					// this is something like <tag>.<class name>
					String className = ((ClassConditionImpl) cond).getValue();
					String tagName = ((ElementSelector) simp).getLocalName();

					if (className.equals(tagAndClass.getClassString()) && tagName.equals(tagAndClass.getTag())) {
						result = 2;
					}
				} else if (cond instanceof ClassConditionImpl) {
					// only the class name is compared
					String className = ((ClassConditionImpl) cond).getValue();

					if (className.equals(tagAndClass.getClassString())) {
						result = 1;
					}
				} else if (simp instanceof ElementSelector) {
					// only the tag name is compared
					String tagName = ((ElementSelector) simp).getLocalName();

					if (tagName.equals(tagAndClass.getTag())) {
						result = 1;
					}
				}
			}

		}
		return result;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient fields are not serialized and must be rebuilt, or lookups on a deserialized
		// manager would hit null. This must follow defaultReadObject because matchBuffer is sized
		// from selectorsWithProperties. lastStack stays null, which getProperties treats as no
		// previous result.
		in.defaultReadObject();
		this.stackCache = new HashMap(stackCacheLimit * 3);
		this.recentStacks = new Vector(recentStackLimit);
		this.tagCache = new HashMap(tagCacheLimit * 3);
		
		// initialize the matched rules list array
		this.matchBuffer = new MatchedRule[selectorsWithProperties.length];
		
		for(int i = 0; i < this.matchBuffer.length; i++) {
			this.matchBuffer[i] = new MatchedRule(this, null, 0);
		 }
		
		this.scratchTag = new TagAndClass();
	}
	

	/**
	 * Looks for the value of the property with this name.
	 * 
	 * @param pSet a set of Property objects.
	 * @param name the name of the property whose value we want to find.
	 * @return the value String of this property. Null, if not found.
	 */
	public String findValue(TagAndClass tagAndClass, String name, Set pSet) {
		// this should include the classString property
		Iterator i = pSet.iterator();
		// Returns the first property with that name. Sets built here hold at most one per name,
		// since Property equality is by name.
		String value = null;
		boolean found = false;
		while(!found && i.hasNext()) {
			Property prop = (Property) i.next();
			
			if(prop.getName().equals(name)) {
				value = prop.getStringValue();
				found = true;
			}
		}
		
		return value;
	}

	/**
	 * Looks for the value of the property with this name.
	 * 
	 * @param pSet a set of Property objects.
	 * @param name the name of the property whose value we want to find.
	 * @return the value String of this property. Null, if not found.
	 */
	public String findValue(StartTagNodeStack stack, String name, Set pSet) {
		// this should include the classString property
		Iterator i = pSet.iterator();
		String value = null;
		boolean found = false;
		while(!found && i.hasNext()) {
			Property prop = (Property) i.next();
			
			if(prop.getName().equals(name)) {
				value = prop.getStringValue();
				found = true;
			}
		}
		
		return value;
	}

	/**
	 * @return the lastProperties
	 */
	public Set getLastProperties() {
		return lastProperties;
	}

	/**
	 * Returns the set of properties for a stack of StartTagNodes. The properties of each node, parents first,
	 * replace earlier properties with the same name.
	 * 
	 * The set of Properties can be queried, with findValue(), for the value of the property with a given name.
	 * 
	 * @param idStack the StartTagNode stack for which Properties will be produced; leaf at position size - 1.
	 * @return the set of all Properties of a stack of StartTagNode.
	 */

	public Set getProperties(StartTagNodeStack idStack) {

		// if the requested stack was the result of the last searched, return that result
		if (lastStack != null && lastStack.size() == idStack.size() && idStack.equals(lastStack)) {
			// Size is compared first as a cheap rejection before the full equals.
			return lastProperties;
		}

		// look in the cache first
		Set propSet = (Set) stackCache.get(idStack);

		if (propSet != null) {
			cacheHits++;
			
			return propSet;
			
		} else {

			cacheMisses++;

			// initialize the parameters
			propSet = new HashSet(10);
			// A stack is simple when every node has no attributes or only a class attribute. Only
			// non-simple stacks are tracked in recentStacks and evicted one at a time.
			boolean isSimple = true;
			StartTagNode node;

			// each element of the stack
			for (int i = 0; i < idStack.size(); i++) {
				// Nodes apply from index 0 upward, so the leaf at size - 1 overrides its
				// ancestors.
				node = (StartTagNode) idStack.get(i);

				if (isSimple) {
					String[][] attributes = node.getAttributes();
					if (attributes != null && attributes.length != 0) {
						if (attributes.length > 1) {
							isSimple = false;
						} else if (attributes[0].length > 0 && !"class".equals(attributes[0][0])) {
							isSimple = false;
						}
					}
				}

				// populate the properties of the new StartTagNode
				Set nodeProps = getNodeProperties(node);

				// populate my properties with the new ones, replacing others with the same name
				Property prop;
				for (Iterator j = nodeProps.iterator(); j.hasNext();) {
					prop = (Property) j.next();

					// remove the element if it is there
					if (propSet.contains(prop)) {
						// Remove first: HashSet.add would keep the ancestor's Property, because
						// equality is by name.
						propSet.remove(prop);
					}

					// add it again so that the latest value wins
					propSet.add(prop);
				}
			}

			// check if the cache is full
			if (stackCache.size() >= stackCacheLimit) {
				// reset the cache
				stackCache.clear();
				// Reaching the limit empties the whole cache. recentStacks is cleared with it so
				// it never names stacks that are no longer cached.
				recentStacks.clear();
			}

			// add the ready stack for caching
			StartTagNodeStack idStackCopy = (StartTagNodeStack) idStack.clone();
			// The key is a clone, not the caller's idStack. lastStack and recentStacks hold the
			// same clone, so the removal by that reference at eviction finds it.
			stackCache.put(idStackCopy, propSet);
			lastStack = idStackCopy;  // track what we just put in
			lastProperties = propSet;

			// percolate up the least used stack
			if (!isSimple) {
				// Hits never reorder recentStacks, so the entry removed is the oldest non-simple
				// stack inserted. At most recentStackLimit non-simple stacks stay cached; simple
				// ones stay until the full reset.
				if (recentStacks.size() >= recentStackLimit) {
					// remove the least recently used stack
					StartTagNodeStack oldestStack = (StartTagNodeStack) recentStacks.get(0);
					stackCache.remove(oldestStack);
					recentStacks.remove(0);
				}
				// now put the latest in (at the end)
				recentStacks.add(idStackCopy);
			}

			// return the properties of the id
			return propSet;
		}
	}
	

	/**
	 * Obtains the properties of a single node from its tag and its 'class' attribute. Children classes might
	 * extend the list with other properties of the node.
	 * 
	 * @param node the node whose properties we want to retrieve.
	 * @return the set of properties of the node
	 */
	protected Set getNodeProperties(StartTagNode node) {
		// The key is built from the tag name and the raw "class" attribute. Subclasses add
		// per-node properties to the returned set.
		scratchTag.setTag(node.getTagName());
		scratchTag.setClassString(node.getAttribute("class"));
		return getPropertiesFor(scratchTag);
	}

	/**
	 * Looks for the value of the property with this name among the properties of a tag and class.
	 * 
	 * @param tagAndClass the tag and class whose properties are searched.
	 * @param name the name of the property whose value we want to find.
	 * @return the value object of this property. Null, if not found.
	 */
	public LexicalUnit findValueObject(TagAndClass tagAndClass, String name) {

		// Uses the parsed value only; properties holding just a string, such as the added "class"
		// entry, give null here.
		Set pSet = getPropertiesFor(tagAndClass);
		Iterator i = pSet.iterator();
		LexicalUnit value = null;
		boolean found = false;
		while(!found && i.hasNext()) {
			Property prop = (Property) i.next();
			
			if(prop.getName().equals(name)) {
				value = prop.getValue();
				found = true;
			}
		}
		
		return value;
	}

	/**
	 * Looks for the value of the property with this name.
	 * 
	 * @param pSet a set of Property objects.
	 * @param name the name of the property whose value we want to find.
	 * @return the value object of this property. Null, if not found.
	 */
	public LexicalUnit findValueObject(Set pSet, String name) {

		Iterator i = pSet.iterator();
		LexicalUnit value = null;
		boolean found = false;
		while(!found && i.hasNext()) {
			Property prop = (Property) i.next();
			
			if(prop.getName().equals(name)) {
				value = prop.getValue();
				found = true;
			}
		}
		
		return value;
	}

	/**
	 * Obtains the value of a property indicated with propName in the HTML context of an element id.
	 * 
	 * @param id a node id in an HTML document.
	 * @param propertyName the name of the property for which the system will return the value.
	 * @return the property value, as provided to the system by the cascading stylesheet. Null, if the property is not found.
	 */
	public String getPropertyValue(TagAndClass id, String propertyName) {
		Set props = getPropertiesFor(id);
		return findValue(id, propertyName, props);
	}
	

	public String getPropertyValue(StartTagNodeStack idStack, String propertyName) {
		Set props = getProperties(idStack);
		return findValue(idStack, propertyName, props);
	}
	

	/**
	 * Obtains the properties for a tag and class.
	 */
	public Set getPropertiesFor(TagAndClass tagClass) {

		// first, check the tagCache
		Set props = (Set) tagCache.get(tagClass);

		if (props != null) {
			return props;
		}

		// collect the rules whose selectors match
		int count = 0;
		for (int i = 0; i < selectorsWithProperties.length; i++) {
			int specificity = matchSelector(tagClass, selectorsWithProperties[i].getSelector());
			if (specificity > 0) {
				// fill the rule with properties
				matchBuffer[count].setProperties(selectorsWithProperties[i].getProperties());

				matchBuffer[count].setSpecificity(specificity);

				count++;
			}
		}

		// sort all the matched rules ascending by specificity
		if (count > 1) {
			// Ascending order lets higher-specificity rules be applied later and win. Arrays.sort
			// on objects is stable, so rules of equal specificity keep their order in
			// selectorsWithProperties, and the last one wins.
			Arrays.sort(matchBuffer, 0, count);
		}

		// create a set of properties for this tag
		props = new HashSet(10);
		Property prop;

		// first, copy over the properties for the tag
		Vector ruleProperties;
		// Within one rule, properties apply in Vector order, so a later declaration of the same
		// name wins.
		for (int i = 0; i < count; i++) {
			ruleProperties = matchBuffer[i].getProperties();

			for (Iterator j = ruleProperties.iterator(); j.hasNext();) {
				prop = (Property) j.next();

				// remove the element if it is there
				if (props.contains(prop)) {
					props.remove(prop);
				}

				// add it again so that the latest value wins
				props.add(prop);
			}
		}

		// finally, put in the class property
		prop = new Property("class", null, tagClass.getClassString());

		// remove the element if it is there
		if (props.contains(prop)) {
			// The class property always replaces any stylesheet property named "class".
			props.remove(prop);
		}

		// add it again so that the latest value wins
		props.add(prop);

		// check if the tagCache is full
		if (tagCache.size() >= tagCacheLimit) {
			// reset the cache
			tagCache.clear();
		}

		// add the ready set for caching, under a copy: callers reuse their key (scratchTag)
		tagCache.put(new TagAndClass(tagClass.getTag(), tagClass.getClassString()), props);

		// return the properties of the tag
		return props;
	}

	/**
	 * Returns all selector names that are included in the manager.
	 * 
	 * @return a string array of all selector names.
	 */
	public String[] getSelectorNames() {
		// Collects tag names from both plain and conditional selectors, each once, in first-seen
		// order.
		Vector tagList = new Vector(20);

		for (int i = 0; i < selectorsWithProperties.length; i++) {
			Selector sel = selectorsWithProperties[i].getSelector();
			String tagName;

			short type = sel.getSelectorType();
			if (type == Selector.SAC_ELEMENT_NODE_SELECTOR) {
				// a selector that names a tag
				if (sel instanceof ElementSelector) {
					ElementSelector elementSelector = (ElementSelector) sel;
					tagName = elementSelector.getLocalName();

					if (!tagList.contains(tagName)) {
						tagList.add(tagName);
					}
				}

			} else if (type == Selector.SAC_CONDITIONAL_SELECTOR) {
				// a selector with a condition

				if (sel instanceof ConditionalSelector) {
					ConditionalSelector csc = (ConditionalSelector) sel;
					SimpleSelector simp = csc.getSimpleSelector();

					if (simp instanceof ElementSelector) {
						// the tag the condition applies to
						tagName = ((ElementSelector) simp).getLocalName();

						if (!tagList.contains(tagName)) {
							tagList.add(tagName);
						}
					}
				}

			}
		}

		String[] tagNames = new String[tagList.size()];
		tagList.toArray(tagNames);

		return tagNames;
	}

	/**
	 * Returns all class names of the conditions included in the manager.
	 * 
	 * @return a string array of all class names.
	 */

	public String[] getClassNames() {
		// Each class name is listed once, in first-seen order, whether or not a tag is named with
		// it.
		Vector classList = new Vector(20);

		for (int i = 0; i < selectorsWithProperties.length; i++) {
			Selector sel = selectorsWithProperties[i].getSelector();
			String className;

			short type = sel.getSelectorType();
			if (type == Selector.SAC_CONDITIONAL_SELECTOR) {
				if (sel instanceof ConditionalSelector) {
					ConditionalSelector csc = (ConditionalSelector) sel;
					Condition cond = csc.getCondition();

					if (cond instanceof ClassConditionImpl) {
						// the class name of the condition
						className = ((ClassConditionImpl) cond).getValue();

						if (!classList.contains(className)) {
							classList.add(className);
						}
					}
				}
			}
		}

		String[] classNames = new String[classList.size()];
		classList.toArray(classNames);

		return classNames;
	}

}
