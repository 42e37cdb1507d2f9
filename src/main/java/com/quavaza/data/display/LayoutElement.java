package com.quavaza.data.display;

import android.graphics.Typeface;

/**
 * 
 * Layout elements are items considered for layout on a screen and contain
 * various resources which affect what is rendered or what is done.
 *         
 */
public abstract class LayoutElement implements Cloneable {
    
    /**
     * Corresponding typeface for this element
     */
    protected Typeface typeface;

    /**
     * Stored width in pixels
     */
    protected float width;

    /**
     * Stored gap in pixels
     */
    protected float gap;

    /**
     * Text size to use
     */
    protected byte textSize;
    
    /**
     * Number of the original text or item
     */
    protected int number;
    
    /**
     * Whether or not the element has been measured yet
     */
    protected boolean measured;
    
    /**
     * Whether or not to display the element
     */
    protected boolean enabled;

    /**
     * Minimum width to satisfy in pixels.
     */
    protected int minWidth;
    

    /**
     * Construct a new layout element 
     * 
     * @param tf
     * @param textSize
     */
    public LayoutElement(Typeface tf, byte textSize) {
        // New elements are disabled, unmeasured and have no minimum width. Width and gap stay 0
        // until a subclass measures them.
        this.typeface = tf;
        this.textSize = textSize;
        measured = false;
        enabled = false;
        minWidth = 0;
    }
    

	/**
     * Set a specific gap value
     */
    public void setGap(float gap) {
        this.gap = gap;
    }


    /**
     * Set a new minimum width.
     * 
     * @param minWidth
     */
    public void setMinWidth(int minWidth) {
    	this.minWidth = minWidth;
    }

    
    /**
     * Set if this element is enabled or not.
     * 
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }


    /**
     * Fetch the element width
     */
    public float getWidth() {
        // Width plus gap is the horizontal advance that draw and hitTest use for each item, except
        // in spread rows where the gap is computed.
        return width;
    }


    /**
     * Fetch the element gap
     */
    public float getGap() {
        return gap;
    }

    
    /**
     * With a zero gap, the next element is placed flush against this one.
     */
    public void resetGap() {
    	this.gap = 0;
    }


	public int getMinWidth() {
		return minWidth;
	}


	public Typeface getTypeface() {
		return typeface;
	}


	public boolean isEnabled() {
		return enabled;
	}


	public boolean isMeasured() {
		return measured;
	}


	public int getNumber() {
		return number;
	}


	public byte getTextSize() {
		return textSize;
	}
}
