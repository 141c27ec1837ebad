/*
 * Gets and sets the encoding format; each format constant carries a numeric code, 0 or 1.
 */
package com.norletor.kappprotocol.core;

public interface ILocalInputSinkConfigurator {
	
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
