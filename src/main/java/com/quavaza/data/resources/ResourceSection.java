package com.quavaza.data.resources;

import com.quavaza.core.Logger;

/**
 * a section of a resource whose compressed content is loaded from a file.
 */
public class ResourceSection implements java.io.Serializable 
{
	
	//serialVersionUID
	private static final long serialVersionUID = -5854257574805999570L;

	//shared objects reused to identify which node and attributes to decompress:
	protected static com.quavaza.data.css.TagAndClass context = new com.quavaza.data.css.TagAndClass();
	/**
	 * Shared by every instance and every call. decodeAttributes replaces it with a bigger array
	 * when a node has more conditional attributes than it holds, and never shrinks it.
	 */
	protected static boolean[] attributeFlags = new boolean[10];

	//default initial buffer size for creating a resource decompressor
	public static int defaultBufferSize = 65536;

	//decompressor for text nodes:
	protected transient com.quavaza.data.compression.UTF8Compressor contentDecompressor;

	//resource file to load resource content segments from:
	protected transient java.io.RandomAccessFile contentFile;

	//whether a space needs to be output before the next word in case a tag that displays content is encountered:
	protected transient boolean spacePending;

	//size in bits of the content file:
	protected int contentFileNumBits;

	//buffer of attributes to reuse:
	protected transient java.util.Vector attributeBuffer;

	//nodes to deliver:
	protected transient java.util.Vector pendingNodes; //of type TextNode

	//compressed start byte positions of the justifying points in the content file:
	protected com.quavaza.data.compression.FixedBitWidthCompressor justifyingPointStarts;

	//lexicon to read text from:
	protected com.quavaza.data.BasicLexicon presentationLexicon;


	/**
	 * decompresses one attribute from the attribute stream.
	 * @param spec The specification of the attribute from CSS.
	 * @param decomp The decompressor for the byte array of compressed attributes.
	 * @param lexicon The lexicon to look up words in.
	 * @return The attribute value.
	 */
	public static String decodeAttributeValue (com.quavaza.data.css.AttributeSpec spec, com.quavaza.data.compression.PositiveIntegersCompressor decomp, com.quavaza.data.BasicLexicon lexicon)
	{
		//storage for the decoded value:
		String value = "";
		boolean doneGettingWords = true, spaceAheadOfWord = false, firstWord = true;
		int wordIndex;

		//determine the attribute value from the stream:
		switch (spec.getType())
		{
			// Words are read until the lexicon's end marker. Space markers are consumed but add no
			// word.
			case 0: //words from the lexicon
				
				//read words until the end marker is reached:
				doneGettingWords = false;
				while(!doneGettingWords)
				{
					// Fixed-width streams store each word index plus one, so one is taken off.
					// Variable-length streams store the index as is. skipAttributeValue and
					// nextNode follow the same rule.
					if(decomp.usesVariableLength())
						wordIndex = decomp.readInt();
					else
						wordIndex = decomp.readInt() - 1;
					
					if(wordIndex == lexicon.getEndMarker())
						doneGettingWords = true;
					else if(wordIndex == lexicon.getSpaceMarker())
						spaceAheadOfWord = true;
					else
					{
						String nextWord = lexicon.getWord(wordIndex);
						// A word is glued on with no separator when it is the first or when a
						// space marker came right before it. Otherwise one space is put in. For
						// example, "a","b" gives "a b", while "a", space marker, "b" gives "ab".
						if(spaceAheadOfWord || firstWord)
							value += nextWord;
						else
							value += " "+nextWord;
						spaceAheadOfWord = false;
					}
					// Cleared after any token, markers included, so a leading space marker still
					// counts as the first position.
					firstWord = false;
				}
				break;

			case 1: //a number
				//is the stream optimized with UTF8?
				if(decomp instanceof com.quavaza.data.compression.UTF8Compressor)
					value = ""+decomp.readInt();

				else //no, the number is in a fixed length bit field.
				{
					// The bit index is moved past the field by spec.getLength() so the next value
					// starts right after it.
					value = ""+decomp.readBits(decomp.getCurrentBitsetIndex(), spec.getLength());
					decomp.setCurrentBitsetIndex(decomp.getCurrentBitsetIndex()+spec.getLength());
				}
				break;

			case 2: //a boolean
				// Types other than 0, 1 and 2 consume nothing from the stream and yield an empty
				// string.
				boolean setting = true;
				
				if (decomp instanceof com.quavaza.data.compression.UTF8Compressor)
					setting = decomp.readInt() > 0;
				
				else // there is only one bit per boolean setting.
				{
					setting = decomp.testBit(decomp.getCurrentBitsetIndex());
					decomp.setCurrentBitsetIndex(decomp.getCurrentBitsetIndex()+1);
				}
				
				if(setting) 
					value = "true";
				else 
					value = "false";					
				break;
		}

		return value;
	}

