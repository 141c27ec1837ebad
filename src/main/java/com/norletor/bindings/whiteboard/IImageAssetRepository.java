package com.norletor.bindings.whiteboard;

import java.io.IOException;
import java.io.InputStream;

/**
 * A repository of standard image assets.
 *
 * @see IWorkspace
 * @see IAnnotationList
 */
public interface IImageAssetRepository
{
	/**
	 * A simple container for an image asset.  This contains the details required to retrieve an image asset from the {@link IImageAssetRepository}.
	 */
	static class AssetEntry {
		/**
		 * The fields are package-private and set only by the package-private constructor. Entries
		 * are therefore created inside this package, such as by ImageAssetRepository.
		 */
		public String getPath()
		{
			return _path;
		}

		public String getFileName()
		{
			return _fileName;
		}

		public String imageResourceUUID()
		{
			return _imageResourceUUID;
		}

		/**
		 * Joins the path and file name with "/", the separator AssetManager paths use. For
		 * example, path "icons" and file "pen.png" give "icons/pen.png".
		 */
		public String getFullyQualifiedFileName()
		{
			return _path + "/" + _fileName;
		}

		/**
		 * Returns a new entry holding the same three strings. Later changes to the package-private
		 * fields of either entry do not affect the other.
		 */
		public AssetEntry makeCopy()
		{
			return new AssetEntry( _path, _fileName, _imageResourceUUID );
		}

		/**
		 * ImageAssetRepository passes a lowercased file name, without its last extension, as
		 * imageResourceUUID.
		 */
		AssetEntry(String path, String filename, String imageResourceUUID)
		{
			_path = path;
			_fileName = filename;
			_imageResourceUUID = imageResourceUUID;
		}

		String _path;
		String _fileName;
		String _imageResourceUUID;
	}

	/**
	 * Checks if an {@link AssetEntry} exists in the repository for a {@code imageResourceUUID}.
	 *
	 * @param imageResourceUUID the {@code imageResourceUUID} to query.
	 * @return {@code true} if there is an {@link AssetEntry} with the given {@code imageResourceUUID}.
	 */
	boolean contains(String imageResourceUUID);

	/**
	 * Checks if the repository contains any {@link AssetEntry}.
	 *
	 * @return {@code true} if the repository is empty.
	 */
	boolean isEmpty();

	/**
	 * Retrieves the {@link AssetEntry} for a {@code imageResourceUUID}.
	 *
	 * @param imageResourceUUID the {@code imageResourceUUID} to query.
	 * @return an {@link AssetEntry} for the {@code imageResourceUUID}, or {@code null} if none exist in the repository.
	 */
	AssetEntry getEntry(String imageResourceUUID);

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
	InputStream getInputStream(String imageResourceUUID) throws IOException;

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
	InputStream getInputStream(AssetEntry entry) throws IOException;
}
