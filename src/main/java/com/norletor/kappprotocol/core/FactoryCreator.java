/*
 * Loads the native library when the class loads and hands out a new factory bridge on each call.
 */
package com.norletor.kappprotocol.core;

public class FactoryCreator {
	
	static {		
		System.loadLibrary("FendeVioProtocol");
	}
	
    public static IFactory Create()
	{ return new FactoryBridge(); }
    
    public static ISnapshotFactory CreateSnapshotFactory()
    { return new SnapshotFactoryBridge(); }
}