	/**
	 * decompresses a set of attributes.
	 * @param content the name of the node to decompress attributes for.
	 * @param mgr The CSS attributes manager to look up attribute specifications in.
	 * @param decomp The decompressor for the stream of compressed attributes.
	 * @param lexicon The lexicon to translate words from.
	 * @param attrBuffer The buffer to build attribute containers into. Will be cleared.
	 * @return Name-value pairs of attributes.
	 */
	public static String[][] decodeAttributes (String content, com.quavaza.data.css.AttributesManager mgr, com.quavaza.data.compression.PositiveIntegersCompressor decomp, com.quavaza.data.BasicLexicon lexicon, java.util.Vector attrBuffer)
	{
		//clear the storage for decoded attribute pairs:
		attrBuffer.clear();

		//parse input string into attribute flags and CSS key:
		java.util.StringTokenizer toks = new java.util.StringTokenizer(content.substring(2), ";");
		// The two-character prefix is already dropped. Fields are "tag;class;type" and only the
		// tag is required. An empty remainder makes nextToken throw NoSuchElementException. Fields
		// after the third are ignored.
		String nodeType = toks.nextToken();
		String clazz = "";
		if(toks.hasMoreTokens())
		{
			clazz = toks.nextToken();
			attrBuffer.add(new String[] {"class", clazz});

			if(toks.hasMoreTokens())
				attrBuffer.add(new String[] {"type", toks.nextToken()});
		}

		//get the attributes for the node:
		context.setTag(nodeType);
		// context is a static object shared by all calls, so it must not change until
		// getAttributeSpecs has returned.
		context.setClassString(clazz);
		com.quavaza.data.css.AttributeSpec[] specs = mgr.getAttributeSpecs(context);
		//is at least one specification found?
		if(specs != null)
		{
			//get values for unconditional attributes:
			int missingAttrs = 0;
			// The stream layout must follow this order. First come unconditional values in spec
			// order, then the presence flags, then the flagged conditional values in spec order.
			for(int a=0; a<specs.length; a++)
			{
				if(specs[a].isUnconditional())
					//yes, decompress this value and store it:
					attrBuffer.add(new String[] {specs[a].getName(), decodeAttributeValue(specs[a], decomp, lexicon)});
				else
					//no, its presence is given by a flag in the attribute mask:
					missingAttrs++;
			}

			//are any flags missing?
			if(missingAttrs > attributeFlags.length)
				//yes, allocate a bigger array:
				attributeFlags = new boolean[missingAttrs];

			int a;
			
			//is the stream UTF8 optimized?
			if(decomp instanceof com.quavaza.data.compression.UTF8Compressor)
			{
				// No flag integer is read when every attribute is unconditional.
				if(missingAttrs > 0)
				{
					//yes, read one binary integer and use its bits as the flags:
					int attrFlags = decomp.readInt();
					// The flags are packed into one integer, with the highest used bit for the
					// first conditional spec. For example, with 3 conditional specs and attrFlags
					// 5 (binary 101), the first and third are present and the second is absent.
					for(a=0; a<missingAttrs; a++)
						attributeFlags[a] = (attrFlags & 1 << missingAttrs-a-1) > 0;
				}
			} 
			else
			{
				//no, decompress missing attribute flag values one by one:
				int flagIndex =0;
				// Bitset streams hold one bit per conditional spec, in spec order.
				for(a=0; a<specs.length; a++)
				{
					if(!specs[a].isUnconditional())
					{
						attributeFlags[flagIndex] = decomp.testBit(decomp.getCurrentBitsetIndex());
						decomp.setCurrentBitsetIndex(decomp.getCurrentBitsetIndex()+1);
						flagIndex++;
					}
				}
			}

			//decompress missing attributes:
			int flagIndex = 0;
			// flagIndex counts only conditional specs, so it lines up with the flags filled above.
			for(a=0; a<specs.length; a++)
			{
				if(!specs[a].isUnconditional())
				{
					//is the next flag TRUE (set or on)?
					if(attributeFlags[flagIndex])
						//yes, decompress the next attribute in the stream for this key:
						attrBuffer.add(new String[] {specs[a].getName(), decodeAttributeValue(specs[a], decomp, lexicon)});
					flagIndex++;
				}
			}

		}

		//create the attributes storage to hold the attribute pairs:
		int[] aryDim = new int[] {attrBuffer.size(), 2};
		// This creates a String[n][2], which toArray fills with the buffer's pairs. An empty
		// buffer gives a zero-length array.
		String[][] attrs = (String[][])java.lang.reflect.Array.newInstance(String.class, aryDim);
		attrBuffer.toArray(attrs);

		return attrs;
	}

