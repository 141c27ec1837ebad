package com.norletor.bindings.cwbdocument;

import android.graphics.Bitmap;

import java.util.UUID;

/**
 * This holds a pattern bitmap with its id and owns at most one native data block, which is freed
 * by dispose, finalize or replacement.
 */
public class TiledPatternData
{
	/* Public Construction and Destruction Methods */
	public TiledPatternData(UUID pattern_id, Bitmap pattern)
	{
		_pattern_id = pattern_id;
		_pattern = pattern;
		_native_pattern_data = 0;
	}

	// Release any native data if not already free
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// The field is zeroed after freeing, so an explicit dispose followed by finalization frees
		// the block only once.
		dispose();
	}

	/*
	 * Call to have this Pattern Data freed immediately and not wait for garbage
	 * collection. Note: Some of this data can be a lot so you may want to
	 * consider this if you are in loops and creating hundreds or thousands
	 * potentially of these.
	 */
	public void dispose()
	{
		if (_native_pattern_data != 0)
			freeNativePatternData(_native_pattern_data);

		_native_pattern_data = 0;
	}

	/* Public Control and Access Methods */
	/* get the UUID that this pattern will represent */
	public UUID getPatternId()
	{
		return _pattern_id;
	}

	public String getPatternIdString()
	{
		// This throws NullPointerException if the object was constructed with a null id.
		return _pattern_id.toString();
	}

	/* Get the Pattern this is associated with */
	public Bitmap getPattern()
	{
		return _pattern;
	}

	public void setNativePatternData(long nativePatternData)
	{
		// Any block already held is freed first, and this object then owns the new one.
		if (_native_pattern_data != 0)
			freeNativePatternData(_native_pattern_data);

		_native_pattern_data = nativePatternData;
	}

	public long getNativePatternData()
	{
		// The returned block stays owned by this object.
		return _native_pattern_data;
	}
	// Native Methods
	private static native void freeNativePatternData(long handle);
	// Private Data Members
	UUID _pattern_id;
	Bitmap _pattern;
	long _native_pattern_data;
}
