package com.jalsalix.aussomserver.docs;

import com.zenvenex.Engine;

/**
 * Writes the doc of the classes that one parsed script file declares.
 */
public interface DocWriterInt {
	String writeDoc(Engine eng, String fileName) throws Exception;
}