	/**
	 * skips over one attribute in the attribute stream without decompressing it.
	 * @param spec The specification of the attribute from CSS.
	 * @param decomp The decompressor for the stream.
	 * @param lexicon The lexicon to look up words in.
	 * @return An empty string. 
	 */
	public static String skipAttributeValue (com.quavaza.data.css.AttributeSpec spec, com.quavaza.data.compression.PositiveIntegersCompressor decomp, com.quavaza.data.BasicLexicon lexicon)
	{
		//determine the attribute value from the stream:
		switch (spec.getType()) {
			// This must consume exactly what decodeAttributeValue would for the same spec, or
			// every later value in the stream is misread.
			case 0: //words from the lexicon
				if (decomp.usesVariableLength()) {
					//this is a number representing which word this is:
					while (decomp.readInt() != lexicon.getEndMarker())
					{
						//skip over words until the end marker is reached:
					}
				} else while (decomp.readInt() - 1 != lexicon.getEndMarker())
					{
						//skip over words until the end marker is reached:
					}
				break;

			case 1: //a number
				//is the stream optimized with UTF8?
				if(decomp instanceof com.quavaza.data.compression.UTF8Compressor)
					//yes, read the value in UTF8 form to skip it:
					decomp.readInt();

				else
					//no, the number is in a fixed length bit field, skip it:
					decomp.setCurrentBitsetIndex(decomp.getCurrentBitsetIndex()+spec.getLength());
				break;

			case 2: //a boolean
			
				//is the stream optimized with UTF8?
				if(decomp instanceof com.quavaza.data.compression.UTF8Compressor)
					//yes, read the value in UTF form to skip it:
					decomp.readInt();

				else
					//no, there is only one bit for the value:
					decomp.setCurrentBitsetIndex(decomp.getCurrentBitsetIndex()+1);

				break;
		}

		// Unknown types consume nothing, matching decodeAttributeValue.
		return "";
	}
	
	/**
	 * Only serializable state is restored. contentDecompressor and contentFile stay null until
	 * openContentFile and a load, and nextNode and hasMoreContent need the decompressor.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException 
	{
		in.defaultReadObject();

	    //initialize transient fields:
		spacePending = false;
		// These vectors are recreated because they are transient. nextNode needs both.
		attributeBuffer = new java.util.Vector(20);
		pendingNodes = new java.util.Vector(20);		
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException 
	{
		// Transient fields are not written, so the open file and loaded content do not travel with
		// the object.
		out.defaultWriteObject();
	}
	
	/**
	 * gets the lexicon to display text with.
	 * @return The resource's lexicon.
	 */
	public com.quavaza.data.BasicLexicon getPresentationLexicon()
	{
		return presentationLexicon;
	}

