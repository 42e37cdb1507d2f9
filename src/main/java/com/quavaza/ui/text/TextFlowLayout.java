/*
 * Lays out the nodes of a ResourceSection (start tags, text and end tags) into a cache of
 * LineBuilder lines, and copies a screenful of them into the FormattedTextComponent's display
 * lines. moveTo seeks to a bit offset and calls layoutNextNode repeatedly until the screen is
 * full. Each call lays out one top-level element, from its opening tag until the open-tag stack is
 * empty again. scrollForward, scrollBackward and loadMoreLines reuse cached lines and lay out
 * further elements after the last cached line or before the first. firstIndex and lastIndex mark
 * the on-screen span of lines; every insertion at the head shifts them, and trimLines drops lines
 * that fall outside a window around that span. Style, link and search state lives in fields that
 * layoutNextNode resets per element and that start tags and handleEndTag recompute from the tag
 * stack.
 */
package com.quavaza.ui.text;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.quavaza.core.Logger;
import com.quavaza.data.annotations.AnnotationManager;
import com.quavaza.data.annotations.UserAnnotationNote;
import com.quavaza.data.css.AttributesManager;
import com.quavaza.data.css.PropertiesManager;
import com.quavaza.data.css.TagAndClass;
import com.quavaza.data.display.BookmarkItem;
import com.quavaza.data.display.DisplayLineOptions;
import com.quavaza.data.display.ImageItem;
import com.quavaza.data.display.LayoutElement;
import com.quavaza.data.display.LineBuilder;
import com.quavaza.data.display.ResourceImage;
import com.quavaza.data.display.ResourceText;
import com.quavaza.data.display.Spacer;
import com.quavaza.data.display.TextElement;
import com.quavaza.data.display.UserNoteElement;
import com.quavaza.data.display.VerseElement;
import com.quavaza.data.nodes.EndNode;
import com.quavaza.data.nodes.Node2;
import com.quavaza.data.nodes.StartTagNode;
import com.quavaza.data.nodes.StartTagNodeStack;
import com.quavaza.data.nodes.TextNode;
import com.quavaza.data.options.TextOptions;
import com.quavaza.data.resources.LinkType;
import com.quavaza.data.resources.ResourceBody;
import com.quavaza.data.resources.ResourceRange;
import com.quavaza.data.resources.ResourceSection;
import com.quavaza.data.resources.locations.BitsetIndexLocation;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.images.ImageCache;
import com.quavaza.ui.android.views.FormattedTextComponent;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.w3c.css.sac.LexicalUnit;

/**
 * The instance methods moveTo, loadMoreLines, scrollForward and scrollBackward are synchronized on
 * the instance because they all read and rewrite lines, the indices and the parse position of
 * section.
 */
public class TextFlowLayout {
	/**
	 * Used as the layout width only when useFixedWidth is set; otherwise getAvailableWidth asks
	 * the text component for its width.
	 */
	protected int viewWidth;
	protected boolean useFixedWidth;
	/**
	 * Cache of laid-out lines in reading order. All lines produced by one layoutNextNode call
	 * carry the same line number, which is the section offset the element started at.
	 */
	protected LinkedList<LineBuilder> lines;
	protected FormattedTextComponent textComponent;
	/**
	 * Index in lines of the first line on screen, or -1 when nothing is shown. lastIndex is the
	 * index of the last line on screen.
	 */
	protected int firstIndex;
	protected int lastIndex;
	/**
	 * The line that is receiving items. It is replaced whenever an item does not fit, and the
	 * replacement is put into lines at the end or at the insertion point.
	 */
	protected LineBuilder currentLine;
	/**
	 * The open tags of the element being laid out. It is cleared at the start of each
	 * layoutNextNode call, and the element ends when handleEndTag finds it empty.
	 */
	protected StartTagNodeStack tagStack;
	protected AttributesManager attributesManager;
	protected PropertiesManager propertiesManager;
	/**
	 * Style properties and attributes resolved for the current tag stack. They are refreshed on
	 * every start tag and on every end tag that leaves tags open.
	 */
	protected Set properties;
	protected Set attributes;
	protected ResourceSection section;
	/**
	 * 0 for normal text and 1 when the resolved vertical-align is "super". It is passed to each
	 * text item through setAlignment.
	 */
	protected int verticalAlign;
	protected FontFactory fontFactory;
	/**
	 * Minimum number of cached lines that trimLines keeps beyond lastIndex and before firstIndex.
	 * The window grows to the on-screen span when that span is larger.
	 */
	protected static int defaultWindowSize = 100;
	/**
	 * Link target applied to text and images laid out while it is set. It is null outside links,
	 * and auxiliary-data links use BitsetIndexLocation type 2.
	 */
	protected ResourceRange currentLink;
	
	protected TextOptions textOptions;
	protected FontStyle fontStyle;
	protected int minFinalHorizontal; // this is a variable for holding the current value of min-final-horizontal
	/**
	 * Label put on plain text items. An empty attribute value is stored as null so that no empty
	 * label is set.
	 */
	protected String searchForm;
	/**
	 * Shared measuring paint, also handed to every line and item. loadImage and the img handling
	 * change its typeface and text size as a side effect.
	 */
	protected Paint paint;
	protected boolean searchable;
	
	/**
	 * Starts with no cached lines and both indices at -1, so the scroll methods do nothing until
	 * moveTo has laid out a screen.
	 */
	public TextFlowLayout(ResourceSection section,
			PropertiesManager propertiesManager,
			AttributesManager attributesManager,
			FontFactory fontFactory,
			TextOptions textOptions,
			FormattedTextComponent textComponent) {
		
		this.section = section;
		this.propertiesManager = propertiesManager;
		this.attributesManager = attributesManager;
		this.fontFactory = fontFactory;
		this.textOptions = textOptions;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG|Paint.DEV_KERN_TEXT_FLAG);
		
