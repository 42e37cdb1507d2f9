// Stand-in for the shrunken XZ library's input stream: hands on to org.tukaani.xz.XZInputStream.
package org.tukaani.xz;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decompresses an XZ stream.
 */
public class q extends FilterInputStream {

	/**
	 * @param in the compressed stream
	 * @param memoryLimit the most memory the decoder may use, in KiB
	 */
	public q(InputStream in, int memoryLimit) throws IOException {
		super(new XZInputStream(in, memoryLimit));
	}
}