    /**
     * gets the next node delivered as the resource is navigated.
     * @param mgr The CSS attributes manager to decode attribute streams with.
     * @param elementStack Array of open start tag nodes, new elements will be pushed here, closed elements popped out. Is NOT cleared by the method.
     * @return The next node, or null if there is no more content. May be start, end, or text node.
     */
	public com.quavaza.data.nodes.Node2 nextNode(com.quavaza.data.css.AttributesManager mgr, com.quavaza.data.nodes.StartTagNodeStack elementStack)
	{
		// Words left over from a start tag's displayContents are delivered before any more of the
		// stream is read.
		com.quavaza.data.nodes.Node2 nextNode = null;

		//are there more nodes pending from say converting a content tag to text?
		if(!pendingNodes.isEmpty())
		{
			//yes, deliver the next node in the pending list:
			nextNode = (com.quavaza.data.nodes.TextNode)pendingNodes.get(0);
			pendingNodes.remove(0);
			return nextNode;
		}

		//decompress nodes until one is returned or there are no more nodes:
		int nodeIndex;
		String token;
		boolean spaceBeforeThisToken = false, delivered = false;
		String[][] attrs;
		// Space markers set a flag for the next token and are not delivered themselves.
		while(!delivered && hasMoreContent())
		{
			//decompress the next token in the commpressed stream:
			if(contentDecompressor.usesVariableLength())
				nodeIndex = contentDecompressor.readInt();
			else
				nodeIndex = contentDecompressor.readInt() - 1;

			//does this token represent a space?
			if(nodeIndex == presentationLexicon.getSpaceMarker())
			{
				spaceBeforeThisToken = true;
				continue;
			}
			// Tokens starting with "$$" open an element and carry "tag;class;type" after the
			// prefix; only the tag is required. Tokens starting with "##" close an element, and
			// anything else is a word.
			token = presentationLexicon.getWord(nodeIndex);

			//is this token a text or node start token?
			if(token != null && token.startsWith("$$"))
			{
				//get the attributes for this node:
				attrs = decodeAttributes(token, mgr , contentDecompressor, presentationLexicon, attributeBuffer);

				//find and extract the name of the node type for the token:
				String nodeTypeName = token.substring(2, token.indexOf(';') < 0 ? token.length() : token.indexOf(';'));

				//create and deliver the node:
				nextNode = new com.quavaza.data.nodes.StartTagNode(nodeTypeName, attrs, !spaceBeforeThisToken);
				//push node to stack:
				elementStack.push((com.quavaza.data.nodes.StartTagNode)nextNode);
				// A start tag drops any space left pending by an earlier element's display
				// contents.
				spacePending = false;

				//check whether we need to display the tags textual contents:
				String displayCnts = mgr.resolveProperty(elementStack,"displayContents");
				// This is resolved after the push, so the new element's own properties take part.
				if (displayCnts != null && displayCnts.length() > 0)
				{
					//yes, reset the pending nodes and break up the display content into words:
					pendingNodes.clear();
					// Runs of whitespace collapse. Contents made only of whitespace give no words,
					// but the start tag is still delivered.
					java.util.StringTokenizer toker = new java.util.StringTokenizer(displayCnts, " \t\r\n\f");
					//create the pending nodes:
					while(toker.hasMoreTokens())
					{
						com.quavaza.data.nodes.TextNode tn = new com.quavaza.data.nodes.TextNode(toker.nextToken());
						// spacePending is false at this point, so every word is marked with
						// setSpaceBefore(true).
						tn.setSpaceBefore(!spacePending);
						pendingNodes.add(tn);
						spacePending = false;
					}

					//should we add a space after for the next node?
					switch (displayCnts.charAt(displayCnts.length() - 1))
					{
						// Trailing whitespace means no space is pending after the words. Any other
						// last character leaves one pending. charAt is safe because the length was
						// checked to be above zero.
						case ' ':
						case '\n':
						case '\r':
						case '\t':
						case '\f':
							spacePending = false;
							break;
						default:
							spacePending = true;
					}
				}
				// The start tag itself goes out now. Its display-content words follow on later
				// calls.
				delivered = true;

			}
			else 
				if (token != null && token.startsWith("##"))
			{
				//found the start of an end tag node:
				//find and extract the name of the node type for the token:
				String nodeTypeName = token.substring(2);

				//use the name of the open element if there is one:
				if(!elementStack.isEmpty())
					nodeTypeName = ((com.quavaza.data.nodes.StartTagNode)elementStack.pop()).getTagName();

				// The popped open element supplies the name, whatever the "##" token says. The
				// token's name is used only when the stack is empty.
				nextNode = new com.quavaza.data.nodes.EndNode(nodeTypeName);

				spacePending = false;
				delivered = true;
			}
			else
			{
				//found a text token, create text node from the token:
				nextNode = new com.quavaza.data.nodes.TextNode(token);
				((com.quavaza.data.nodes.TextNode)nextNode).setSpaceBefore(!spaceBeforeThisToken);
				// As with start tags, the flag passed is the negation of whether a space marker
				// came right before.
				delivered = true;
			}

		}

		// This is null when the stream ends, including when only space markers were left.
		return nextNode;
	}
	
