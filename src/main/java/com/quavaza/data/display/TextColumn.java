package com.quavaza.data.display;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * A generic text column that holds text rows of many different heights.
 *
 */
public class TextColumn  {
	
	/**
	 * Rows are LineBuilder instances in top-to-bottom order; hitTest and draw cast every element
	 * to LineBuilder.
	 */
	protected Vector rows = new Vector(15);
	
	/**
	 * Sum of the measureInsertion results for each accepted row. Only insertLine adds to it and
	 * only clear resets it.
	 */
	protected int totalHeight = 0;
	
	/**
	 * Upper bound for totalHeight. It is zero until set, so fits accepts only rows whose increment
	 * is zero or less.
	 */
	protected int maxHeight = 0;
	
	/**
	 * Set by invalidateLayout; this class never reads it.
	 */
	protected boolean needsLayout = true;
		
		
	
	/**
	 * Returns the element under p with its bounds, or null when p is above the rows, below the
	 * last row, left of the row start or past every item. A point in the gap after an element is a
	 * hit unless a VerseElement or ResourceHolder follows, skipping Spacers.
	 */
	public ElementHit hitTest(Point p) {
		
		if (rows != null && rows.size() > 0) {
			// Starting at -1 lets a point at y 0 still enter the loop and select the first row.
			int y = -1;
			LineBuilder previousLine = null;
			LineBuilder lineAbove = null;
			LineBuilder nextLine = null;
			LineBuilder currentLine = null;
			int spacing;
			int i = -1;
			
			Enumeration enumeration = rows.elements();
				
			// Stops at the first row whose accumulated bottom reaches p.y, leaving i at that row's
			// index.
			while (enumeration.hasMoreElements() && y < p.y) {
				currentLine = (LineBuilder)enumeration.nextElement();
				i++;
				if (i + 1 < rows.size())
					nextLine = (LineBuilder)rows.get(i + 1);
				else
					nextLine = null;
				
				spacing = currentLine.computeSpacing(previousLine, nextLine);
				y += spacing;
				// lineAbove keeps the row before the hit row, since previousLine becomes the hit
				// row itself.
				lineAbove = previousLine;
				previousLine = currentLine;
			}
			LineBuilder row;
			
			if (y >= p.y && i >= 0 && i < rows.size()) {
				row = (LineBuilder)rows.get(i);
				// hit one of these items!
				float x;
				double gap = 0;
				boolean spread = false;
				
				// Must match the justification switch in draw, or hits drift away from what is
				// drawn. Case 3 spreads the row's slack as gaps between items.
				switch (row.getOptions().getJustification()) {
					case 0:
						x = row.getOptions().getMargins().getLeft();
						break;
							
					case 1:
						x = row.getOptions().getMaxWidth() - row.getWidth() -
							row.getOptions().getMargins().getRight();
						break;
								
					case 2:
						// center the line
						x = (row.getOptions().getMaxWidth() - row.getWidth()) / 2;
						break;
								
					case 3:
						x = row.getOptions().getMargins().getLeft();
						if (rows.size() > 1) {
							// The slack is divided by the row count less one, as in draw. For
							// example, column 300, row width 200 and margins of 10 and 10 leave
							// 80; five rows give a gap of 20.
							gap = (row.getOptions().getMaxWidth() - row.getWidth() - 
									row.getOptions().getMargins().getLeft() - row.getOptions().getMargins().getRight()) / 
									(rows.size() - 1);
							spread = true;
						}
						break;
								
					default:
						x = row.getOptions().getMargins().getLeft();
						break;
				}
				
				Vector items = row.getItems();
				
				if (items != null && x <= p.x) {	
					// i is reused. It counts items from 1 for the spread gap and also indexes the
					// item after the current one for the look-ahead.
					i = 1;
					float actualGap = 0;
					float xNew;
					int allocatedGap = 0;
					
					enumeration = items.elements();
					LayoutElement element;
					
					Rect rectangle;
					boolean lookAhead;
				
					// measure out items until one is hit
					while (enumeration.hasMoreElements()) {
						element = (LayoutElement)enumeration.nextElement();
						
						// Zero-width items take no space, add no gap and cannot be hit.
						if (element.getWidth() > 0)  {
							
							xNew = element.getWidth() + x;
						
							if (spread) {
								// Rounds so the total after n items is (int)(n * gap). With gap
								// 2.5 the gaps are 2, 3, 2, 3.
								actualGap = (int)(i * gap - allocatedGap);
								allocatedGap += actualGap;
							} else {
								actualGap = element.getGap();
							}
							
							x = xNew + actualGap;
							if (x >= p.x) {
								// hit!
								if (x - actualGap < p.x) {
									// the point lies in the gap after the element; it is no hit
									// when a verse or resource element follows past any spacers
									lookAhead = false;
									if (!(element instanceof VerseElement) &&
										!(element instanceof ResourceHolder)) {
										boolean lookAheadDone = false;
										// Because i counts from 1, j starts at the item following
										// element.
										int j = i;
										
										// Spacers are passed over. Any other element, or the end
										// of the row, ends the search with no match.
										while (lookAhead == false && lookAheadDone == false) {
											if (items.size() > j) {
												LayoutElement successor = (LayoutElement)items.get(j);
												
												if ((successor instanceof VerseElement) ||
													(successor instanceof ResourceHolder))
													lookAhead = true;
												else if (!(successor instanceof Spacer))
													lookAheadDone = true;
											} else {
												lookAheadDone = true;
											}
											
											j++;
										}
									}
									
									if (lookAhead == false) {
										// compute the spacing above and below
										spacing = row.computeSpacing(lineAbove, nextLine);
										
										// left edge of the element
										float elementX = (float)Math.floor(x - actualGap - element.getWidth());
										
										// Spans from the row's top (y less its spacing) down to y,
										// widened outward to whole pixels.
										rectangle = new Rect((int)(elementX), 
												y - spacing, 
												(int)Math.ceil(elementX + element.getWidth()),
												y);
														
										return new ElementHit(this, element, rectangle);
									}
								} else {
									// compute the spacing above and below
									spacing = row.computeSpacing(lineAbove, nextLine);
									
									// left edge of the element
									float elementX = (float)Math.floor(x - actualGap - element.getWidth());
									
									rectangle = new Rect((int)(elementX), 
											y - spacing, 
											(int)Math.ceil(elementX + element.getWidth()),
											y);
													
									return new ElementHit(this, element, rectangle);
								}
							}
						}
						
						i++;
					}
				}
			}
		}
		
		return null;
	}



