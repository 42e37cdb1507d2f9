/*
 * Writes the sample resource file in rounds. build parses the stylesheet into an
 * AttributesManager, and read turns the text source into El trees plus verse entries, anchors and
 * structure points. Each round numbers the words afresh, writes the notes and then the body into a
 * UTF8Compressor, and serializes the header and the Resource. Content offsets are file offsets, so
 * each round takes the previous round's serialized length as base and stops once that length
 * repeats. Private fields of the app's classes are filled by reflection through set. objects also
 * checks that the header serializes alone to exactly the bytes that open the file.
 */
package com.quavaza.tools;

import com.quavaza.data.BasicLexicon;
import com.quavaza.data.compression.FixedBitWidthCompressor;
import com.quavaza.data.compression.UTF8Compressor;
import com.quavaza.data.css.AttributeSpec;
import com.quavaza.data.css.AttributesManager;
import com.quavaza.data.css.RuleCollector;
import com.quavaza.data.css.TagAndClass;
import com.quavaza.data.resources.BibleBody;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.ResourceBody;
import com.quavaza.data.resources.ResourceHeader;
import com.quavaza.data.resources.ResourceStructure;
import com.quavaza.data.resources.StructurePoint;
import com.quavaza.data.resources.locations.BitsetIndexLocation;
import com.quavaza.data.resources.locations.BookChapterVerse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;
import org.w3c.css.sac.InputSource;

/**
 * Builds the sample resource, the asset src/main/assets/sample.jar.xz (an XZ-compressed jar whose one
 * entry, sample.bible, is a resource file), from src/test/resources/sample/web.txt and sample.css.
 * Run it from the project directory:
 *   mvn -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt
 *   java -cp target/classes:target/test-classes:$(cat target/test-cp.txt) com.quavaza.tools.SampleWriter
 * (arguments, both optional: the source directory and the output file). The output is the same on
 * every run.
 *
 * The resource file is a serialized ResourceHeader, a reset, the serialized Resource, then the
 * compressed content: first the reference data (the notes), then the body. Every offset counts from
 * the file's first byte, so the file is built again until the length of the serialized objects
 * stops changing.
 */
public class SampleWriter {

	// a word of text; glued words follow the one before them with no space
	record Word(String text, boolean glue) {}

	// an element of content, with its attributes and its words and elements
	static class El {
		/**
		 * tag and cls make up the start token; a null cls counts as no class.
		 */
		String tag, cls;
		/**
		 * Values by attribute name; only the names the stylesheet requires for this tag and class
		 * are written, in the stylesheet's order.
		 */
		Map<String, String> atts = new LinkedHashMap<>();
		/**
		 * Word and El children in document order.
		 */
		List<Object> kids = new ArrayList<>();
		/**
		 * note is a 1-based index into notes for a note span and 0 otherwise. start and end are
		 * byte offsets within the content, set by write.
		 */
		int note, start, end;

		El(String tag, String cls) {
			this.tag = tag;
			this.cls = cls;
		}
	}

	// a verse (or chapter, as verse 0) and the element it starts at
	record Entry(BookChapterVerse verse, El at) {}

	String css;
	AttributesManager attributes;
	/**
	 * Top-level elements of each section. Notes are written first, so their offsets are known
	 * before the body's note spans refer to them.
	 */
	List<El> body = new ArrayList<>(), notes = new ArrayList<>();
	/**
	 * Verse and chapter starts in source order; their element offsets become the structure's start
	 * list.
	 */
	List<Entry> entries = new ArrayList<>();
	/**
	 * An anchor maps to an El, which becomes a bit location once written, or to a BookChapterVerse
	 * kept as it is.
	 */
	Map<String, Object> anchors = new LinkedHashMap<>();
	List<Object[]> points = new ArrayList<>(); // {name, element, children}
	/**
	 * Word to lexicon index in first-use order, rebuilt each round so the indices match what is
	 * written.
	 */
	Map<String, Integer> words;
	UTF8Compressor out;
	int base; // file offset of the content, the length of the serialized objects

	public static void main(String[] args) throws Exception {
		// Both arguments are optional; the defaults are paths relative to the project directory.
		File dir = new File(args.length > 0 ? args[0] : "src/test/resources/sample");
		File target = new File(args.length > 1 ? args[1] : "src/main/assets/sample.jar.xz");
		byte[] file = new SampleWriter().build(dir);
		try (JarOutputStream jar = new JarOutputStream(new XZOutputStream(new FileOutputStream(target), options()))) {
			JarEntry entry = new JarEntry("sample.bible");
			// A fixed entry time keeps the jar's bytes the same on every run.
			entry.setTime(1700000000000L);
			jar.putNextEntry(entry);
			jar.write(file);
		}
		System.out.println("Wrote " + target + " (" + file.length + " bytes of resource)");
	}

