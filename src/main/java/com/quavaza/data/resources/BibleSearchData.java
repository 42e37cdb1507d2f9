/*
 * Search data that also loads its own helper file and keeps its bytes in memory; those bytes are
 * transient and must be loaded again after deserialization.
 */
package com.quavaza.data.resources;

/**
 * search data stored for a Bible, with the data of its helper file.
 */
public class BibleSearchData extends ResourceSearchData
{
	//serialVersionUID
	private static final long serialVersionUID = -2784424417436512236L;

	//bytes of the helper file:
	protected transient byte[] helperData;

	/**
	 * @return The object that loads the helper file, which is this search data.
	 */
	public BibleSearchData getHelper()
	{
		return this;
	}

	/**
	 * reads the helper file and closes it.
	 * @param file The helper file.
	 * @param length The number of bytes to read.
	 */
	public void load(java.io.RandomAccessFile file, int length) throws java.io.IOException
	{
		try
		{
			// The array is replaced before reading, so a short file leaves it partly filled after
			// readFully throws EOFException; the file is closed either way.
			helperData = new byte[length];
			file.readFully(helperData);
		} finally
		{
			file.close();
		}
	}
}
