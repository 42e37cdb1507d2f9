/*
 * Checks the sample resource end to end. unpack runs once before all tests: it copies the jar
 * entry into a temporary file the way the app does, reads the header and the Resource back, and
 * points the body at that file. The result stays in the static resource that every test and helper
 * shares. The helpers nodes and verse seek a ResourceBody to a bit position and then pull nodes
 * through a fresh StartTagNodeStack until the segment ends or the next verse begins. Other tests
 * exercise stylesheet parsing, compressor serialization and verse hash codes on objects they build
 * themselves.
 */
package com.quavaza.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavaza.data.compression.FixedBitWidthCompressor;
import com.quavaza.data.css.AttributeSpec;
import com.quavaza.data.css.AttributesManager;
import com.quavaza.data.css.RuleCollector;
import com.quavaza.data.css.TagAndClass;
import com.quavaza.data.nodes.EndNode;
import com.quavaza.data.nodes.Node2;
import com.quavaza.data.nodes.StartTagNode;
import com.quavaza.data.nodes.StartTagNodeStack;
import com.quavaza.data.nodes.TextNode;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.ResourceBody;
import com.quavaza.data.resources.ResourceHeader;
import com.quavaza.data.resources.ResourceStructure;
import com.quavaza.data.resources.locations.BitsetIndexLocation;
import com.quavaza.data.resources.locations.BookChapterVerse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.css.sac.InputSource;
import org.tukaani.xz.XZInputStream;

/**
 * Reads the sample resource (asset sample.jar.xz) back the way the app does: unpacked as
 * StorageManager.unpackResources copies it, then read as ResourceManager.readResource reads it,
 * its content read through ResourceBody.
 */
public class ResourceFormatTest {

	/**
	 * Set once by unpack and shared by every test. The helpers move the body's read position, so
	 * each of them seeks before it reads.
	 */
	static Resource resource;

