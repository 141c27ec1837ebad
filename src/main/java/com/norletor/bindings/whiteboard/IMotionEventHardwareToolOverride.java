/*
 * Supplies a tool type, color index, and tool-sense vendor, product and blob.
 */
package com.norletor.bindings.whiteboard;

public interface IMotionEventHardwareToolOverride
{
	public int getToolType();
	public int getPreferredToolColorIndex();
	public int getToolSenseToolVendorId();
	public int getToolSenseToolProductId();
	public byte[] getToolSenseToolBlob();
}
