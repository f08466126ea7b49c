/*
 * Identifies a process or node by a format ID and two byte arrays.
 */
package com.galvedor.txp;

public interface ITXPid {
	
	public byte[] getNodeQualifier();
	
	public int getFormatID();

	public byte[] getGlobalProcessID();
	
}