	/**
	 * @return XZ options whose dictionary the app's decoder (memory limit 1200 KiB) can hold
	 */
	static LZMA2Options options() throws Exception {
		// Preset 6 with the dictionary lowered to 256 KiB, under the 1200 KiB limit the reader
		// passes to XZInputStream.
		LZMA2Options options = new LZMA2Options(6);
		options.setDictSize(256 * 1024);
		return options;
	}

	/**
	 * @return the resource file
	 */
	byte[] build(File dir) throws Exception {
		css = Files.readString(new File(dir, "sample.css").toPath());
		RuleCollector rules = new RuleCollector();
		org.w3c.flute.parser.Parser parser = new org.w3c.flute.parser.Parser();
		parser.setDocumentHandler(rules);
		parser.parseStyleSheet(new InputSource(new StringReader(css)));
		attributes = new AttributesManager(rules.getRules());
		// read runs only once; only the writing is repeated in each round.
		read(Files.readAllLines(new File(dir, "web.txt").toPath(), StandardCharsets.UTF_8));

		// The assumed length of the serialized objects, starting at 0; each round writes content
		// as if it began there.
		int prefix = 0;
		for (int round = 0; round < 20; round++) {
			words = new LinkedHashMap<>();
			// Reserves indices 0 and 1 for these markers, which write appends as the raw values 0
			// and 1.
			word(""); // end marker
			word(" "); // space marker
			out = new UTF8Compressor(1 << 23);
			base = prefix;
			int[] noteStarts = write(notes);
			// The notes fill the start of the content, so the body begins at base plus the notes'
			// bytes; this is also where the reference data ends.
			int bodyBase = base + out.getCurrentBitsetIndex() / 8;
			int[] bodyStarts = write(body);
			// The content's byte length is the bit count divided by 8.
			byte[] content = Arrays.copyOf(out.getBytesForBits(), out.getCurrentBitsetIndex() / 8);
			// fileLength is base plus the content, so 3000 bytes of objects and 50000 of content
			// give 53000.
			byte[] objects = objects(noteStarts, bodyStarts, bodyBase, base + content.length);
			// If the objects are exactly as long as assumed, every offset written is right and the
			// file is the objects followed by the content. Otherwise the next round retries with
			// the new length, because longer offsets can change the serialized size again.
			if (objects.length == prefix) {
				byte[] file = Arrays.copyOf(objects, objects.length + content.length);
				System.arraycopy(content, 0, file, objects.length, content.length);
				return file;
			}
			prefix = objects.length;
		}
		// Twenty rounds without a repeated length give up.
		throw new IllegalStateException("the offsets do not settle");
	}

