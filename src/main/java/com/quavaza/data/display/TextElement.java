package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 
 * A layout element for text
 *
 */
public class TextElement extends LayoutElement implements Cloneable {

    /**
     * Corresponding text element
     */
    protected String text;
    
    /**
     * The color for the text
     */
    protected int color;
    
    /**
     * Whether or not the element is wrapped by a box
     */
    protected boolean boxed;
    
    /**
     * Whether or not the text should be shaded
     */
    protected boolean shaded;
    
    /**
     * Vertical alignment of the text
     */
    protected int alignment;
    
    /**
     * Whether or not this element is wrapped by plain text
     */
    protected boolean wrapped;
    
    /**
     * Optional bold style
     */
    protected boolean bold;
    
    /**
     * Set of translations for the text, or NULL if not applicable.
     * It is in the format [0] for key, [1] for replacement
     */
    protected String[][] translations;
    
    /**
     * Optional label to display, or null
     */
    protected String label;
    
    
    public TextElement(String text, 
            byte textSize,
            int number,
            Typeface tf, 
            Paint scratchPaint) {
        // Measures the text with scratchPaint right away, so tf and scratchPaint must be non-null.
        super(tf, textSize);
        init(text, number, tf, scratchPaint);
        // Enabled by default, unlike LayoutElement.
        enabled = true;
        boxed = false;
        shaded = false;
        this.alignment = 0;
        this.label = null;
    }
    

    public TextElement(String text, 
            byte textSize,
            int number,
            Typeface tf, 
            Paint scratchPaint,
            int minWidth) {
    	this (text, textSize, number, tf, scratchPaint);
    	// A negative minWidth keeps 0. A minimum is stored only when text plus one space is
    	// narrower: width 40 with gap 5 keeps 50 but ignores 45.
    	if (minWidth >= 0) {
    		if (width + gap < minWidth)
    			this.minWidth = minWidth;
    	}
    }
    
    
    /**
     * Translate a key if translations are defined.
     * 
     * @param key
     * @return the replacement, or null if there is none
     */
    public String translate(String key) {
    	
    	if (translations != null) {
    		boolean found = false;
    		// Returns the first matching key. Every entry must hold two strings with a non-null
    		// key, or the lookup throws.
    		for (int i = 0; found == false && i < translations.length; i++) {
    			if (translations[i][0].equals(key)) {
    				found = true;
    				return translations[i][1];
    			}
    		}
    	}
    	
    	return null;
    }

    
    /**
     * Translate or if the text could not be translated, return the default
     *  
     * @param key
     * @return
     */
    public String translateOrDefault(String key, String defaultText) {
    	// A translation that maps to null also falls back to defaultText.
    	String translation = translate(key);
    	if (translation != null)
    		return translation;
    	
    	return defaultText;
    }
    
    
    protected void init(String text, int number, Typeface tf, Paint scratchPaint) {
        this.text = text;
        this.number = number;
        measured = true;
        
        this.typeface = tf;
        measure(this.text, scratchPaint);
    }


    /**
     * Measure an element
     */
    public void measure(String text, Paint p) {
        boolean replaceTypeface = false; 
        Typeface oldTypeface = p.getTypeface();
        
        // set the corresponding typeface
        if (!typeface.equals(p.getTypeface())) {
            p.setTypeface(typeface);
            replaceTypeface = true;
        }

        // set the text size
        p.setTextSize(textSize);
        
        // measure the current text in the element and 
        // assign the appropriate dimensions
        width = p.measureText(this.text);
        gap = p.measureText(" ");
        
        // restore the previous typeface
        if (replaceTypeface) {
            p.setTypeface(oldTypeface);
        }
    }

    
    /**
     * Assign the text and optionally measure
     */
    public void setText(String text, boolean remeasure, Paint p) {
        this.text = text;
        // Without remeasuring, width and gap still describe the previous text.
        if (remeasure) {
            measure(text, p);
        }
    }
    
    
    /**
     * Set translations
     * @param translations
     */
    public void setTranslations(String[][] translations) {
    	this.translations = translations;
    }
    

    public String getText() {
        return text;
    }


    /**
     * Set a label for this element
     */
    public void setLabel(String label) {
        this.label = label;
    }

    
    /**
     * Assign whether the element should be displayed with a box around it
     */
    public void setBoxed(boolean boxed) {
        // draw fills a box in the text color and draws the text with its RGB bits inverted.
        this.boxed = boxed;
    }


    /**
     * Set the alignment
     */
    public void setAlignment(int alignment) {
        // draw treats 1 as top alignment; any other value draws on the row baseline.
        this.alignment = alignment;
    }


    /**
     * Set whether or not to display a shaded background
     */
    public void setShaded(boolean shaded) {
        // Shaded text gets a black bar near the row bottom, and bars of adjacent shaded elements
        // join.
        this.shaded = shaded;
    }


    /**
     * Set a color for this item
     * @param color
     */
    public void setColor(int color) {
        this.color = color;
    }


    /** 
     * Set whether or not this token should be bold
     */
    public void setBold(boolean bold) {
        this.bold = bold;
    }


    /**
     * Set if the element is wrapped by plain text
     */
    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }


    /**
     * Clone the object
     */
    @Override
    public Object clone() {
        Object copy = null;
        try {
            // Shallow copy: the translations array and the strings are shared with the original.
            copy = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }


	@Override
	public int getNumber() {
		return number;
	}


	public boolean isBoxed() {
		return boxed;
	}


	public boolean isShaded() {
		return shaded;
	}


	public int getAlignment() {
		return alignment;
	}


	public boolean isWrapped() {
		return wrapped;
	}


	public String getLabel() {
		return label;
	}


	public int getColor() {
		return color;
	}
}