		this.textComponent = textComponent;
		viewWidth = 0; 
		useFixedWidth = false;
		lines = new LinkedList<LineBuilder>();
		firstIndex = -1;
		lastIndex = -1;
		tagStack = new StartTagNodeStack();
	}
	
	/**
	 * Loads an image through ImageCache and scales it when a width or height is given in pixels or
	 * ems. Other unit types are ignored and leave that side unset (-1). The em width comes from
	 * FontFactory.getEmWidth. The em height is three quarters of the font's ascent, so an ascent
	 * of -40 gives 30 px per em, and 2em becomes 60 px.
	 */
	public static Drawable loadImage(String url, LexicalUnit height, LexicalUnit width, FontStyle fontStyle, Paint paint) {
		Drawable image = null;
		int targetWidth = -1;
		int targetHeight = -1;
		
		// unit type 17 is pixels, 15 is em
		if (width != null) {
			if (width.getLexicalUnitType() == LexicalUnit.SAC_PIXEL) targetWidth = Math.round(width.getFloatValue()); 
			else if (width.getLexicalUnitType() == LexicalUnit.SAC_EM) {
				targetWidth = Math.round(FontFactory.getEmWidth(fontStyle.getTypeface(), paint)*width.getFloatValue());
			}
		}
		
		if (height != null) {
			if (height.getLexicalUnitType() == LexicalUnit.SAC_PIXEL) targetHeight = Math.round(height.getFloatValue()); 
			else if (height.getLexicalUnitType() == LexicalUnit.SAC_EM) {
				paint.setTypeface(fontStyle.getTypeface());
				paint.setTextSize(fontStyle.getTextSize());
				Paint.FontMetrics metrics = paint.getFontMetrics();
				// The ascent from getFontMetrics is negative, hence Math.abs before scaling.
				targetHeight = Math.round(Math.abs(metrics.ascent)*(3f/4f)*height.getFloatValue());
			}
		}
		
		// With neither size given, the cached drawable is returned unscaled.
		if ((targetWidth < 0) && (targetHeight < 0)) {
			image = ImageCache.getInstance().getDrawable(url);
		}
		else {
			image = ImageCache.getInstance().getDrawable(url);
			// scaled to the given size; a side not given keeps the image's proportions
			if (image instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
				// A missing side keeps the bitmap's aspect ratio. For example, a target height of
				// 60 on a 200x100 bitmap gives a width of round(60*200/100) = 120. Only
				// BitmapDrawable results are scaled; other drawables are returned as they are.
				if (targetWidth < 0) targetWidth = Math.round((float) targetHeight * bitmap.getWidth() / bitmap.getHeight());
				if (targetHeight < 0) targetHeight = Math.round((float) targetWidth * bitmap.getHeight() / bitmap.getWidth());
				bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				// DENSITY_NONE stops the platform from rescaling the bitmap by screen density when
				// it is drawn, so it keeps the computed pixel size.
				bitmap.setDensity(Bitmap.DENSITY_NONE);
				image = new BitmapDrawable(null, bitmap);
			}
		}

		return image;
	}
	
	protected int getAvailableWidth() {
		int result = viewWidth;
		if (!useFixedWidth) {
			result = textComponent.getWidth();
		}
		return result;
	}
	
	/**
	 * Adds item to currentLine, opening further lines as needed, and returns the updated
	 * insertionIndex. When append is false, each new line goes in at insertionIndex. firstIndex
	 * and lastIndex move up by one if they are at or after that index, and insertionIndex advances
	 * so the next line lands after it. For example, with insertionIndex 1 and firstIndex 3, one
	 * insert leaves firstIndex 4 and insertionIndex 2.
	 */
	protected int addItemToLines(LayoutElement item, DisplayLineOptions options, boolean append, int currentLineNumber, int insertionIndex) {
		boolean added = currentLine.addItem(item);
		
		if (!added) {
			// Only a non-empty line is replaced. moveOverflow carries the old line's overflow into
			// the fresh line before the item is retried there.
			if (currentLine.getWidth() > 0) {
				LineBuilder oldLine = currentLine;
				currentLine = new LineBuilder(options, currentLineNumber, paint);
				LineBuilder.moveOverflow(oldLine, currentLine);
				
				added = currentLine.addItem(item);
			}
			
			// The item still did not fit. If it fits an empty line, the current line is stored and
			// the item starts another line. Otherwise, text is split into pieces that each fill a
			// line.
			if (!added) {
				// Check to see if we have room in a new line
				if (currentLine.fitsInLine(item)) {
					// we do have room so add the older line to the end
					if (append) lines.add(currentLine);
					else {
						lines.add(insertionIndex, currentLine);
						// shift the first index
						if (firstIndex >= insertionIndex) firstIndex++;
						// shift the last index
						if (lastIndex >= insertionIndex) lastIndex++;
						// shift the insertion index
						insertionIndex++;
					}
					currentLine = new LineBuilder(options, currentLineNumber, paint);
					currentLine.addItem(item);
				}
				else if (item instanceof TextElement) {
					// split the text across several lines
					TextElement[] pieces = currentLine.splitText((TextElement) item);
					
					// Every piece after the first, and the first piece too when the line already
					// has content, first stores the current line and opens a new one.
					for (int i=0; i<pieces.length; i++) {
						if ((i>0) || (currentLine.getWidth() > 0)) {
							if (append) lines.add(currentLine);
							else {
								lines.add(insertionIndex, currentLine);
								// shift the first index
								if (firstIndex >= insertionIndex) firstIndex++;
								// shift the last index
								if (lastIndex >= insertionIndex) lastIndex++;
								// shift the insertion index
								insertionIndex++;
							}
							currentLine = new LineBuilder(options, currentLineNumber, paint);
						}
						currentLine.addItem(pieces[i]);
					}
				}
			}
			
			// The line left current at the end is listed here. The caller's line was already
			// listed when it was created, so only lines opened in this method need inserting.
			if (append) lines.add(currentLine);
			else {
				lines.add(insertionIndex, currentLine);
				// shift the first index
				if (firstIndex >= insertionIndex) firstIndex++;
				// shift the last index
				if (lastIndex >= insertionIndex) lastIndex++;
				// shift the insertion index
				insertionIndex++;
			}
		}
		
		return insertionIndex;
	}
	
	/**
	 * Rebuilds the screen starting at bitIndex. The first layoutNextNode call truncates the head,
	 * so the screen starts at the cached line containing bitIndex. Later calls append lines after
	 * lastIndex. With fillScreen, the loop also stops once the read position reaches startLimit.
	 */
	public synchronized void moveTo(int bitIndex, boolean fillScreen, int startLimit) {
		
		// Before the component has a width there is nothing to measure lines against, so the call
		// does nothing, not even clearing.
		if (getAvailableWidth() <= 0) return;
		
		textComponent.getDisplayLines().clear();
		ImageCache.getInstance().clear();
		
		// A negative bitIndex only clears the display and the image cache; cached lines stay.
		if (bitIndex >= 0) {
			lines.clear();
			firstIndex = -1;
			lastIndex = -1;
			
			// reset the parse state of the resource area
			section.seekToBit(bitIndex);
			
			boolean first = true;
			boolean done = false;
			while (!done) {
				// Only the first node truncates the head, using bitIndex as the offset the screen must
				// start at.
				done = layoutNextNode(true, first, bitIndex, true);
				first = false;
				// The read position that getContentSize returns is compared with startLimit to cap
				// how far this call reads.
				if (!done && fillScreen && (section.getContentSize() >= startLimit)) done = true;
			}
		}
	}
	
	/**
	 * Lays out more lines after the cache without touching the display (createLines is false),
	 * stopping when the task is cancelled. It continues from the segment after the last cached
	 * line's first break.
	 */
	public synchronized void loadMoreLines(AsyncTask task) {
		// First seek to the next segment of the resource
		if (lines != null && lines.size() > 0 && section.seekNextSegment(lines.get(lines.size()-1).indexOfFirstBreak())) {
			// add more lines
			boolean done = false;
			int windowSize = 30;
			// The window is 30 lines, or the on-screen span if that is larger.
			if ((lastIndex >= 0) && (firstIndex >= 0) && ((lastIndex-firstIndex+1) > 30)) windowSize = lastIndex-firstIndex+1;
			// Runs until the cache holds at least windowSize lines from lastIndex on. For example,
			// with lastIndex 20 and a window of 30, it lays out elements until lines.size()
			// reaches 50, or until layoutNextNode reports done.
			while (!done && !task.isCancelled() && (lastIndex > (lines.size()-windowSize))) { // if we still need to add more and we haven't been asked to stop
				done = layoutNextNode(true, false, 0, false);
			}
		}
	}
	
	/**
	 * Restores the style state of the enclosing tags after an end tag.
	 * 
	 * @param element the end tag
	 * @return true when no tags remain open
	 */
	protected boolean handleEndTag(EndNode element) {
		// The style state is recomputed from the tags still on tagStack, so the values of the
		// closed element revert to those of its parent.
		if (!tagStack.isEmpty()) {
			properties = propertiesManager.getProperties(tagStack);
			attributes = attributesManager.getProperties(tagStack);
			
			searchable = "true".equals(attributesManager.findValue(tagStack, "searchable", attributes));
			
			fontStyle = fontFactory.getFontStyle(properties, textOptions);
			String verticalAlignValue = propertiesManager.findValue(tagStack, "vertical-align", properties);
			verticalAlign = 0;
			if ("super".equals(verticalAlignValue)) verticalAlign = 1;
			
			searchForm = attributesManager.findValue(tagStack, "searchForm", attributes);
			if ((searchForm != null) && searchForm.length() == 0) searchForm = null;
			
			// if this is an ending <a> tag
			if ("a".equals(element.getTagName())) {
				// if the current link is not an auxiliary data link
				if (currentLink != null 
					&& (!(currentLink.getStartLocation() instanceof BitsetIndexLocation)
						|| (currentLink.getStartLocation() instanceof BitsetIndexLocation 
							&& ((BitsetIndexLocation)currentLink.getStartLocation()).getType() != 2))) {
					// Only a non-auxiliary link ends with its a tag. An auxiliary link
					// (BitsetIndexLocation type 2) is cleared below, once no enclosing tag carries
					// attachedData auxiliary.
					currentLink = null;
				}
			}
			
			// an auxiliary data link ends with its tag; an enclosing auxiliary tag keeps it
			if (!"auxiliary".equals(attributesManager.findValue(tagStack, "attachedData", attributes))) {
				if (currentLink != null 
						&& currentLink.getStartLocation() instanceof BitsetIndexLocation
						&& ((BitsetIndexLocation)currentLink.getStartLocation()).getType() == 2) {
					currentLink = null;
				}
			}
			
			// unit type 17 is pixels, 23 is a percentage
			LexicalUnit minFinalHorizontalObj = attributesManager.findValueObject(attributes, "minFinalHoriz");
			if ((minFinalHorizontalObj != null) && (minFinalHorizontalObj.getLexicalUnitType() == LexicalUnit.SAC_PIXEL)) {
				// A pixel value is taken as density-independent pixels and converted for the
				// screen. For example, 10 on a display with density 2 gives 20.
				minFinalHorizontal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minFinalHorizontalObj.getFloatValue(), Resources.getSystem().getDisplayMetrics());
			}
			else if ((minFinalHorizontalObj != null) && (minFinalHorizontalObj.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE)) {
				// A percentage is taken of the current line's maximum width. For example, 25% of
				// 800 gives 200.
				minFinalHorizontal = (int)((minFinalHorizontalObj.getFloatValue()*currentLine.getOptions().getMaxWidth())/100.0);
			}
			else {
				minFinalHorizontal = 0;
			}
		}
		
		// The tag stack is empty, so this end tag closed the top-level element and the caller's
		// loop stops.
		if (tagStack.isEmpty()) {
			LexicalUnit bottomMarginObj = propertiesManager.findValueObject(properties, "margin-bottom");
			
			if (bottomMarginObj != null && bottomMarginObj.getLexicalUnitType() == LexicalUnit.SAC_PIXEL) {
				// The options are cloned because lines of the same element share one options
				// object. Setting the bottom margin on the shared object would change every one of
				// them. properties here still holds the last set resolved while a tag was open.
				DisplayLineOptions options = (DisplayLineOptions)currentLine.getOptions().clone();
				options.getMargins().setBottom((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMarginObj.getFloatValue(), Resources.getSystem().getDisplayMetrics()));
				currentLine.setOptions(options);
			}
			
			return true;
		}
		else return false;
	}
	
	/**
	 * Lays out one top-level element at the current read position into lines. When append is
	 * false, its lines go before the cache, starting at index 0. truncateHead picks the screen
	 * start at minTruncateOffset, and createLines then copies lines into the display. Returns true
	 * when the screen is full, when no element could start there, or when the end (append) or
	 * start (prepend) of the resource is reached.
	 */
	protected boolean layoutNextNode(boolean append, boolean truncateHead, int minTruncateOffset, boolean createLines) {
		// The read position is the element's offset and becomes the line number of every line it
		// produces. Seeking to the same position resets the section's parse state there.
		int currentLineNumber = section.getContentSize();
		section.seekToBit(section.getContentSize());
		
		boolean endNodesPending = true;
		
		// This flag is OR-ed into the result so that callers looping on layoutNextNode stop at the
		// resource's last segment going forward, or its first segment going backward.
		boolean endOfResourceReached = false;
		if (append) endOfResourceReached = section.isBeyondLastStart(section.getContentSize());
		else endOfResourceReached = section.isInFirstSegment(section.getContentSize());
		
		BookChapterVerse currentVerse = new BookChapterVerse();
		BookChapterVerse lastVerse = new BookChapterVerse();
		
		boolean verseFound = false;
		// Finds the verse at the element's start. The element's plain text is drawn bold and
		// shaded when that verse is annotated and the text is searchable.
		if (section instanceof ResourceBody) verseFound = ((ResourceBody)section).getStructure().locateVerseAt(currentLineNumber, currentVerse);
		AnnotationManager annotationManager = ResourceManager.getInstance().getAnnotations();
		boolean hasAnnotation = false;
		if (verseFound && (annotationManager != null)) hasAnnotation = annotationManager.isAnnotated(currentVerse);
		
		// Link, min-final-horizontal and search state never carries over from a previous element.
		currentLink = null;
		minFinalHorizontal = 0;
		searchForm = null;
		
		boolean pageBreakBefore = false;
		boolean pageBreakAfter = false;
		
		int insertionIndex = 0;
		
		boolean done = false;
		
		// A fresh tag stack means the first node read must be an opening tag. Anything else (text,
		// end tag or no node) makes this call report done without laying out.
		tagStack.clear();
		Node2 element = section.nextNode(attributesManager, tagStack);
		
		if (element instanceof StartTagNode && ((StartTagNode)element).isOpening()) {
			properties = propertiesManager.getProperties(tagStack);
			attributes = attributesManager.getProperties(tagStack);
			
			String pageBreakValue = propertiesManager.findValue(tagStack, "page-break-before", properties);
			if ("always".equals(pageBreakValue)) pageBreakBefore = true;
			
			pageBreakValue = propertiesManager.findValue(tagStack, "page-break-after", properties);
			if ("always".equals(pageBreakValue)) pageBreakAfter = true;
			
			searchForm = attributesManager.findValue(tagStack, "searchForm", attributes);
			if ((searchForm != null) && searchForm.length() == 0) searchForm = null;
			
			searchable = "true".equals(attributesManager.findValue(tagStack, "searchable", attributes));
			
			// The first line of the element uses the options from createIndented. Every line
			// opened later uses pointOptions from create.
			DisplayLineOptions options = DisplayLineOptions.createIndented(getAvailableWidth(), properties, textOptions, true, false);
			DisplayLineOptions pointOptions = DisplayLineOptions.create(getAvailableWidth(), properties, textOptions, true, false);
			fontStyle = fontFactory.getFontStyle(properties, textOptions);
			
			Typeface typeface = fontStyle.getTypeface();
			verticalAlign = 0;
			StartTagNode openingTag = (StartTagNode)element;
			
			// if this is an <a> tag
			if ("a".equals(openingTag.getTagName())) {
				String linkAddress = attributesManager.findValue(tagStack, "href", attributes);
				if (linkAddress != null && linkAddress.length() > 0) {
					linkAddress = linkAddress.trim();
					// Only in-document anchors ("#name") are resolved, through the body's anchor
					// map. An unknown anchor leaves no link.
					if (linkAddress.startsWith("#")) {
						linkAddress = linkAddress.substring(1).trim();
						
						if (section instanceof ResourceBody) {
							ResourceBody body = (ResourceBody)section;
							ResourceLocation link = body.getStructure().getLocationByAnchor(linkAddress);
							if (link != null) {
								currentLink = new ResourceRange(LinkType.REFERENCE, link, null);
							}
						}
					}
				}
				else {
					// get the class attribute
					String className = attributesManager.findValue(tagStack, "class", attributes);
					// The class-based Bible reference is tried only when href is missing or empty
					// here. Inside the element loop, it is also tried when an href did not
					// resolve.
					if (className != null && className.startsWith("BibleReference")) {
						String startBookValue = attributesManager.findValue(tagStack, "startBook", attributes);
						String startChapterValue = attributesManager.findValue(tagStack, "startChapter", attributes);
						String startVerseValue = attributesManager.findValue(tagStack, "startVerse", attributes);
						
						if ((startBookValue != null) && (startBookValue.length() > 0)) {
							try {
								int startBook = Integer.parseInt(startBookValue);
								
								// A book number of 0 or less gives no link. A missing chapter or
								// verse defaults to 0, and a non-numeric value is logged and
								// skipped.
								if (startBook > 0) {
									int startChapter = 0;
									int startVerse = 0;
									
									if ((startChapterValue != null) && (startChapterValue.length() > 0)) {
										startChapter = Integer.parseInt(startChapterValue);
									}
									
									if ((startVerseValue != null) && (startVerseValue.length() > 0)) {
										startVerse = Integer.parseInt(startVerseValue);
									}
									
									BookChapterVerse link = new BookChapterVerse(startBook, startChapter, startVerse);
									currentLink = new ResourceRange(LinkType.REFERENCE, link, null);
									
								}
							}
							catch (NumberFormatException nfe) {
								Logger.warn("Problem in attribute format where we're expecting an integer value");
							}
						}
					}
				}
			}
			else if ("auxiliary".equals(attributesManager.findValue(tagStack, "attachedData", attributes))) {
				// Byte attributes take precedence and are multiplied by 8. For example,
				// auxByteStart 12 and auxByteLength 5 give bits 96 to 136. When neither byte nor
				// bit attribute is present, parseInt throws NumberFormatException, which is logged
				// and leaves currentLink unchanged.
				try {
					int startBit = 0;
					
					// get the byte offset
					String byteValue = openingTag.getAttribute("auxByteStart");
					
					// if the byte offset is given
					if ((byteValue != null) && byteValue.length() > 0) {
						// convert to a bit offset, and set the value
						startBit = Integer.parseInt(byteValue) * 8;
					}
					else {
						// get the bit offset directly
						startBit = Integer.parseInt(openingTag.getAttribute("auxBitStart"));
					}
					
					int length = 0;
					// get the byte length
					byteValue = openingTag.getAttribute("auxByteLength");
					
					// if the byte length is given
					if ((byteValue != null) && byteValue.length() > 0) {
						// convert to a bit length
						length = Integer.parseInt(byteValue) * 8;
					}
					else {
						// get the bit length directly
						length = Integer.parseInt(openingTag.getAttribute("auxBitLength"));
					}
					
					// create the linked text
					currentLink = new ResourceRange(LinkType.REFERENCE, 
							new BitsetIndexLocation(startBit, 2), 
							new BitsetIndexLocation(length+startBit, 2));
					
				}
				catch (NumberFormatException nfe) {
					Logger.errorWithThrowable("Problem with auxililary attribute not being a number", nfe);
				}
			}
			
			currentLine = new LineBuilder(options, currentLineNumber, paint);
			// setFinished marks a page break before this line. The display loops below treat such
			// a line as one that cannot join a non-empty screen.
			if (pageBreakBefore) currentLine.setFinished(true);
			
			if (append) lines.add(currentLine);
			else {
				// When prepending, the element's first line goes to the head of the cache, and
				// later lines follow it from insertionIndex 1. Existing indices shift by one to
				// keep pointing at the same lines.
				lines.addFirst(currentLine);
				insertionIndex = 1;
				if (firstIndex >= 0) firstIndex++;
				if (lastIndex >= 0) lastIndex++;
			}
			
			// The leading spacer records the element's offset on its first line.
			Spacer startSpacer = new Spacer(currentLineNumber);
			currentLine.addItem(startSpacer);
			
			// Reads nodes until handleEndTag reports that the tag stack is empty.
			while (endNodesPending) {
				// Each node's offset is taken before nextNode advances, so items record where
				// their node starts.
				int nodeOffset = section.getContentSize();
				element = section.nextNode(attributesManager, tagStack);
				
				//check to see if we're starting a new verse
				if (annotationManager != null) {
					// Annotations are checked only when the verse at this node differs from the
					// verse at the previous node. A bookmark and a user note are then placed
					// inline before the node's own content.
					lastVerse.copyFrom(currentVerse);
					verseFound = false;
					if (section instanceof ResourceBody) verseFound = ((ResourceBody)section).getStructure().locateVerseAt(nodeOffset, currentVerse);
					if (verseFound && (currentVerse != null) && !currentVerse.equals(lastVerse)) {
						// a new verse has started, reconsider all annotations.
						boolean bookmarked = annotationManager.isBookmarked(currentVerse);
						hasAnnotation = annotationManager.isAnnotated(currentVerse);
						UserAnnotationNote userNote = annotationManager.getNote(currentVerse);
						
						// get bookmark status of verse line
						if (bookmarked) {
							// create the bookmark annotation item
							BookmarkItem bookmarkItem = new BookmarkItem(typeface, ((byte)fontStyle.getTextSize()), paint, annotationManager.getBookmark(currentVerse));
							
							// try to add the item to an existing line.
							boolean added = currentLine.addItem(bookmarkItem);
							
							// if the item was not added, create a new line and add it to the newline
							if (!added) {
								// Same overflow handling as addItemToLines, but limited to one new
								// line, since a bookmark or note marker is expected to fit an
								// empty line.
								LineBuilder oldLine = currentLine;
								currentLine = new LineBuilder(pointOptions, currentLineNumber, paint);
								LineBuilder.moveOverflow(oldLine, currentLine);
								
								currentLine.addItem(bookmarkItem);
								if (append) lines.add(currentLine);
								else {
									lines.add(insertionIndex, currentLine);
									// shift the first index
									if (firstIndex >= insertionIndex) firstIndex++;
									// shift the last index
									if (lastIndex >= insertionIndex) lastIndex++;
									// shift the insertion index
									insertionIndex++;
								}
							}
						}
						
						
						if (userNote != null) {
							// create the user note annotation item
							UserNoteElement userNoteItem = new UserNoteElement(typeface, ((byte)fontStyle.getTextSize()), paint, userNote);
							
							// try to add the item to an existing line.
							boolean added = currentLine.addItem(userNoteItem);
							
							// if the item was not added, create a new line and add it to the newline
							if (!added) {
								LineBuilder oldLine = currentLine;
								currentLine = new LineBuilder(pointOptions, currentLineNumber, paint);
								LineBuilder.moveOverflow(oldLine, currentLine);
								
								currentLine.addItem(userNoteItem);
								if (append) lines.add(currentLine);
								else {
									lines.add(insertionIndex, currentLine);
									// shift the first index
									if (firstIndex >= insertionIndex) firstIndex++;
									// shift the last index
									if (lastIndex >= insertionIndex) lastIndex++;
									// shift the insertion index
									insertionIndex++;
								}
							}
						}
						
					}
				}
				
				// if it's a new tag
				if (element instanceof StartTagNode) {
					// A start tag re-resolves the whole style state from the stack, so nested tags
					// inherit and override as the managers resolve them.
					StartTagNode startTag = (StartTagNode)element;
					properties = propertiesManager.getProperties(tagStack);
					attributes = attributesManager.getProperties(tagStack);
					
					searchable = "true".equals(attributesManager.findValue(tagStack, "searchable", attributes));
					
					fontStyle = fontFactory.getFontStyle(properties, textOptions);
					String verticalAlignValue = propertiesManager.findValue(tagStack, "vertical-align", properties);
					verticalAlign = 0;
					if ("super".equals(verticalAlignValue)) verticalAlign = 1;
					
					searchForm = attributesManager.findValue(tagStack, "searchForm", attributes);
					if ((searchForm != null) && searchForm.length() == 0) searchForm = null;
					
					if ("a".equals(startTag.getTagName())) {
						boolean hasLink = false;
						String linkAddress = attributesManager.findValue(tagStack, "href", attributes);
						if (linkAddress != null && linkAddress.length() > 0) {
							linkAddress = linkAddress.trim();
							if (linkAddress.startsWith("#")) {
								linkAddress = linkAddress.substring(1).trim();
								
								if (section instanceof ResourceBody) {
									ResourceBody body = (ResourceBody)section;
									ResourceLocation link = body.getStructure().getLocationByAnchor(linkAddress);
									if (link != null) {
										currentLink = new ResourceRange(LinkType.REFERENCE, link, null);
										hasLink = true;
									}
								}
							}
						}
						
						// When an href did not resolve to an anchor, the class-based Bible
						// reference is tried instead.
						if (!hasLink) {
							// get the class attribute
							String className = attributesManager.findValue(tagStack, "class", attributes);
							if (className != null && className.startsWith("BibleReference")) {
								String startBookValue = attributesManager.findValue(tagStack, "startBook", attributes);
								String startChapterValue = attributesManager.findValue(tagStack, "startChapter", attributes);
								String startVerseValue = attributesManager.findValue(tagStack, "startVerse", attributes);
								
								if ((startBookValue != null) && (startBookValue.length() > 0)) {
									try {
										int startBook = Integer.parseInt(startBookValue);
										
										if (startBook > 0) {
											int startChapter = 0;
											int startVerse = 0;
											
											if ((startChapterValue != null) && (startChapterValue.length() > 0)) {
												startChapter = Integer.parseInt(startChapterValue);
											}
											
											if ((startVerseValue != null) && (startVerseValue.length() > 0)) {
												startVerse = Integer.parseInt(startVerseValue);
											}
											
											BookChapterVerse link = new BookChapterVerse(startBook, startChapter, startVerse);
											currentLink = new ResourceRange(LinkType.REFERENCE, link, null);
											
										}
									}
									catch (NumberFormatException nfe) {
										Logger.warn("Problem in attribute format where we're expecting an integer value"); //$NON-NLS-1$
									}
								}
							}
						}
					}
					else if ("img".equals(startTag.getTagName())) {
						TagAndClass tagAndClass = startTag.getTagAndClass();
						String url = propertiesManager.findValue(tagAndClass, "src", properties);
						LexicalUnit height = propertiesManager.findValueObject(tagAndClass, "height");
						LexicalUnit width = propertiesManager.findValueObject(tagAndClass, "width");
						if (url != null && url.length() > 0) url = url.trim();
						// Tag name decides first, so an img tag never sets an auxiliary link even
						// when it has attachedData auxiliary.
						Drawable image = loadImage(url, height, width, fontStyle, paint);
						if (image != null) {
							paint.setTypeface(fontStyle.getTypeface());
							paint.setTextSize(fontStyle.getTextSize());
							// The image gets the current font's ascent so that it can be aligned
							// with surrounding text.
							float imageAscent = paint.getFontMetrics().ascent;
							
							ImageItem imageItem;
							if (currentLink == null) imageItem = new ImageItem(paint, image, imageAscent, nodeOffset);
							else imageItem = new ResourceImage(paint, image, imageAscent, nodeOffset, currentLink);
							
							// For an img that is not self-closing, the nearest preceding text or
							// image item on the line is disabled and its gap reset. This is the
							// same treatment a breakable text node gives its predecessor.
							if (!startTag.isSelfClosing()) {
								Vector previousItems = currentLine.getItems();
								int index = previousItems.size() - 1;
								boolean lastItemDisabled = false;
								TextElement lastText;
								
								while (!lastItemDisabled && (index >= 0)) {
									Object object = previousItems.get(index);
									if (object instanceof TextElement) {
										lastText = (TextElement)object;
										lastText.setEnabled(false);
										lastText.resetGap();
										lastItemDisabled = true;
									}
									else if (object instanceof ImageItem) {
										ImageItem lastImage = (ImageItem)object;
										lastImage.setEnabled(false);
										lastImage.resetGap();
										lastItemDisabled = true;
									}
									index--;
								}
							}
							// Image lines are opened with pointOptions like text lines.
							insertionIndex = addItemToLines(imageItem, pointOptions, append, currentLineNumber, insertionIndex);
						}
					}
					else if ("auxiliary".equals(attributesManager.findValue(tagStack, "attachedData", attributes))) {
						try {
							int startBit = 0;
							
							// get the byte offset
							String byteValue = startTag.getAttribute("auxByteStart");
							
							// if the byte offset is given
							if ((byteValue != null) && byteValue.length() > 0) {
								// convert to a bit offset, and set the value
								startBit = Integer.parseInt(byteValue) * 8;
							}
							else {
								// get the bit offset directly
								startBit = Integer.parseInt(startTag.getAttribute("auxBitStart"));
							}
							
							int length = 0;
							// get the byte length
							byteValue = startTag.getAttribute("auxByteLength");
							
							// if the byte length is given
							if ((byteValue != null) && byteValue.length() > 0) {
								// convert to a bit length
								length = Integer.parseInt(byteValue) * 8;
							}
							else {
								// get the bit length directly
								length = Integer.parseInt(startTag.getAttribute("auxBitLength"));
							}
							
							// create the linked text
							currentLink = new ResourceRange(LinkType.REFERENCE, 
									new BitsetIndexLocation(startBit, 2), 
									new BitsetIndexLocation(length+startBit, 2));
							
						}
						catch (NumberFormatException nfe) {
							Logger.errorWithThrowable("Problem with auxililary attribute not being a number", nfe);
						}
					}
					else if ("span".equals(startTag.getTagName()) && "verseMarker".equals(startTag.getAttribute("class"))) {
						// verse marker spans need no special handling here
					}
					
					// unit type 17 is pixels, 23 is a percentage
					LexicalUnit minFinalHorizontalObj = attributesManager.findValueObject(attributes, "minFinalHoriz");
					// Same pixel and percentage handling as in handleEndTag, applied to the tag
					// that was just opened.
					if ((minFinalHorizontalObj != null) && (minFinalHorizontalObj.getLexicalUnitType() == LexicalUnit.SAC_PIXEL)) {
						minFinalHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minFinalHorizontalObj.getFloatValue(), Resources.getSystem().getDisplayMetrics());
					}
					else if ((minFinalHorizontalObj != null) && (minFinalHorizontalObj.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE)) {
						minFinalHorizontal = (int)((minFinalHorizontalObj.getFloatValue()*currentLine.getOptions().getMaxWidth())/100.0);
					}
					else {
						minFinalHorizontal = 0;
					}
					
					// A spacer at the tag's offset is added to the current line even if it does
					// not fit.
					Spacer spacer = new Spacer(nodeOffset);
					currentLine.addItem(spacer);
				}
				else if (element instanceof EndNode) {
					int index;
					Vector items = currentLine.getItems();
					index = items.size()-1;
					if (index >= 0) {
						LayoutElement item = (LayoutElement)items.get(index);
						// The line's last item is taken off and re-added with the closing
						// element's min-final-horizontal width. This happens before handleEndTag
						// recomputes the value for the parent. A failed re-add is only logged.
						currentLine.removeRange(index, index);
						
						item.setMinWidth(minFinalHorizontal);
						
						if (!currentLine.addItem(item)) {
							Logger.warn("Didn't have room to add something back that was previously there.");
						}
					}
					
					// The loop stops when this end tag closed the top-level element.
					endNodesPending = !handleEndTag((EndNode)element);
				}
				else if (element instanceof TextNode) {
					String text = ((TextNode)element).getText();
					TextElement textItem;
					
					// get the class
					String className = propertiesManager.findValue(tagStack, "class", properties);
					
					// if the class text includes "versemarker" or "chaptermarker"
					if ((className != null) && (className.toLowerCase(Locale.US).indexOf("versemarker") >= 0 || className.toLowerCase(Locale.US).indexOf("chaptermarker") >= 0)) { //$NON-NLS-1$ //$NON-NLS-2$
						// create a verse element
						textItem = new VerseElement(text, ((byte)fontStyle.getTextSize()), nodeOffset, fontStyle.getTypeface(), paint, (BookChapterVerse)currentVerse.clone(), 0);
						// Verse and chapter markers get their own element holding a copy of the
						// current verse. They skip the link, search and annotation styling below.
						textItem.setColor(Color.BLACK);
					}
					else {
						// Linked text is shaded, except auxiliary-data links (type 2), which are
						// drawn dark gray instead.
						if (currentLink != null) {
							textItem = new ResourceText(text, ((byte)fontStyle.getTextSize()), nodeOffset, fontStyle.getTypeface(), paint, currentLink, 0);
							textItem.setColor(Color.BLACK);
							
							// if the current link is a bitset location
							if (currentLink.getStartLocation() instanceof BitsetIndexLocation) {
								// links other than auxiliary data are shaded, auxiliary data is drawn dark gray
								if (((BitsetIndexLocation)currentLink.getStartLocation()).getType() != 2) 
									textItem.setShaded(true);
								else textItem.setColor(Color.DKGRAY);
							}
							else textItem.setShaded(true);
						}
						else {
							textItem = new TextElement(text, ((byte)fontStyle.getTextSize()), nodeOffset, fontStyle.getTypeface(), paint, 0);
							textItem.setColor(Color.BLACK);
							
							// handle searchForms
							if (searchForm != null) {
								textItem.setLabel(searchForm);
							}
							
							// handle lexeme addresses
							String lexemeAddress = attributesManager.findValue(tagStack, "lexeme", attributes);
							// The lexeme attribute is attached as a single "lexeme" translation
							// pair.
							if (lexemeAddress != null && lexemeAddress.length() > 0) textItem.setTranslations(new String[][] {{"lexeme", lexemeAddress}});
						}
						
						textItem.setWrapped(searchable);
						// Searchable text in an annotated verse is made bold and shaded.
						if (searchable && hasAnnotation) {
							textItem.setBold(true);
							textItem.setShaded(true);
						}
					}
					
					textItem.setAlignment(verticalAlign);
					// Breakable text disables the nearest preceding text or image item and resets
					// its gap. Non-breaking text leaves that item alone.
					if (!((TextNode)element).isNonBreaking()) {
						int index;
						Vector items = currentLine.getItems();
						index = items.size()-1;
						
						boolean lastItemDisabled = false;
						TextElement lastText;
						
						while (!lastItemDisabled && (index >= 0)) {
							Object object = items.get(index);
							if (object instanceof TextElement) {
								lastText = (TextElement)object;
								lastText.setEnabled(false);
								lastText.resetGap();
								lastItemDisabled = true;
							}
							else if (object instanceof ImageItem) {
								ImageItem lastImage = (ImageItem)object;
								lastImage.setEnabled(false);
								lastImage.resetGap();
								lastItemDisabled = true;
							}
							index--;
						}
						
						items.lastElement();
					}
					
					// Text goes through addItemToLines, which may split it over several
					// pointOptions lines and shift the indices when prepending.
					insertionIndex = addItemToLines(textItem, pointOptions, append, currentLineNumber, insertionIndex);
				}
			}
			
			// mark the last line so that a page break follows it
			if (pageBreakAfter && currentLine != null) currentLine.setLastLine(true);
			
			// look for the current segment in the line breaks that we created from
			// the current offset
			int screenStartIndex = -1;
			// Searches backward from the end of this element's lines for the line that begins the
			// screen at minTruncateOffset. The earliest line whose first break equals the offset
			// wins. If none matches, the line starting before the offset wins. For first breaks
			// 100, 140 and 180 with offset 160, the line at 140 is chosen. With offset 140, the
			// line at 100 is chosen only if its last break is 140.
			if (truncateHead) {
				// When prepending, this element's lines end just before insertionIndex. When
				// appending, they end at the end of the cache.
				int startIndex = insertionIndex;
				if (append) startIndex = lines.size();
				ListIterator<LineBuilder> iterator = lines.listIterator(startIndex);
				boolean searchDone = false;
				boolean found = false;
				// After previous(), nextIndex() is the index of the line just returned.
				while (!searchDone && iterator.hasPrevious()) {
					LineBuilder previousLine = iterator.previous();
					if (previousLine.indexOfFirstBreak() < minTruncateOffset) {
						if (!found) screenStartIndex = iterator.nextIndex();
						else if (previousLine.indexOfLastBreak() == minTruncateOffset) screenStartIndex = iterator.nextIndex();
						searchDone = true;
					}
					else if (previousLine.indexOfFirstBreak() == minTruncateOffset) {
						found = true;
						screenStartIndex = iterator.nextIndex();
					}
				}
			}
			
			// Only one of the three fill modes runs: head-truncated start, append after lastIndex,
			// or prepend before firstIndex. A truncating call that found no start line reports
			// done.
			if (createLines) {
				Vector displayLines = textComponent.getDisplayLines().getRows();
				
				// if this is the first segment, we're truncating at the head, and a line to start the screen was found
				if (truncateHead && (screenStartIndex >= 0)) {
					// Lines are added from the chosen start until the display refuses one, a page
					// boundary is met, or the cache runs out.
					firstIndex = screenStartIndex;
					
					// cycle through the lines till we run out of room
					int i=firstIndex;
					boolean continueAdding = true;
					while (continueAdding && (i<lines.size())) {
						// stop once the last displayed line ends a page
						if ((displayLines.size() > 0) && ((LineBuilder)displayLines.get(displayLines.size()-1)).isLastLine()) continueAdding = false;
						
						if (continueAdding) {
							LineBuilder lineToAdd = lines.get(i);
							
							// a line that starts a new page ends the screen
							if ((displayLines.size() > 0) && lineToAdd.isFinished()) continueAdding = false;
							else if (!textComponent.getDisplayLines().addLine(lineToAdd)) continueAdding = false;
						}
						
						i++;
					}
					
					if (continueAdding) {
						lastIndex = i-1;
						done = false;
					}
					else {
						// i is one past the line that stopped the fill, so i-2 is the last line
						// actually shown.
						lastIndex = i-2;
						done = true;
					}
				}
				else if (!truncateHead && append) {
					// Continues the screen from the line after the last one shown, with the same
					// stop rules as above.
					int i=lastIndex+1;
					boolean continueAdding = true;
					while (continueAdding && (i<lines.size())) {
						// stop once the last displayed line ends a page
						if ((displayLines.size() > 0) && ((LineBuilder)displayLines.get(displayLines.size()-1)).isLastLine()) {
							continueAdding = false;
						}
						
						if (continueAdding) {
							LineBuilder lineToAdd = lines.get(i);
							
							// a line that starts a new page ends the screen
							if ((displayLines.size() > 0) && lineToAdd.isFinished()) continueAdding = false;
							else if (!textComponent.getDisplayLines().addLine(lineToAdd)) continueAdding = false;
						}
						
						i++;
					}
					
					if (continueAdding) {
						lastIndex = i-1;
						done = false;
					}
					else {
						lastIndex = i-2;
						done = true;
					}
				}
				else if (!truncateHead && !append) {
					// Prepending fills the display upward from the line before firstIndex.
					// firstIndex already counts the lines just inserted, so firstIndex-1 is the
					// last of them.
					boolean clearedScreen = false;
					int i=firstIndex-1;
					boolean continueAdding = true;
					// Lines are added at the top until the display is full, a page boundary is
					// met, or the head of the cache is reached.
					while (continueAdding && (i>=0)) {
						// stop once the first displayed line starts a page
						if ((displayLines.size() > 0) && ((LineBuilder)displayLines.get(0)).isFinished()) {
							clearedScreen = true;
							continueAdding = false;
						} 
						
						if (continueAdding) {
							LineBuilder lineToAdd = lines.get(i);
							
							// a line that ends a page ends the screen
							if ((displayLines.size() > 0) && lineToAdd.isLastLine()) {
								clearedScreen = true;
								continueAdding = false;
							}
							else {
								// When the display started empty, the first line accepted becomes
								// lastIndex.
								continueAdding = textComponent.getDisplayLines().addLineAtTop(lines.get(i));
								if (continueAdding && (lastIndex < 0)) lastIndex = i;
							}
						}
						
						i--;
					}
					
					if (continueAdding) {
						done = false;
						firstIndex = i+1;
					}
					else {
						// i has moved one below the line that stopped the fill, so i+2 is the top
						// line shown.
						firstIndex = i+2;
						done = true;
					}
					
					// fill the rest of the screen after the current lines
					if (clearedScreen) {
						// When a page boundary stopped the upward fill, the screen may still have
						// room below, so lines after lastIndex are added with the forward rules.
						i=lastIndex+1;
						continueAdding = true;
						while (continueAdding && (i<lines.size())) {
							// stop once the last displayed line ends a page
							if ((displayLines.size() > 0) && ((LineBuilder)displayLines.get(displayLines.size()-1)).isLastLine()) {
								continueAdding = false;
							}
							
							if (continueAdding) {
								LineBuilder lineToAdd = lines.get(i);
								
								// a line that starts a new page ends the screen
								if ((displayLines.size() > 0) && lineToAdd.isFinished()) continueAdding = false;
								else if (!textComponent.getDisplayLines().addLine(lineToAdd)) continueAdding = false;
							}
							
							i++;
						}
						
						if (continueAdding) {
							lastIndex = i-1;
						}
						else {
							lastIndex = i-2;
							done = true;
						}
					}
				}
				else done = true;
			}
		}
		else done = true;
		
		// The cache is trimmed after every element so that it stays near the on-screen span.
		trimLines();
		
		return (done || endOfResourceReached);
	}
	
	/**
	 * Shows the screen after the current one. Cached lines after lastIndex are used first. New
	 * elements are laid out only when the cache runs out before the screen is full.
	 */
	public synchronized void scrollForward() {
		if (lastIndex >= 0) {
			boolean done = false;
			boolean displayCleared = true;
			boolean skipSegmentSeek = false;
			boolean continueAdding = true;
			
			// With no cached lines beyond lastIndex, the display is kept until a next segment is
			// known to exist, so the last screen stays visible at the end of the resource.
			if (lines.size() > (lastIndex+1)) {
				textComponent.getDisplayLines().clear();
				firstIndex = lastIndex+1;
				
				Vector displayLines = textComponent.getDisplayLines().getRows();
				
				int i=firstIndex;
				continueAdding = true;
				while (continueAdding && (i<lines.size())) {
					// stop once the last displayed line ends a page
					if ((displayLines.size() > 0) && ((LineBuilder)displayLines.get(displayLines.size()-1)).isLastLine()) {
						continueAdding = false;
					}
					
					if (continueAdding) {
						LineBuilder lineToAdd = lines.get(i);
						
						// a line that starts a new page ends the screen
						if ((textComponent.getDisplayLines().getRows().size() > 0) && lineToAdd.isFinished()) continueAdding = false;
						else continueAdding = textComponent.getDisplayLines().addLine(lineToAdd);
					}
					
					i++;
				}
				
				// A stopped fill means the screen is full, so no more layout is needed. lastIndex
				// is i-2 for the same reason as in layoutNextNode.
				if (!continueAdding) {
					lastIndex = i-2;
					skipSegmentSeek = true;
				}
				else lastIndex = i-1;
			}
			else displayCleared = false;
			
			if (!skipSegmentSeek) {
				if (section.seekNextSegment(lines.get(lines.size()-1).indexOfFirstBreak())) {
					// The display is cleared here only if it was not cleared above. Each appended
					// element continues filling from lastIndex+1.
					if (!displayCleared) textComponent.getDisplayLines().clear();
					
					while (!done) done = layoutNextNode(true, false, 0, true);
				}
			}
		}
	}
	
	/**
	 * Shows the screen before the current one. It fills upward from cached lines first, then lays
	 * out earlier elements one at a time by seeking to the bit just before the first cached line.
	 */
	public synchronized void scrollBackward() {
		if (firstIndex >= 0) {
			boolean done = false;
			textComponent.getDisplayLines().clear();
			boolean skipSegmentSeek = false;
			boolean continueAdding = true;
			
			// if there are lines before this one, use them
			if (firstIndex > 0) {
				// load the previous lines
				int i=firstIndex-1;
				// The line just above the old screen becomes the bottom of the new one.
				lastIndex = i;
				
				Vector displayLines = textComponent.getDisplayLines().getRows();
				
				continueAdding = true;
				while (continueAdding && (i>=0)) {
					// stop once the first displayed line starts a page
					if ((displayLines.size() > 0) && ((LineBuilder)displayLines.get(0)).isFinished()) {
						continueAdding = false;
					} 
					
					if (continueAdding) {
						LineBuilder lineToAdd = lines.get(i);
						
						// a line that ends a page ends the screen
						if ((displayLines.size() > 0) && lineToAdd.isLastLine()) {
							continueAdding = false;
						}
						else continueAdding = textComponent.getDisplayLines().addLineAtTop(lines.get(i));
					}
					
					i--;
				}
				
				// The fill stopped with a full screen, so the head of the cache was not needed and
				// no earlier layout happens.
				if (!continueAdding) {
					firstIndex = i+2;
					skipSegmentSeek = true;
				}
				else firstIndex = i+1;
			}
			else {
				// With no cached lines above the screen, lastIndex is reset. The prepend fill in
				// layoutNextNode then sets it to the first line it shows.
				lastIndex = -1;
			}
			
			if (!skipSegmentSeek) {
				done = false;
				boolean reachedBeginning = false;
				
				continueAdding = true;
				while (continueAdding && !done && !reachedBeginning) {
					if (!section.isInFirstSegment(lines.get(0).getLineNumber())) {
						// Seeking to one bit before the first cached line's offset positions the
						// section on the preceding element. A failed seek ends the loop.
						continueAdding = section.seekToBit(lines.get(0).getLineNumber()-1);
						if(continueAdding) {
							done = layoutNextNode(false, false, 0, true);
						}
					}
					else reachedBeginning = true;
				}
				
				// Reaching the first segment rebuilds the screen from the very start of the
				// section through moveTo. moveTo is synchronized on the same object, and Java
				// monitors are reentrant, so calling it here is allowed.
				if (reachedBeginning) {
					//start from beginning
					section.rewindToStart();
					moveTo(section.getContentSize(), false, 0);
				}
				else if (lines.get(firstIndex).isFinished()){
					// When the top line shown starts a page, the screen is rebuilt forward from
					// that line's first break, so it begins at the page start.
					moveTo(lines.get(firstIndex).indexOfFirstBreak(), false, 0);
				}
			}
		}
	}
	
	/**
	 * Keeps at most windowSize cached lines past lastIndex and before firstIndex. Trimming stops
	 * at the boundary between elements, since lines of one element share a line number.
	 */
	protected void trimLines() {
		int windowSize = defaultWindowSize;
		if ((lastIndex >= 0) && (firstIndex >= 0) && ((lastIndex - firstIndex + 1) > windowSize)) {
			windowSize = lastIndex - firstIndex + 1;
		}
		
		if (lines.size() > (lastIndex+windowSize)) {
			int targetLine = (lines.get(lastIndex+windowSize)).getLineNumber();
			// The loop removes trailing lines until the last line belongs to that element, so the
			// element's own lines remain.
			while (lines.getLast().getLineNumber() != targetLine) {
				lines.removeLast();
			}
		}
		
		// The front is trimmed only when more than windowSize lines precede firstIndex.
		if (firstIndex > windowSize) {
			int targetLine = (lines.get(firstIndex-windowSize)).getLineNumber();
			// Each removal at the head moves both indices down by one so that they keep pointing
			// at the same lines.
			while (lines.getFirst().getLineNumber() != targetLine) {
				lines.removeFirst();
				firstIndex--;
				lastIndex--;
			}
		}
	}
}
