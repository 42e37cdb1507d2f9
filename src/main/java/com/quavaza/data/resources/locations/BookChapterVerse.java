/*
 * Holds a Bible verse as three small integers and packs them into one int in base MAX_COUNT, which
 * serves as its hash, its equality key and its stored code. fromHashCode unpacks such an int into
 * an existing object, so callers can reuse one instance. getBookName and toString turn the 1-based
 * book number into an English name through the name table.
 */
package com.quavaza.data.resources.locations;

/**
 * a book, chapter and verse of the Bible. Book 1 is Genesis, book 66 Revelation; verse 0 is
 * the start of a chapter and 0 in any part means not chosen.
 */
public class BookChapterVerse extends ResourceLocation
{
	//serialVersionUID
	private static final long serialVersionUID = -8162526932081845279L;

	//every chapter and verse number is below this:
	public static int MAX_COUNT = 256;

	//English book names:
	protected static String[] bookNames = {"Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy",
		"Joshua", "Judges", "Ruth", "1 Samuel", "2 Samuel", "1 Kings", "2 Kings", "1 Chronicles",
		"2 Chronicles", "Ezra", "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes",
		"Song of Solomon", "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea", "Joel",
		"Amos", "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah",
		"Malachi", "Matthew", "Mark", "Luke", "John", "Acts", "Romans", "1 Corinthians",
		"2 Corinthians", "Galatians", "Ephesians", "Philippians", "Colossians", "1 Thessalonians",
		"2 Thessalonians", "1 Timothy", "2 Timothy", "Titus", "Philemon", "Hebrews", "James",
		"1 Peter", "2 Peter", "1 John", "2 John", "3 John", "Jude", "Revelation"};

	protected int book;
	protected int chapter;
	protected int verse;

	/**
	 * All parts are 0, the not-chosen value; the book button uses this to go back to the book
	 * grid.
	 */
	public BookChapterVerse()
	{
	}

	public BookChapterVerse(int book, int chapter, int verse)
	{
		this.book = book;
		this.chapter = chapter;
		this.verse = verse;
	}

	/**
	 * fills in a verse from its hash code.
	 * @param code A value returned by hashCode().
	 * @param result The verse to fill in.
	 */
	public static void fromHashCode(int code, BookChapterVerse result)
	{
		// This reverses hashCode. Book 43, chapter 3, verse 16 packs to (43*256+3)*256+16 =
		// 2818832. Then mod 256 gives 16, /256 %256 gives 3, and /65536 gives 43. The round trip
		// holds only while chapter and verse stay below MAX_COUNT.
		result.verse = code % MAX_COUNT;
		result.chapter = code / MAX_COUNT % MAX_COUNT;
		result.book = code / MAX_COUNT / MAX_COUNT;
	}

	public int getBook()
	{
		return book;
	}

	public int getChapter()
	{
		return chapter;
	}

	public int getVerse()
	{
		return verse;
	}

	public void setChapter(int chapter)
	{
		this.chapter = chapter;
	}

	public void setVerse(int verse)
	{
		this.verse = verse;
	}

	/**
	 * @return The English name of the book, or "" if there is none.
	 */
	public String getBookName()
	{
		// Book numbers start at 1, so book 1 reads bookNames[0]. Book 0 and any number past the
		// table's length give the empty name.
		return book > 0 && book <= bookNames.length ? bookNames[book-1] : "";
	}

	@Override
	public void copyFrom(ResourceLocation location)
	{
		if(location instanceof BookChapterVerse)
		{
			book = ((BookChapterVerse)location).book;
			chapter = ((BookChapterVerse)location).chapter;
			verse = ((BookChapterVerse)location).verse;
		}
	}

	/**
	 * grows with book, then chapter, then verse.
	 */
	@Override
	public int hashCode()
	{
		// Because book weighs most and verse least, packed codes sort in the same order as book,
		// then chapter, then verse. Distinct verses get distinct codes only while chapter and
		// verse are below MAX_COUNT.
		return (book*MAX_COUNT + chapter)*MAX_COUNT + verse;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality compares packed codes, so two verses are equal when their book, chapter and
		// verse all match, within that range.
		return obj instanceof BookChapterVerse && obj.hashCode() == hashCode();
	}

	/**
	 * @return "<book name> <chapter>:<verse>", for example "Genesis 1:1".
	 */
	@Override
	public String toString()
	{
		return getBookName() + " " + chapter + ":" + verse;
	}
}