	/**
	 * opens the resource content file.
	 * @param file The resource file to open as a random access file for loading content fragments.
	 */
	public void openContentFile(java.io.File file) throws java.io.FileNotFoundException
	{
		contentFile = new java.io.RandomAccessFile(file, "r");
	}

	/**
	 * Loads the compressed content bits from the file into the resource's decompression buffer.
	 * @param firstBit the index of the first bit to load from the compressed content file
	 * @param lastBit The index of the last bit to load from the content file.
	 * @return true if the bits could be loaded, false otherwise.
	 */
	public boolean loadContentBits(int firstBit, int lastBit)
	{
		// lastBit is clamped to the file's size, but firstBit is not.
		boolean success = false;

		//adjust position so that it doesn't fall outside the available content:
		if(lastBit > contentFileNumBits) 
			lastBit = contentFileNumBits;

		//do we need to create a decompression buffer?
		//the length is padded by a few extra bits:
		int numIntBits = lastBit-firstBit+14; 
		// The constructor takes a bit count, as ensureCapacity shows with numBytes * 8. The
		// padding gives 14 spare bits. For example, loading bits 20 to 100 needs 94.
		if(contentDecompressor == null) 
		{
			//yes, create one at a reasonable starting size, or enough to load the content being loaded:
			contentDecompressor = new com.quavaza.data.compression.UTF8Compressor(Math.max(defaultBufferSize, numIntBits));

		} else
			//yes, does the buffer need to be resized?
			if(contentDecompressor.getBytesForBits().length * 8 < numIntBits)
				//yes, resize it to contain enough bits:
				contentDecompressor.setMaxNumBits(numIntBits);

		//calculate the range of bytes to load from the file:
		int firstByte = (firstBit/8);
		// Whole bytes are read, from firstBit/8 through (lastBit-1)/8. For example, bits 20 to 100
		// read bytes 2 to 12, which is 11 bytes.
		int lastByte = ((lastBit-1)/8);

		try 
		{
			System.currentTimeMillis();

			//seek to the beginning of the decompression in the file:
			contentFile.seek(firstByte);
			//read from the file until enough data is read:
			int bytesRead = 0;
			// read may return fewer bytes than asked, so it repeats until the whole span is in the
			// buffer.
			int bytesToRead = lastByte-firstByte+1;
			while(bytesRead < bytesToRead)
				bytesRead += contentFile.read(contentDecompressor.getBytesForBits(), bytesRead, bytesToRead-bytesRead);

			//shift the decompression bits to the beginning of the array:
			contentDecompressor.loadBytes(contentDecompressor.getBytesForBits(), -(firstByte)*8, lastBit-firstBit+(firstBit-(firstByte)*8));

			//shift the decompression bit index to the beginning of the section we want to read:
			contentDecompressor.advanceBitsetIndex(firstBit);

			//loading was a success:
			return true;
		}
		catch(java.io.IOException ex)
		{
			//there was a problem in loading the content:
			Logger.warnWithThrowable("Could not read resource content file.", ex);
		}

		// This is reached only after an IOException. The success path returns true inside the try.
		return success;
	}

    /**
     * makes sure the resource's decompression buffer holds a number of bytes.
     * @param numBytes The number of bytes the buffer must be able to hold.
     */
	public void ensureCapacity(int numBytes) 
	{
		// The old decompressor is replaced, not resized, so any loaded content is dropped.
		if(contentDecompressor == null || contentDecompressor.getBytesForBits().length < numBytes)
			//yes, create one large enough for the requested number of bytes:
			contentDecompressor = new com.quavaza.data.compression.UTF8Compressor(numBytes * 8);
	}

    /**
     * whether there are more node tokens to read from the compressed content stream.
     * will report false if the compressed content stream is at or past its end.
     *
     */
	public boolean hasMoreContent()
	{
		// Call only after content has been loaded, because contentDecompressor is null before
		// that.
		return contentDecompressor.getCurrentBitsetIndex() < contentDecompressor.getMaxNumBits();
	}

