/*
 * Gets and sets the snapshot encoding format, whose two constants carry codes 0 and 1.
 */
package com.norletor.kappprotocol.core;

public interface ISnapshotCreatorConfigurator {
	public enum EncodingFormat
	{
		Version_1 (0),
		Version_2 (1);
		
		EncodingFormat(int v) { this.v = v; }
        int v;
	}
	
	void setEncodingFormat(EncodingFormat format);
	EncodingFormat getEncodingFormat();
}