	@BeforeClass
	public static void unpack() throws Exception {
		// The unpacked copy goes to a temporary file, which is deleted when the JVM exits.
		File sample = File.createTempFile("sample", ".bible");
		sample.deleteOnExit();
		// 1200 is the decoder's memory limit in KiB, which is why SampleWriter caps the XZ
		// dictionary at 256 KiB.
		try (JarInputStream jar = new JarInputStream(new XZInputStream(new FileInputStream("src/main/assets/sample.jar.xz"), 1200));
				FileOutputStream out = new FileOutputStream(sample)) {
			// The jar must hold exactly one entry with this name; the null check after the copy
			// proves that nothing follows it.
			assertEquals("sample.bible", jar.getNextJarEntry().getName());
			// the header is read and written again with a stream of its own, then the rest is copied
			new ObjectOutputStream(out).writeObject(new ObjectInputStream(jar).readObject());
			// Copies the serialized Resource and the compressed content byte for byte. Content
			// offsets count from the file's first byte, so they stay right only if the rewritten
			// header is exactly as long as the original, which SampleWriter checks when it builds
			// the file.
			jar.transferTo(out);
			assertNull(jar.getNextJarEntry());
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sample))) {
			ResourceHeader header = (ResourceHeader) in.readObject();
			assertEquals("1", header.getValue("resourceID"));
			assertEquals("2", header.getValue("miklalFormatVersionNumber"));
			assertEquals("3", header.getValue("minimumReaderVersionNumber"));
			assertEquals("en", header.getMetadata().getProperty("primaryLanguage"));
			// The Resource was written after a stream reset and carries no link to the header, so
			// the header is attached by hand.
			resource = (Resource) in.readObject();
			resource.setHeader(header);
		}
		// Gives the body the file that holds its compressed content; every seek in the tests comes
		// after this.
		resource.getBody().setContentFile(sample);
	}

	/**
	 * @return the nodes from a bit position to the end of its segment
	 */
	static List<Node2> nodes(ResourceBody section, int bit) {
		// The test fails at once if the body cannot seek to this bit.
		assertTrue(section.seekToBit(bit));
		List<Node2> nodes = new ArrayList<>();
		// nextNode pushes and pops open elements on this stack, so each read needs a fresh one.
		StartTagNodeStack stack = new StartTagNodeStack();
		// nextNode returns null at the end of the segment, which ends the loop.
		for (Node2 node; (node = section.nextNode(section.getAttributesManager(), stack)) != null;)
			nodes.add(node);
		return nodes;
	}

	/**
	 * @return the words of a verse: the text nodes after its verse marker, up to the next one
	 */
	static String verse(int book, int chapter, int verse) {
		ResourceBody body = resource.getBody();
		// The start bit of the verse's marker span, the element SampleWriter records for each
		// verse.
		int start = body.getStructure().getStartBitOfVerse(new BookChapterVerse(book, chapter, verse));
		StringBuilder text = new StringBuilder();
		// Counts verse markers: the first is this verse's own and the second starts the next
		// verse, ending the loop, so text is kept only while the count is 1.
		int markers = 0;
		body.seekToBit(start);
		StartTagNodeStack stack = new StartTagNodeStack();
		for (Node2 node; markers < 2 && (node = body.nextNode(body.getAttributesManager(), stack)) != null;) {
			// Text whose innermost open element is a marker span is the verse number and is
			// skipped. A non-breaking text node gets a space before it unless it is the first text
			// kept.
			if (node instanceof StartTagNode && "verseMarker".equals(((StartTagNode) node).getAttribute("class")) && body.getContentSize() > start)
				markers++;
			else if (node instanceof TextNode && markers == 1 && !"verseMarker".equals(((StartTagNode) stack.peek()).getAttribute("class")))
				text.append(((TextNode) node).isNonBreaking() && text.length() > 0 ? " " : "").append(((TextNode) node).getText());
		}
		return text.toString();
	}

	@Test
	public void readsVerses() {
		assertEquals("World English Bible (sample)", resource.getHeader().getTitle());
		// Words inside inner elements also count as verse text, such as the reference that ends
		// the second verse checked.
		assertEquals("In the beginning, God created the heavens and the earth.", verse(1, 1, 1));
		assertEquals("In the beginning was the Word, and the Word was with God, and the Word was God. (Genesis 1:1)", verse(43, 1, 1));
		assertEquals("He said to him, “Most certainly, I tell you, hereafter you will see heaven opened, and the angels of God ascending and descending on the Son of Man.”", verse(43, 1, 51));
	}

	@Test
	public void structure() {
		ResourceStructure structure = resource.getBody().getStructure();
		// Verse 0 is a chapter's heading, which SampleWriter records as the chapter's own entry.
		assertEquals(new BookChapterVerse(1, 1, 0), structure.getInitialLocation());
		assertArrayEquals(new int[] {1, 2}, structure.getBookVerseIndices(1));
		assertArrayEquals(new int[] {1}, structure.getBookVerseIndices(43));
		// 52 entries for John 1: verse 0 for the heading plus verses 1 to 51.
		assertEquals(52, structure.getChapterVerseIndices(43, 1).length);
		int bit = structure.getStartBitOfVerse(new BookChapterVerse(43, 1, 14));
		BookChapterVerse found = new BookChapterVerse();
		// A bit 40 past a verse's start still falls inside it. locateVerseAt fills the object it
		// is given and returns whether it found a verse.
		assertTrue(structure.locateVerseAt(bit + 40, found));
		assertEquals("John 1:14", found.toString());
		assertTrue(structure.locateVerseAt(structure.getStartBitOfVerse(new BookChapterVerse(1, 1, 0)), found));
		assertEquals("Genesis 1:0", found.toString());
		// A bit inside Genesis 2 resolves to that chapter's child point, which is named by book
		// and chapter.
		assertEquals("Genesis 2", structure.findStructurePoint(structure.getStartBitOfVerse(new BookChapterVerse(1, 2, 5))).getDisplayName());
		// Chapter anchors map to a verse-0 BookChapterVerse, while the toc anchor maps to a
		// BitsetIndexLocation whose index is a bit offset.
		assertEquals(new BookChapterVerse(43, 1, 0), structure.getLocationByAnchor("john1"));
		// the toc anchor is the contents heading, whose words come from the stylesheet
		List<Node2> toc = nodes(resource.getBody(), ((BitsetIndexLocation) structure.getLocationByAnchor("toc")).getIndex());
		// Node 0 is the h1 start, node 1 its text and node 2 its end; nodes keeps reading to the
		// end of the segment, so anything after it follows in the list.
		assertEquals("h1", ((StartTagNode) toc.get(0)).getTagName());
		assertEquals("Contents", ((TextNode) toc.get(1)).getText());
		assertEquals("h1", ((EndNode) toc.get(2)).getTagName());
		List<Node2> link = nodes(resource.getBody(), resource.getBody().getContentSize());
		// Node 0 is the enclosing paragraph and node 1 its a element, which links to the first
		// chapter's anchor.
		assertEquals("#genesis1", ((StartTagNode) link.get(1)).getAttribute("href"));
	}

	@Test
	public void links() {
		ResourceBody body = resource.getBody();
		// Reads from John 1:1 to the end of its segment, so later verses' elements are in the list
		// too. word keeps the first w element and reference the last BibleReference.
		List<Node2> john = nodes(body, body.getStructure().getStartBitOfVerse(new BookChapterVerse(43, 1, 1)));
		StartTagNode word = null, reference = null;
		for (Node2 node : john)
			if (node instanceof StartTagNode && word == null && "w".equals(((StartTagNode) node).getTagName()))
				word = (StartTagNode) node;
			else if (node instanceof StartTagNode && "BibleReference".equals(((StartTagNode) node).getAttribute("class")))
				reference = (StartTagNode) node;
		// These are the w element's two required attributes, written in stylesheet order and read
		// back here by name.
		assertEquals("λόγος", word.getAttribute("searchForm"));
		assertEquals("λόγος (logos) word", word.getAttribute("lexeme"));
		assertEquals("1", reference.getAttribute("startBook"));
		assertEquals("1", reference.getAttribute("startVerse"));

		// the note on "Spirit" in Genesis 1:2 points into the reference data
		StartTagNode note = null;
		// Keeps the last note span in the segment that starts at Genesis 1:2.
		for (Node2 node : nodes(body, body.getStructure().getStartBitOfVerse(new BookChapterVerse(1, 1, 2))))
			if (node instanceof StartTagNode && "note".equals(((StartTagNode) node).getAttribute("class")))
				note = (StartTagNode) node;
		// The stylesheet's attachedData property for the note's tag and class names the section
		// its offsets point into.
		assertEquals("auxiliary", body.getAttributesManager().getPropertyValue(note.getTagAndClass(), "attachedData"));
		// The attributes hold a file byte offset and a byte count; times 8 they become bits, so a
		// start of 100 and a length of 20 give bits 800 to 960.
		int start = Integer.parseInt(note.getAttribute("auxByteStart")) * 8;
		int end = start + Integer.parseInt(note.getAttribute("auxByteLength")) * 8;
		ResourceBody notes = resource.getReferenceData();
		List<Node2> text = nodes(notes, start);
		assertEquals("note", ((StartTagNode) text.get(0)).getAttribute("class"));
		assertEquals("The", ((TextNode) text.get(1)).getText());
		// This note ends where the reference data ends: the notes are written just before the
		// body, and this section's size is the body's first byte times 8.
		assertEquals(end, notes.getContentSize());
	}

	@Test
	public void stylesheetReferencesAndDataTypes() throws Exception {
		RuleCollector rules = new RuleCollector();
		org.w3c.flute.parser.Parser parser = new org.w3c.flute.parser.Parser();
		parser.setDocumentHandler(rules);
		// %title refers to a property p does not have. %names[%pos] picks the item at index 2 from
		// the #-separated list, which has only a and b. Each attributeDataTypes pair is name@type,
		// and the pairs are separated by #.
		parser.parseStyleSheet(new InputSource(new StringReader("p { plain: \"%title@ x\"; indexed: \"%names[%pos]@x\"; names: \"a#b\"; pos: \"2\"; "
				+ "requiredAtts: \"fontsize size\"; attributeDataTypes: \"fontsize@int#size@boolean\"; }")));
		AttributesManager css = new AttributesManager(rules.getRules());
		StartTagNodeStack stack = new StartTagNodeStack();
		stack.push(new StartTagNode("p", new String[0][], false));
		// The reference to a missing property and its @ resolve to nothing, leaving the rest of
		// the text.
		assertEquals("a property with no value adds nothing", " x", css.resolveProperty(stack, "plain"));
		assertEquals("an index past the list adds nothing", "x", css.resolveProperty(stack, "indexed"));
		AttributeSpec[] specs = css.getAttributeSpecs(new TagAndClass("p", ""));
		assertEquals("fontsize", specs[0].getName());
		assertEquals(1, specs[0].getType()); // int
		assertEquals("size", specs[1].getName());
		// The type lookup matches whole attribute names, so size does not take the type of
		// fontsize, whose name contains it.
		assertEquals(2, specs[1].getType()); // boolean, not fontsize's int
	}

	@Test
	public void compressedValuesSurviveSerialization() throws Exception {
		// 8 bits per value, enough for every value appended, 0 to 129.
		FixedBitWidthCompressor values = new FixedBitWidthCompressor(0, 8);
		for (int i = 0; i < 130; i++)
			values.append(i, true);
		FixedBitWidthCompressor window = new FixedBitWidthCompressor(0, 8);
		// Loads 120 values of 8 bits starting at bit 80, so the window's first value is 10 rather
		// than 0.
		window.loadBytes(values.getBytesForBits(), 10 * 8, 120 * 8); // values 10 to 129
		for (FixedBitWidthCompressor c : new FixedBitWidthCompressor[] {values, window}) {
			c.setUseUTF8ForSerialization(true); // stored as deltas, the first value as itself
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(c);
			FixedBitWidthCompressor read = (FixedBitWidthCompressor) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			// Both the full compressor and the window must read back the same count and the same
			// values.
			assertEquals(c.size(), read.size());
			for (int i = 0; i < c.size(); i++)
				assertEquals(c.getValue(i), read.getValue(i));
		}
	}

	@Test
	public void verseCodes() {
		BookChapterVerse verse = new BookChapterVerse();
		// fromHashCode rebuilds a verse from its hash code, so the code keeps book, chapter and
		// verse without loss.
		BookChapterVerse.fromHashCode(new BookChapterVerse(66, 22, 21).hashCode(), verse);
		assertEquals("Revelation 22:21", verse.toString());
		// Codes sort the way verses do: a later chapter or book gives a larger code, even when it
		// moves from a high verse or chapter number to a low one.
		assertTrue(new BookChapterVerse(1, 1, 31).hashCode() < new BookChapterVerse(1, 2, 0).hashCode());
		assertTrue(new BookChapterVerse(1, 50, 26).hashCode() < new BookChapterVerse(2, 1, 1).hashCode());
	}
}
