/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The extern object of the built-in buffer class.
 */
package com.zenvenex.stdlib;

public class ABuffer {
	private byte[] buffer = new byte[0];

	public byte[] getBuffer() { return buffer; }

	public void setBuffer(byte[] buffer) { this.buffer = buffer; }
}