	/**
	 * maxHeight and needsLayout are left unchanged.
	 */
	public void clear() {
		rows.clear();
		totalHeight = 0;
	}



	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}



	/**
	 * Render the text column with a brush
	 * 
	 * @param canvas
	 * @param paint
	 */
	public void draw(Canvas canvas, Paint paint) {
		if (rows != null && rows.size() > 0) {
			Enumeration enumeration;
			Enumeration itemEnumeration;
			TextElement element;

			int currentHeight = 0;
			int y;
			LineBuilder currentRow;
			LineBuilder previousRow = null;
			LineBuilder nextRow = null;
			int rowIndex = -1;
			Vector items;
			float elementEnd;
			int color;
			int itemNumber;
			float x;
			boolean allocateGap = false;
			double gap = 0;
			
			enumeration = rows.elements();
			while (enumeration.hasMoreElements()) {
				// advance the y value
				y = currentHeight;
				currentRow = (LineBuilder)enumeration.nextElement();
				rowIndex++;
				boolean isTop = false;
				boolean isBottom = false;
				
				if (rowIndex + 1 < rows.size())
					nextRow = (LineBuilder)rows.get(rowIndex + 1);
				else {
					nextRow = null;
					isBottom = true;
				}
				if (rowIndex == 0)
					isTop = true;

				// y becomes the row's baseline: its top edge plus the top space it needs below
				// previousRow.
				y += currentRow.getTop(previousRow);
				// only a justified row spreads its items, as in hitTest
				allocateGap = false;
				
				switch (currentRow.getOptions().getJustification()) {
					case 0:
						// just use the left margin
						x = currentRow.getOptions().getMargins().getLeft();
						break;
							
					case 1:
						x = currentRow.getOptions().getMaxWidth() - currentRow.getWidth() -
							currentRow.getOptions().getMargins().getRight();
						break;
								
					case 2:
						// center the line
						x = (currentRow.getOptions().getMaxWidth() - currentRow.getWidth()) / 2;
						break;
								
					case 3:
						x = currentRow.getOptions().getMargins().getLeft();
						if (rows.size() > 1) {
							gap = (currentRow.getOptions().getMaxWidth() - currentRow.getWidth() - 
									currentRow.getOptions().getMargins().getLeft() - currentRow.getOptions().getMargins().getRight()) / 
									(rows.size() - 1);
							allocateGap = true;
						}
						break;
								
					default:
						x = currentRow.getOptions().getMargins().getLeft();
						break;
				}
				
				// draw all the items in this row relative to x and y
				
				items = currentRow.getItems();
				
				if (items != null) {
					// handle drawing the elements
					itemEnumeration = items.elements();
					
					// itemNumber counts items from 1 for the spread gap; allocatedGap holds the
					// pixels already allocated, as in hitTest.
					itemNumber = 1;
					float itemGap = 0;
					int allocatedGap = 0;
					boolean lastShaded = false;		
					int drawY;
					int padding;
					ShapeDrawable shape;
					
					while (itemEnumeration.hasMoreElements()) {
						LayoutElement item = (LayoutElement)itemEnumeration.nextElement();
						
						// black
						paint.setColor(0xFF000000);
					
						if (item instanceof TextElement) {
							element = (TextElement)item;
		
							// set the text color
							color = element.getColor();
							paint.setColor(color);
							
							if (element.isBoxed()) {
								drawY = currentRow.getTop(previousRow);

								shape = new ShapeDrawable(new RectShape());
								shape.getPaint().setColor(color);
								int boxBottom = currentRow.computeHeight(isTop, isBottom) 
										- currentRow.getTop(previousRow);
								shape.setBounds((int)Math.floor(x), 
										y - drawY, 
										(int)Math.ceil(x + element.getWidth()),
										y + boxBottom);
								shape.draw(canvas);
								lastShaded = false;
							} else if (element.isShaded()) {
								// The shade bar sits SHADE_HEIGHT + 1 pixels above the row bottom,
								// which is computed as if the row were last.
								drawY = currentRow.computeHeight(isTop, true) 
										- currentRow.getTop(previousRow) + y 
										- (LineBuilder.SHADE_HEIGHT + 1);

								float elementWidth = element.getWidth(); 
								float shadeX = x;
								
								// A shaded element that follows another one extends back over the
								// gap so the two bars join.
								if (lastShaded) {
									shadeX -= itemGap;
									elementWidth += itemGap;
								}
								
								paint.setStyle(Paint.Style.FILL);
								paint.setColor(0xFF000000);
								
								canvas.drawRect(shadeX, 
										drawY, 
										shadeX + elementWidth,
										drawY + LineBuilder.SHADE_HEIGHT,
										paint);
								paint.setColor(color);
								
								// Any visible item that is not shaded clears lastShaded; Spacers leave
								// it as it is.
								lastShaded = true;
							} else {
								lastShaded = false;
							}

							paint.setTypeface(element.getTypeface());
							paint.setTextSize(element.getTextSize());
							
							drawY = y;

							// Alignment 1 moves the baseline so the font's top meets the row's top
							// edge (y less getTop). Every row but the first also adds the top
							// margin.
							if (element.getAlignment() == 1) {
								Paint.FontMetrics metrics = paint.getFontMetrics();
								drawY = (int)(y - (currentRow.getTop(previousRow) - 
										Math.abs(metrics.top)));
								if (!isTop) {
									drawY += currentRow.getTopMargin();
								}
							}
							
							if (element.isBoxed()) {
								// invert the color
								color = 0xFFFFFF ^ color;
								paint.setColor(color | 0xFF000000);
							}
							
							canvas.drawText(element.getText(), x, drawY, paint);		
						} else if (item instanceof ImageItem) {
							ImageItem imageItem = (ImageItem)item;

							Drawable drawable = imageItem.getDrawable();
							// getAscent is used as a vertical offset above y.
							drawY = (int)(y - imageItem.getAscent());

							drawable.setBounds((int)Math.floor(x), 
									drawY,
									(int)Math.floor(x) + drawable.getIntrinsicWidth(),
									drawY + drawable.getIntrinsicHeight());
							drawable.draw(canvas);

						} else if (item instanceof UserNoteElement) {
							// render a generic note icon
							UserNoteElement userNote = (UserNoteElement)item;
							
							// The typeface changes only when it differs and stays on the paint
							// afterwards.
							if (!paint.getTypeface().equals(userNote.getTypeface()))
								paint.setTypeface(userNote.getTypeface());
							
							float noteWidth = userNote.getWidth();
							// The icon height is the font ascent less 2 pixels.
							float noteHeight = Math.abs(paint.getFontMetrics().ascent) - 2;
							padding = (int)(noteWidth / 5);
							
							// draw the rounded rect, outlined so the lines show
							Paint lines = new Paint();
							lines.setStrokeWidth(1);
							lines.setStyle(Paint.Style.STROKE);
							lines.setColor(0xFF000000);
							
							RectF dim = new RectF(x, y - noteHeight, (int)(x + noteWidth), y);
							canvas.drawRoundRect(dim, 5, 5, lines);
							
							// draw a few lines
							canvas.drawLine(x + padding, y - noteHeight * 3 / 4, x + noteWidth - padding, y - noteHeight * 3 / 4, lines);
							canvas.drawLine(x + padding, y - noteHeight / 2, x + noteWidth - padding, y - noteHeight / 2, lines);
							canvas.drawLine(x + padding, y - noteHeight * 1 / 4, x + noteWidth - padding, y - noteHeight * 1 / 4, lines);
								
							lastShaded = false;
						} else if (item instanceof BookmarkItem) {
							BookmarkItem bookmark = (BookmarkItem)item;
							
							if (!paint.getTypeface().equals(bookmark.getTypeface()))
								paint.setTypeface(bookmark.getTypeface());
							
							float bookmarkWidth = bookmark.getWidth();
							float bookmarkHeight = Math.abs(paint.getFontMetrics().ascent) - 2;
							padding = (int)(bookmarkHeight / 4);
							
							// draw a basic book
							Paint lines = new Paint();
							lines.setStrokeWidth(1);
							lines.setColor(0xFF000000);
							
							// left side
							canvas.drawLine(x, y - bookmarkHeight, x, y, lines);
							
							// right side
							canvas.drawLine(x + bookmarkWidth, y - bookmarkHeight, x + bookmarkWidth, y, lines);
							
							// top side
							canvas.drawLine(x, y - bookmarkHeight, x + bookmarkWidth, y - bookmarkHeight, lines);
							
							// left diagonal
							canvas.drawLine(x, y, 
									x + bookmarkWidth/2, 
									y - padding, 
									lines);
							
							// right diagonal
							canvas.drawLine(x + bookmarkWidth/2, 
									y - padding,
									x + bookmarkWidth, 
									y,
									lines);
							lastShaded = false;
						} else if (!(item instanceof Spacer)) {
							lastShaded = false;
						}
					
						// Spacers never move x or use a gap, but they still advance itemNumber.
						if (!(item instanceof Spacer)) {
							elementEnd = x + item.getWidth();
							
							if (allocateGap) {
								itemGap = (int)(itemNumber * gap - allocatedGap);
								allocatedGap += itemGap;
							} else {
								itemGap = item.getGap();
							}
							x = elementEnd + itemGap;
						}
						
						itemNumber++;
					}
				}	
			
				// Adds the full row spacing to the row's top; getTop is subtracted because y
				// already includes it.
				currentHeight = y + currentRow.computeSpacing(previousRow, nextRow) - 
						currentRow.getTop(previousRow);
				previousRow = currentRow;
			}
		}
	}



	/**
	 * The force flag has no effect here.
	 */
	public void invalidateLayout(boolean force) {
		needsLayout = true;
	}



	public boolean addLine(LineBuilder row) {
		return insertLine(row, rows.size());
	}



	/**
	 * True when the row's measured increment keeps totalHeight within maxHeight.
	 */
	protected boolean fits(LineBuilder row, int index) {
		int increment = measureInsertion(row, index);
		return (totalHeight + increment <= maxHeight);
	}



	/**
	 * Returns -1 for an empty column.
	 */
	public int getFirstLineStart() {
		if (rows != null && rows.size() > 0) {
			LineBuilder first = (LineBuilder)rows.get(0);
			return first.indexOfFirstBreak();
		}
		
		return -1;
	}
	
	
	
	/**
	 * Height added by inserting row at index. Each new boundary takes the larger of its two facing
	 * spacings, less the spacing the insertion replaces, plus the row's own computeSpacing(null,
	 * null). Top spacings are read from getMargins().getTop(). Example: previous bottom 4, next
	 * top 6, new top 3, new bottom 5 give 4 + 6 - 6 = 4, plus the standard spacing.
	 */
	protected int measureInsertion(LineBuilder row, int index) {
		int currentSpacing;
		int new_top;
		int new_bottom;
		int previous_bottom;
		int next_top;
		int replaced = 0;
		
		LineBuilder previous;
		LineBuilder next;
		
		new_top = row.getOptions().getMargins().getTop();
		
		if (rows.size() != 0) {
			if (index == rows.size()) {
				previous = (LineBuilder)rows.get(rows.size() - 1);
				
				previous_bottom = previous.getBottomSpacing();
				
				currentSpacing = Math.max(new_top, previous_bottom);
			} else if (index == 0) {
				next = (LineBuilder)rows.get(0);

				next_top = next.getOptions().getMargins().getTop();
				
				new_bottom = row.getBottomSpacing();
				
				currentSpacing = Math.max(new_bottom, next_top);
			} else {
				previous = (LineBuilder)rows.get(index - 1);
				next = (LineBuilder)rows.get(index);
				
				previous_bottom = previous.getBottomSpacing();
	
				next_top = next.getOptions().getMargins().getTop();
	
				// the spacing between the previous and next lines is replaced
				replaced = Math.max(previous_bottom, next_top);
				
				new_bottom = row.getBottomSpacing();
				
				currentSpacing = Math.max(new_top, previous_bottom) + Math.max(new_bottom, next_top);
			}
		} else {
			// An empty column adds only the standard spacing.
			currentSpacing = 0;
		}
		
		currentSpacing -= replaced;
		// add in the standard spacing between rows
		currentSpacing += row.computeSpacing(null, null);
		
		return currentSpacing;
	}



	public boolean addLineAtTop(LineBuilder row) {
		return insertLine(row, 0);
	}



	/**
	 * Returns -1 for an empty column.
	 */
	public int getFirstLineEnd() {
		if (rows != null && rows.size() > 0) {
			LineBuilder first = (LineBuilder)rows.get(0);
			return first.indexOfLastBreak();
		}
	
		return -1;
	}



	/**
	 * The row is added only if it fits, and totalHeight grows by the same amount fits measured.
	 */
	protected boolean insertLine(LineBuilder row, int index) {
		if (fits(row, index)) {
			totalHeight += measureInsertion(row, index);
			
			rows.add(index, row);
			return true;
		} else {
			return false;
		}
	}
	


	public int getTotalHeight() {
		return totalHeight;
	}

	
	/**
	 * This is the live vector; changes made through it do not update totalHeight.
	 */
	public Vector getRows() {
		return rows;
	}


}