	/**
	 * reads the plain-text source into elements.
	 */
	void read(List<String> lines) {
		// The contents heading is the body's first element, anchored as toc and the first
		// structure point; the chapter links are inserted after it once reading ends.
		El toc = new El("h1", "toc");
		body.add(toc);
		anchors.put("toc", toc);
		points.add(new Object[] {"Contents", toc, null});
		List<El> tocEntries = new ArrayList<>();
		int book = 0, chapter = 0;
		String bookName = null;
		El paragraph = null;
		for (String line : lines) {
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// At most three fields: the keyword or verse number, a number, and the rest of the
			// line untouched.
			String[] f = line.split(" ", 3);
			if (f[0].equals("@book")) {
				book = Integer.parseInt(f[1]);
				bookName = f[2];
			} else if (f[0].equals("@chapter")) {
				chapter = Integer.parseInt(f[1]);
				// A chapter line needs a @book line before it. Its h2 heading is both the
				// chapter's verse-0 entry and the target of its structure point.
				El heading = new El("h2", null);
				words(heading, bookName + " " + chapter);
				body.add(heading);
				entries.add(new Entry(new BookChapterVerse(book, chapter, 0), heading));
				// The anchor is the lower-cased book name followed by the chapter, so Genesis 2
				// gives genesis2; it maps directly to verse 0.
				String anchor = bookName.toLowerCase() + chapter;
				anchors.put(anchor, new BookChapterVerse(book, chapter, 0));
				El link = new El("p", "toc"), a = new El("a", null);
				a.atts.put("href", "#" + anchor);
				words(a, bookName + " " + chapter);
				link.kids.add(a);
				tocEntries.add(link);
				// Chapter 1 opens a new book point with a child list, and later chapters append to
				// the last book's list, so each book must start at chapter 1.
				if (chapter == 1) {
					points.add(new Object[] {bookName, heading, new ArrayList<Object[]>()});
				}
				((List<Object[]>) points.get(points.size() - 1)[2]).add(new Object[] {bookName + " " + chapter, heading, null});
			} else if (f[0].equals("@p")) {
				paragraph = new El("p", null);
				body.add(paragraph);
			} else if (f[0].equals("@note")) {
				El note = new El("p", "note");
				// Searching from index 6, past "@note ", finds the space after the note's number.
				// Note spans refer to notes by their 1-based position in this list, not by that
				// number.
				words(note, line.substring(line.indexOf(' ', 6) + 1));
				notes.add(note);
			} else {
				// Any other line is a verse: its number, then its text. It needs a @p paragraph
				// before it.
				String text = line.substring(f[0].length() + 1);
				// The marker span holds the verse number and is the element the verse's entry
				// points at.
				El marker = new El("span", "verseMarker");
				marker.kids.add(new Word(f[0], false));
				paragraph.kids.add(marker);
				entries.add(new Entry(new BookChapterVerse(book, chapter, Integer.parseInt(f[0])), marker));
				inline(paragraph, text);
			}
		}
		// Inserted at index 1, straight after the contents heading, keeping source order.
		body.addAll(1, tocEntries);
	}

	/**
	 * adds the words of plain text to an element.
	 */
	void words(El el, String text) {
		// Split on single spaces; none of these words are glued.
		for (String w : text.split(" ")) {
			el.kids.add(new Word(w, false));
		}
	}