	/**
	 * Moves the decompression index of this resource to the justifying point at or before a bit position in the content file.
	 * @param bitPosition the bit position to move to.
	 * @return true if successful, false if not.
	 */
	public boolean seekToBit(int bitPosition)
	{
		// Starts are stored in bytes, so the bit position is divided by 8. When there is no exact
		// match, the mark before the insertion point is used. For example, with starts {0,100,250}
		// and bit 1000 (byte 125), the search gives -3, which maps to mark 1.
		int justifyingPoint = justifyingPointStarts.binarySearch(0, justifyingPointStarts.size(), bitPosition/8);
			//is the mark not found?
			if(justifyingPoint < 0) 
				justifyingPoint = (-justifyingPoint)-2;

			// A position before the first mark snaps to mark 0.
			if(justifyingPoint == -1) 
				justifyingPoint = 0;

			//seek to the location:
			if(justifyingPoint >= 0)
			{
				// The end is the following start when justifyingPointStarts still has one,
				// otherwise the end of the file.
				loadContentBits(justifyingPointStarts.getValue(justifyingPoint)*8, justifyingPointStarts.isIndexInRange(justifyingPointStarts.getCurrentBitsetIndex()+justifyingPointStarts.getBitsPerValue()-1) ? 
															      justifyingPointStarts.readInt()*8 : 
															      contentFileNumBits);

				//the following space is not output if the content tag is at the first word in the segment:
				spacePending = false;

				// The result of loadContentBits is not checked. true only means a justifying point
				// was chosen.
				return true;
			}

		return false;
	}

    /**
     * loads content from a start bit up to the justifying point at or before an end bit.
     * @param startBit the first bit to load.
     * @param endBit the bit position to load up to.
     * @return true if the content could be loaded, false if not.
     */
    public boolean loadBitRange(int startBit, int endBit)
    {
        //clamp to the end of the content file:
        if(endBit > contentFileNumBits)
            return loadContentBits(startBit, contentFileNumBits);

        //find the relative position of the jump mark just before the requested location:
        int jmpMark = justifyingPointStarts.binarySearch(0, justifyingPointStarts.size(), endBit/8);
        //is the mark not found?
        if(jmpMark < 0)
            jmpMark = (-jmpMark)-2;

        //seek to the jump mark:
        return jmpMark >= 0 ? loadContentBits(startBit, justifyingPointStarts.getValue(jmpMark)*8) : false;
    }


    /**
     * creates a copy of this resource section,
     * cloning the justifying points and lexicon.
     */
    @Override
    public Object clone()
    {
        // The cast requires this object to be a ResourceBody. Any other class throws
        // ClassCastException here.
        ResourceBody clonedRsrc = null;
        try
        {
            // The copy is shallow. contentFile stays shared, so closing it through one copy closes
            // it for the other.
            clonedRsrc = (ResourceBody)super.clone();

            //clear other things that were cloned from the super class:
            clonedRsrc.contentDecompressor = null;

            //clone other things that need special object referencing / cloning:
            if(justifyingPointStarts != null)
                clonedRsrc.justifyingPointStarts = (com.quavaza.data.compression.FixedBitWidthCompressor)justifyingPointStarts.clone();
            // The lexicon and justifying points are cloned, so the copy does not share them. The
            // static attribute context and flags are still shared.
            if(presentationLexicon != null)
                clonedRsrc.presentationLexicon = (com.quavaza.data.BasicLexicon)presentationLexicon.clone();

            // These get fresh vectors so the copies never share pending nodes or attribute pairs.
            clonedRsrc.attributeBuffer = new java.util.Vector(20);
            clonedRsrc.pendingNodes = new java.util.Vector(20);

        } catch(CloneNotSupportedException ex) {}

        // This is null if super.clone threw CloneNotSupportedException.
        return clonedRsrc;
    }

    /**
     * Failures on close are ignored, and the reference is kept.
     */
    public void closeContentFile()
    {
        if(contentFile != null)
            try
            {
                contentFile.close();

            } catch(java.io.IOException ex) {};
    }

