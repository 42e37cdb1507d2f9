/*
 * Orders int arrays of occurrence numbers by where they fall against ranges looked up through a
 * convertor. compareRanges places the second array inside, before or after the range around the
 * first; compare breaks ties by the first and then the last element; and isWithinRange gives a
 * yes-or-no test. The convertor maps an occurrence number to an index, and that index to a lower
 * and an upper bound. It must be set before any non-empty arrays are compared, and nulls and empty
 * arrays sort after non-empty ones.
 */
package com.quavaza.core;

import com.quavaza.search.util.OccurrenceNumbersAndBookChapterVerseConvertor;

import java.util.Comparator;

/** Compares int arrays of occurrence numbers by the verse ranges they fall in.
 */
public class VerseRangeComparator  implements Comparator {

    /**
     * Left null by the no-argument constructor; set it with setConvertor before comparing, or the
     * first lookup fails with NullPointerException.
     */
    protected OccurrenceNumbersAndBookChapterVerseConvertor convertor;

    public VerseRangeComparator() {
    }

    public VerseRangeComparator(OccurrenceNumbersAndBookChapterVerseConvertor convertor) {
        super();
        this.convertor = convertor;
    }

    public int compareRanges(int[] firstRange, int[] secondRange) {

        // Returns 0 if second one is within the verse range of the first, 1 if it is before it, -1 if after it.

        if (firstRange != null && secondRange != null) {
            if (firstRange.length > 0 && secondRange.length > 0) {
                // The range around the first array's first element runs from getWordPosition to
                // getOccurrenceEnd of its index, with both ends inclusive.
                int wordIndex = convertor.findWordIndex(firstRange[0]);
                int lowerRange = convertor.getWordPosition(wordIndex);
                int upperRange = convertor.getOccurrenceEnd(wordIndex);
                if (secondRange[0] >= lowerRange && secondRange[0] <= upperRange) {
                    // If the first array ends beyond that range, the second array's last element
                    // is tested instead against the range around the first array's last element.
                    // For example, with ranges 100 to 120 and 121 to 140, first {105, 130} against
                    // second {110, 125} gives 0, but against second {110, 115} it gives 1, since
                    // 115 falls below 121.
                    if (firstRange.length > 1 && firstRange[firstRange.length-1] > upperRange) {
                        wordIndex = convertor.findWordIndex(firstRange[firstRange.length-1]);
                        lowerRange = convertor.getWordPosition(wordIndex);
                        upperRange = convertor.getOccurrenceEnd(wordIndex);
                    }
                    if (secondRange[secondRange.length-1] >= lowerRange && secondRange[secondRange.length-1] <= upperRange) {
                        return 0;
                    } else if (secondRange[secondRange.length-1] < lowerRange) {
                        return 1;
                    } else {
                        // Beyond verse
                        return -1;
                    }
                } else {
                    // Only the second array's start is checked here, so {90, 110} against a range
                    // of 100 to 120 gives 1.
                    if (secondRange[0] < lowerRange) {
                        // Only catch whether second range _starts_ before first.
                        return 1;
                    } else {
                        // After verse
                        return -1;
                    }
                }
            } else {
                // An empty array sorts after a non-empty one.
                if (firstRange.length == 0 && secondRange.length == 0) {
                    return 0;
                } else if (firstRange.length == 0) {
                    return 1;
                } else if (secondRange.length == 0) {
                    return -1;
                } else {
                    // Should not happen...
                    return 0;
                }
            }
        } else {
           if (firstRange == null && secondRange == null) {
               return 0;
           } else if (firstRange == null) {
               return 1;
           } else if (secondRange == null) {
               return -1;
           } else {
               // Should not happen...
               return 0;
           }
        }
    }

    public void setConvertor(OccurrenceNumbersAndBookChapterVerseConvertor convertor) {
        this.convertor = convertor;
    }

    /** Return true if second range is within first range.*/
    public boolean isWithinRange(int[] firstRange, int[] secondRange) {
        // Unlike compareRanges, any first array with more than one element switches to the range
        // around its last element, even when that element lies inside the first range.
        if (firstRange != null && secondRange != null) {
            if (firstRange.length > 0 && secondRange.length > 0) {
                int wordIndex = convertor.findWordIndex(firstRange[0]);
                int lowerRange = convertor.getWordPosition(wordIndex);
                int upperRange = convertor.getOccurrenceEnd(wordIndex);
                if (secondRange[0] >= lowerRange && secondRange[0] <= upperRange) {
                    if (firstRange.length > 1) {
                        wordIndex = convertor.findWordIndex(firstRange[firstRange.length-1]);
                        lowerRange = convertor.getWordPosition(wordIndex);
                        upperRange = convertor.getOccurrenceEnd(wordIndex);
                    }
                    if (secondRange[secondRange.length-1] >= lowerRange && secondRange[secondRange.length-1] <= upperRange) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Orders by verse range, then by first and then last occurrence number.
    public int compare(Object first, Object second) {
        // Within a matching range, ties break on the first element and then on the last: {105,
        // 110} sorts before {105, 118}, and {104, 118} sorts before {105, 110}.
        if (first instanceof int[] && second instanceof int[]) {
            int[] firstRefs = (int[])first;
            int[] secondRefs = (int[])second;
            int compareResult = compareRanges(firstRefs, secondRefs);
            if (compareResult == 0 && firstRefs.length > 0 && secondRefs.length > 0) {
                if (firstRefs[0] == secondRefs[0]) {
                    // Same first ref, see if last ref is same.
                    if (firstRefs[firstRefs.length-1] == secondRefs[secondRefs.length-1]) {
                        return 0;
                    } else if (firstRefs[firstRefs.length-1] < secondRefs[secondRefs.length-1]) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else if (firstRefs[0] < secondRefs[0]) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return compareResult;
            }
        } else if (first == null && second == null) {
            return 0;
        } else if (first == null) {
            return 1;
        } else if (second == null) {
            return -1;
        } else {
            // Should not happen
            return 0;
        }
    }

    /**
     * Two comparators are equal only when they hold the very same convertor instance, compared by
     * reference.
     */
    public boolean equals(Object aThat) {
        if ( this == aThat ) {
            return true;
        }
        if ( aThat == null ) {
            return false;
        }
        if (this.getClass() == aThat.getClass()){
            VerseRangeComparator that = (VerseRangeComparator)aThat;
            return (this.convertor == that.convertor);
        } else {
            return false;
        }
    }


}