	/**
	 * adds the words and marked-up elements of verse text to an element.
	 */
	void inline(El parent, String text) {
		// glue is true right after a word or element with no space before the next one, so the
		// next word attaches to it.
		boolean glue = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == ' ') {
				glue = false;
				i++;
			} else if (c == '{') {
				int end = i + 1; // the matching brace: a note may hold marked-up words
				// Counts nested braces until the one that closes the opening brace. end stops one
				// past it, hence the step back after the loop.
				for (int depth = 1; depth > 0; end++) {
					depth += text.charAt(end) == '{' ? 1 : text.charAt(end) == '}' ? -1 : 0;
				}
				end--;
				// Parts are split on |. The first names the kind and its arguments, and the last
				// holds the words: for {ref 1 2 3|Genesis 1:1} the head is ref 1 2 3 and the words
				// are Genesis 1:1.
				String[] parts = text.substring(i + 1, end).split("\\|");
				String[] head = parts[0].split(" ");
				El el;
				if (head[0].equals("note")) {
					el = new El("span", "note");
					el.note = Integer.parseInt(head[1]);
				} else if (head[0].equals("w")) {
					el = new El("w", null);
					el.atts.put("searchForm", head[1]);
					el.atts.put("lexeme", parts[1]);
				} else if (head[0].equals("ref")) {
					el = new El("a", "BibleReference");
					el.atts.put("startBook", head[1]);
					el.atts.put("startChapter", head[2]);
					el.atts.put("startVerse", head[3]);
				} else {
					el = new El("a", null);
					el.atts.put("href", "#" + head[1]);
				}
				// A note's text after its first | is parsed again, so marked-up words inside it
				// nest. Other elements take their last part as plain words, the first one glued if
				// the element follows without a space.
				if (el.note > 0) {
					inline(el, text.substring(text.indexOf('|', i) + 1, end));
				} else {
					String[] ws = parts[parts.length - 1].split(" ");
					for (int w = 0; w < ws.length; w++) {
						el.kids.add(new Word(ws[w], w == 0 && glue));
					}
				}
				parent.kids.add(el);
				// Text right after a closing brace is glued to the element.
				glue = true;
				i = end + 1;
			} else {
				int j = i;
				// A plain word runs up to the next space or brace.
				while (j < text.length() && text.charAt(j) != ' ' && text.charAt(j) != '{') {
					j++;
				}
				parent.kids.add(new Word(text.substring(i, j), glue));
				glue = true;
				i = j;
			}
		}
	}

	/**
	 * @return the lexicon index of a word, adding it when new
	 */
	int word(String w) {
		// computeIfAbsent assigns the current size, so indices run 0, 1, 2 in first-use order and
		// a repeated word keeps its index.
		return words.computeIfAbsent(w, k -> words.size());
	}

	/**
	 * writes top-level elements to the content stream.
	 * @return the file offsets (bytes) of their starts
	 */
	int[] write(List<El> els) {
		int[] starts = new int[els.size()];
		for (int e = 0; e < els.size(); e++) {
			write(els.get(e));
			// The element's content offset plus base gives a file offset.
			starts[e] = base + els.get(e).start;
		}
		return starts;
	}

	/**
	 * writes an element: its start token, its attribute values in the order the stylesheet gives,
	 * its words and elements, and its end token. Offsets are kept relative to the content's start.
	 */
	void write(El el) {
		// The byte offset, rounded down from the current bit position.
		el.start = out.getCurrentBitsetIndex() / 8;
		String cls = el.cls == null ? "" : el.cls;
		// The start token is itself a lexicon word, for example $$span;note or $$h2.
		out.append(word("$$" + el.tag + (cls.isEmpty() ? "" : ";" + cls)), true); // the class field is left out when empty
		// Specs for this exact tag and class; null means no attributes are written.
		AttributeSpec[] specs = attributes.getAttributeSpecs(new TagAndClass(el.tag, cls));
		for (int s = 0; specs != null && s < specs.length; s++) {
			if (!specs[s].isUnconditional()) {
				throw new IllegalStateException("only required attributes are written");
			}
			String value = el.atts.get(specs[s].getName());
			// For a note span the source values are replaced: auxByteStart gets the note's file
			// byte offset, and any other attribute gets its byte length. Notes are written first,
			// so both numbers are already known.
			if (el.note > 0) {
				El note = notes.get(el.note - 1);
				value = "" + (specs[s].getName().equals("auxByteStart") ? base + note.start : note.end - note.start);
			}
			// Type 0 writes the value's words followed by a 0 terminator, type 1 writes the
			// integer itself, and any other type writes a boolean as 1 or 0.
			if (specs[s].getType() == 0) {
				for (String w : value.split(" ")) {
					out.append(word(w), true);
				}
				out.append(0, true);
			} else {
				out.append(specs[s].getType() == 1 ? Integer.parseInt(value) : Boolean.parseBoolean(value) ? 1 : 0, true);
			}
		}
		for (Object kid : el.kids) {
			if (kid instanceof El) {
				write((El) kid);
			} else {
				// A glued word is preceded by the value 1.
				if (((Word) kid).glue()) {
					out.append(1, true);
				}
				out.append(word(((Word) kid).text()), true);
			}
		}
		out.append(word("##" + el.tag), true);
		// Taken after the end token, so end - start is the element's whole length in bytes.
		el.end = out.getCurrentBitsetIndex() / 8;
	}

	/**
	 * serializes the header and the resource.
	 */
	byte[] objects(int[] noteStarts, int[] bodyStarts, int bodyBase, int fileLength) throws Exception {
		Properties values = new Properties(), metadata = new Properties();
		values.setProperty("resourceID", "1");
		values.setProperty("miklalFormatVersionNumber", "2");
		values.setProperty("minimumReaderVersionNumber", "3");
		values.setProperty("title", "World English Bible (sample)");
		values.setProperty("language", "en");
		metadata.setProperty("primaryLanguage", "en");
		ResourceHeader header = new ResourceHeader(values, metadata);

		String[] list = words.keySet().toArray(new String[0]);
		// The list is in index order, so each word's position equals the index written for it.
		BasicLexicon lexicon = new BasicLexicon(list, 0, 1);

		ResourceStructure structure = new ResourceStructure();
		FixedBitWidthCompressor starts = compressor(), codes = compressor();
		List<Integer> decreasing = new ArrayList<>();
		// starts holds each entry's file offset and codes its verse hash code. The position of any
		// offset lower than the one before it is recorded in decreasing.
		for (Entry entry : entries) {
			if (starts.size() > 0 && base + entry.at().start < starts.getValue(starts.size() - 1)) {
				decreasing.add(starts.size());
			}
			starts.append(base + entry.at().start, true);
			codes.append(entry.verse().hashCode(), true);
		}
		set(structure, "structureStarts", fit(starts));
		set(structure, "structureStartsInvertedIndex", fit(codes));
		set(structure, "structureStartsDecreasingIndices", decreasing.stream().mapToInt(Integer::intValue).toArray());
		// Element anchors become bit locations, the file byte offset times 8: a start of 40 at
		// base 3000 gives bit 24320.
		Hashtable<String, Object> locations = new Hashtable<>();
		for (Map.Entry<String, Object> anchor : anchors.entrySet()) {
			Object at = anchor.getValue();
			locations.put(anchor.getKey(), at instanceof El ? new BitsetIndexLocation((base + ((El) at).start) * 8, 1) : at);
		}
		set(structure, "anchorNamesToLocationsHash", locations);
		set(structure, "structurePoints", points(points));
		set(structure, "initialLocation", new BookChapterVerse(1, 1, 0));

		// The body section ends at the end of the file. The notes section ends where the body
		// begins and has an empty structure.
		ResourceBody bodySection = section(new BibleBody(), lexicon, bodyStarts, fileLength, structure);
		ResourceBody notesSection = section(new ResourceBody(), lexicon, noteStarts, bodyBase, new ResourceStructure());
		Resource resource = new Resource();
		set(resource, "body", bodySection);
		set(resource, "referenceData", notesSection);

		// The header serialized on its own, the way the unpacking writes it with a stream of its
		// own.
		byte[] headerAlone = serialize(header);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream stream = new ObjectOutputStream(bytes);
		stream.writeObject(header);
		// the unpacking writes the header again with a stream of its own: nothing after it may refer back to it
		stream.reset();
		stream.writeObject(resource);
		stream.close();
		byte[] objects = bytes.toByteArray();
		// The first object read back is the header. It must open the file with exactly these bytes
		// and serialize to them again, or the unpacked copy would shift every offset.
		Object reread = new ObjectInputStream(new ByteArrayInputStream(objects)).readObject();
		if (!Arrays.equals(Arrays.copyOf(objects, headerAlone.length), headerAlone) || !Arrays.equals(serialize(reread), headerAlone)) {
			throw new IllegalStateException("the header does not come out the same again");
		}
		return objects;
	}

	static byte[] serialize(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before the bytes are taken.
		try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
			stream.writeObject(o);
		}
		return bytes.toByteArray();
	}

	ResourceBody section(ResourceBody section, BasicLexicon lexicon, int[] starts, int end, ResourceStructure structure) throws Exception {
		// The section's top-level element starts, as file byte offsets.
		FixedBitWidthCompressor points = compressor();
		for (int start : starts) {
			points.append(start, true);
		}
		set(section, "justifyingPointStarts", fit(points));
		set(section, "presentationLexicon", lexicon);
		set(section, "contentFileNumBits", end * 8);
		set(section, "structure", structure);
		set(section, "styleSheet", css);
		return section;
	}

	StructurePoint[] points(List<Object[]> list) throws Exception {
		StructurePoint[] result = new StructurePoint[list.size()];
		for (int p = 0; p < result.length; p++) {
			Object[] point = list.get(p);
			// Each point locates its element by bit, as element anchors do; only books carry child
			// lists.
			result[p] = new StructurePoint((String) point[0], new BitsetIndexLocation((base + ((El) point[1]).start) * 8, 1));
			if (point[2] != null) {
				set(result[p], "children", points((List<Object[]>) point[2]));
			}
		}
		return result;
	}

	static FixedBitWidthCompressor compressor() {
		// 32 bits per value while collecting; fit narrows them afterwards.
		return new FixedBitWidthCompressor(0, 32);
	}

	/**
	 * @return the values again, each in as few bits as the largest needs
	 */
	static FixedBitWidthCompressor fit(FixedBitWidthCompressor wide) {
		// The width comes from the largest value: a maximum of 53000 needs 16 bits.
		int max = 0;
		for (int v = 0; v < wide.size(); v++) {
			max = Math.max(max, wide.getValue(v));
		}
		FixedBitWidthCompressor fitted = new FixedBitWidthCompressor(0, FixedBitWidthCompressor.bitsNeeded(max));
		for (int v = 0; v < wide.size(); v++) {
			fitted.append(wide.getValue(v), true);
		}
		fitted.rewind();
		return fitted;
	}

	static void set(Object o, String name, Object value) throws Exception {
		// Walks up from the runtime class, so fields declared in a superclass are found too.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// No class in the chain declares the field.
		throw new NoSuchFieldException(name);
	}
}
