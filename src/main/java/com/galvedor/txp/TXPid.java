package com.galvedor.txp;

import java.util.Arrays;
import java.util.Objects;

/**
 * The id of a process or of a node's branch of it, as in an XA Xid: a format id, 
 * a global process id and a node qualifier. Equal to any ITXPid with the same three.
 */
public class TXPid implements ITXPid {
	
	private final int formatID;
	private final byte[] globalProcessID;
	private final byte[] nodeQualifier;
	
	public TXPid(int formatID, byte[] globalProcessID, byte[] nodeQualifier) {
		this.formatID = formatID;
		// The arrays are kept and returned as given; changing one alters equals and hashCode, and
		// a pid used as a map key is then lost.
		this.globalProcessID = globalProcessID;
		this.nodeQualifier = nodeQualifier;
	}
	
	public byte[] getNodeQualifier() {
		return nodeQualifier;
	}
	
	public int getFormatID() {
		return formatID;
	}

	public byte[] getGlobalProcessID() {
		return globalProcessID;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ITXPid)) {
			return false;
		}
		ITXPid pid = (ITXPid) o;
		return formatID == pid.getFormatID() 
				&& Arrays.equals(globalProcessID, pid.getGlobalProcessID()) 
				&& Arrays.equals(nodeQualifier, pid.getNodeQualifier());
	}
	
	@Override
	public int hashCode() {
		// Another ITXPid equal to this one must hash the same way for map lookups to meet it.
		return Objects.hash(formatID, Arrays.hashCode(globalProcessID), Arrays.hashCode(nodeQualifier));
	}
	
	@Override
	public String toString() {
		// Bytes are decoded with the default charset; a process's second branch reads as
		// format:uuid:2.
		return formatID + ":" + new String(globalProcessID) + ":" + new String(nodeQualifier);
	}
	
}