    /**
     * Determines whether a text position in the resource's compressed content is
     * is farther into the resource than the the last text position (justifying
     * point) in the resource.
     * @param txtPos The text position to see if it is past the data available in
     * one segment from rewindToStart() method call.
     * @return true if the given text position is beyond that available after
     * a rewindToStart(), false if within.
     */
    public boolean isBeyondLastStart(int txtPos)
    {
        // With fewer than two justifying points this is always true. Otherwise it compares against
        // the last start in bits. For example, a last start of byte 250 gives bit 2000.
        return justifyingPointStarts.size() < 2 || txtPos >= justifyingPointStarts.getValue(justifyingPointStarts.size()-1)*8;
    }

    /**
     * Loads compressed data for a text node into memory.
     * @param startBit bit position in the content file of first text node to load.
     * @param endBit position of last bit of compressed data to load for a text
     * node.
     * @return true if successful at finding the justifying point segment, false if
     * not.
     */
    public boolean loadSegment(int startBit, int endBit)
    {
        // Only the start snaps back to the mark at or before startBit, while endBit is used as
        // given. The result is false only when startBit lies before the first mark.
        boolean success = false;

        //find the relative position of the jump mark just before the requested location:
        int jmpMark = justifyingPointStarts.binarySearch(0, justifyingPointStarts.size(), startBit/8);
        //is the mark not found?
        if(jmpMark < 0)
            jmpMark = (-jmpMark)-2;

        //seek to that start, as well as to the bit needed to place the decompression index on the text node we want to load:
        if(jmpMark >= 0)
        {
            loadContentBits(justifyingPointStarts.getValue(jmpMark)*8, endBit);

            //the following space is not output if the content tag is at the first word in the segment:
            spacePending = false;

            success = true;
        }

        return success;
    }

    /**
     * gets the resource data's internal text content decompressor so an outside
     * object can use it to do direct reads of content from it.
     * @return The resource's content decompressor.
     */
    public com.quavaza.data.compression.UTF8Compressor getContentDecompressor()
    {
        // This is the live decompressor. Reads through it move the same index that nextNode uses.
        return contentDecompressor;
    }

    /**
     * Determines whether a text position is in the first segment when
     * rewinding to the beginning of the resource.
     * @param txtPos The text position to see if it is past the data available
     * in one segment.
     * @return true if the given text position is available in the first
     * segment after a rewindToStart() method call, false if not.
     */
    public boolean isInFirstSegment(int txtPos)
    {
        // The first segment ends at the second justifying point. With fewer than two points,
        // everything is in it.
        return justifyingPointStarts.size() < 2 || txtPos < justifyingPointStarts.getValue(1)*8;
    }

    /**
     * Returns false in every case, even after seeking.
     */
    public boolean rewindToStart()
    {
       //seek to the first justifying point:
       if(justifyingPointStarts != null && justifyingPointStarts.getBytesForBits() != null && justifyingPointStarts.getBytesForBits().length > 0)
           seekToBit(justifyingPointStarts.getValue(0) * 8);
        return false;
    }

    /**
     * advances to the segment after the one containing a text position.
     * call rewindToStart() to go to the first segment, then call
     * this method to get the next one.
     * @param txtPos The current text position to find the next segment based off of.
     * @return true if successful, false if not.
     */
    public boolean seekNextSegment(int txtPos)
    {
        // An exact match moves to the following mark. Otherwise the insertion point is already the
        // first mark after txtPos. For example, with starts {0,100,250} and byte 125, the search
        // gives -3, which maps to mark 2.
        boolean success = false;

        //find the relative position of the jump mark just before the requested location:
        int jmpMark = justifyingPointStarts.binarySearch(0, justifyingPointStarts.size(), txtPos/8);
        //is the mark NOT found?
        if(jmpMark < 0)
            jmpMark = (-jmpMark)-1;
        else
            //yes, we need to increment it so that the next higher mark can be found:
            jmpMark++;

        // This is false when txtPos is already in the last segment.
        if(jmpMark < justifyingPointStarts.size())
        {
            //seek to that start, as well as to the bit needed to place the decompression index on the text node we want to load:
			seekToBit(justifyingPointStarts.getValue(jmpMark)*8);

            //the following space is not output if the content tag is at the first word in the segment:
            spacePending = false;

            success = true;
        }

        return success;
    }

    /**
     * gets the size of this resource's content in bits.
     * @return The size of the compressed content stream in bits.
     */
    public int getContentSize()
    {
        return contentDecompressor.getRelativeBitsetIndex();
    }
}
