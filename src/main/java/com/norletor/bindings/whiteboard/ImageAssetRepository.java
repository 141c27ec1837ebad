package com.norletor.bindings.whiteboard;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A repository of standard image assets.
 *
 * @see IWorkspace
 * @see IAnnotationList
 */
public class ImageAssetRepository implements IImageAssetRepository
{
	/**
	 * Keys are file names lowercased and stripped of their last extension. A reader running during
	 * setAssetManager can see an empty or partly filled map, because the map is cleared before it
	 * is refilled.
	 */
	AssetManager _assetManager;
	ConcurrentMap<String, AssetEntry> _assetMap = new ConcurrentHashMap<String, AssetEntry>();
	String _assetDirsListingFile = "cwb_image_asset_dirs.txt";

	/**
	 * Sets the Android {@link AssetManager}.
	 * <br>Calling this method resets the contents of the repository.
	 *
	 * @param assetManager the {@link AssetManager} of the Android framework.
	 * @see IWorkspace
	 * @see android.content.res.AssetManager#open(String fileName)
	 */
	public void setAssetManager( AssetManager assetManager )
	{
		// Reuses the listing file name set most recently, which is not always the default if the
		// two-argument overload was called earlier.
		setAssetManager( assetManager, _assetDirsListingFile );
	}

	/**
	 * Sets the Android {@link AssetManager}.
	 * <br>Calling this method resets the contents of the repository.
	 *
	 * @param assetManager the {@link AssetManager} of the Android framework
	 * @param assetManifestResourceName the name of the asset resource containing the manifested list of asset directories within the application's {@code assets} resource.
	 * @see android.content.res.AssetManager#open(String fileName)
	 */
	public void setAssetManager( AssetManager assetManager, String assetManifestResourceName )
	{
		// The map is cleared first, so a null manager or an empty listing name leaves the
		// repository empty.
		_assetMap.clear();
		_assetManager = assetManager;
		_assetDirsListingFile = assetManifestResourceName;

		if( _assetManager != null && ! _assetDirsListingFile.isEmpty() )
		{
			ArrayList<String> dirPaths = readAssetDirs();
			populateAssetMap( dirPaths );
		}
	}

	public boolean contains( String imageResourceUUID )
	{
		return _assetMap.containsKey( imageResourceUUID );
	}

	public boolean isEmpty()
	{
		return _assetMap.isEmpty();
	}

	/**
	 * Retrieves the {@link AssetEntry} for a {@code imageResourceUUID}.
	 *
	 * @param imageResourceUUID the {@code imageResourceUUID} to query.
	 * @return an {@link AssetEntry} for the {@code imageResourceUUID}, or {@code null} if none exist in the repository.
	 */
	@Override
	public AssetEntry getEntry( String imageResourceUUID )
	{
		AssetEntry e = _assetMap.get( imageResourceUUID );
		return ( e == null ) ? null : e;
	}

	/**
	 * Opens a stream for reading from an image asset.
	 *
	 * @param imageResourceUUID the {@code imageResourceUUID} to query.
	 * @return an {@link InputStream} through which to read the image asset data, or {@code null} if no assets exist matching the {@code imageResourceUUID}.
	 *
	 * @throws IOException if the asset is listed in the repository, but cannot be retrieved.
	 * @see java.io.InputStream
	 * @see android.graphics.BitmapFactory#decodeStream(InputStream stream)
	 */
	@Override
	public InputStream getInputStream( String imageResourceUUID ) throws IOException
	{
		// Lookup does not lowercase its argument, so a query in upper or mixed case misses a
		// stored key and returns a null stream.
		return getInputStream( _assetMap.get( imageResourceUUID ) );
	}

	/**
	 * Opens a stream for reading from an image asset represented by an {@link AssetEntry}.
	 *
	 * @param entry the {@link AssetEntry} object representing the image asset entry.
	 * @return an {@link InputStream} through which to read the image asset data, or {@code null} if no assets exist with the {@code entry}.
	 *
	 * @throws IOException if the asset is listed in the repository, but cannot be retrieved.
	 * @see java.io.InputStream
	 * @see android.graphics.BitmapFactory#decodeStream(InputStream stream)
	 */
	@Override
	public InputStream getInputStream( AssetEntry entry ) throws IOException
	{
		InputStream inStream = null;

		// A null entry or a missing manager returns null instead of throwing. Failures inside
		// open() propagate as IOException.
		if ( entry != null && _assetManager != null )
			inStream = _assetManager.open( entry.getFullyQualifiedFileName(),
			                               AssetManager.ACCESS_STREAMING );
		return inStream;
	}


	void populateAssetMap( ArrayList<String> dirPaths )
	{
		for( String currentDirPath : dirPaths )
		{
			try
			{
				String[] currentDirAssetList = _assetManager.list(currentDirPath);
				if (currentDirAssetList == null) continue; // skips an unlistable path

				for (String fileName : currentDirAssetList)
				{
					// Derives the key from the name. "Star.PNG" becomes "star", "a.b.png" becomes
					// "a.b", and a name with no dot is used whole, lowercased.
					int lastDotIndex = fileName.lastIndexOf(".");
					if (lastDotIndex == -1)
						lastDotIndex = fileName.length();

					String imageResourceUUID = fileName.substring(0, lastDotIndex).toLowerCase();
					AssetEntry entry = new AssetEntry( currentDirPath, fileName, imageResourceUUID );

					// put() overwrites an existing key. When the same key appears in several
					// directories, the directory listed later in the manifest wins.
					_assetMap.put( imageResourceUUID, entry );
				}
			}
			catch (Exception ignored)
			{
				// ignore...
				// maybe this dir does not exist
			}
		}
	}

	ArrayList<String> readAssetDirs()
	{
		if( _assetManager == null )
			return new ArrayList<String>();

		ArrayList<String> dirPaths = null;

		try
		{
			InputStream inStream = _assetManager.open(_assetDirsListingFile,
			                                          AssetManager.ACCESS_STREAMING );

			BufferedReader r =
					new BufferedReader(new InputStreamReader(inStream));

			dirPaths = new ArrayList<String>();

			// Each non-blank line is taken as one directory path relative to the assets root.
			// Lines are not trimmed, so surrounding spaces stay in the path.
			while( r.ready())
			{
				String line = r.readLine();

				if( ! line.isEmpty() )
					dirPaths.add(line);
			}

			r.close();
		}
		catch(Exception e)
		{
			// Any failure while reading the manifest discards lines already read and returns an
			// empty list. A missing manifest therefore just leaves the repository empty.
			dirPaths = new ArrayList<String>();
		}

		return dirPaths;
	}
}
