package com.fendevio.protocol;

import com.fendevio.core.StringComparer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**	<p>Contains information about the kapp board model.
 */
public class KappBoardModelInfo
{
	/**	The name of this board model.
	 */
	public final String name;

	/**	The make/model part number.
	 */
	public final long makeModelPartNumber;

	/**	The serial number's product code.
	 */
	public final String serialNumberProductCode;

	/**	The serial number's vendor code.
	 */
	public final String serialNumberVendorCode;

	/**	The physical width of the board.
	 */
	public final int physicalWidth;

	/**	The physical height of the board.
	 */
	public final int physicalHeight;

	/**	The level.
	 */
	public final int level;

	/**	Whether the model is or is not analog.
	 */
	public final boolean analog;

	/**	The filename extension to use for diagnostic data.
	 */
	public final String diagnosticDataFilenameExtension;

	/**	The content type to use for diagnostic data.
	 */
	public final String diagnosticDataContentType;

	/**	The protocol upgrade supported firmware version.
	 */
	public final int protocolUpgradeSupportedFirmwareVersion;

	/**	The post-processing to use for the diagnostic data.
	 */
	public final int diagnosticDataPostProcessing;

	/**	<p>The constructor.
	 *
	 *	@param  name The name of the kapp board model.
	 *	@param  makeModelPartNumber		The make/model part number.
	 *	@param  serialNumberProductCode
	 *              The serial number's product code.
	 *	@param  serialNumberVendorCode
	 *		The serial number's vendor code.
	 *  @param  physicalWidth
	 *		The physical width of the board.
	 *  @param  physicalHeight
	 *		The physical height of the board.
	 *  @param  level
	 *              The level.
	 *  @param  analog
	 *              Whether the model is or is not analog.
	 */
	public KappBoardModelInfo(
			final String name,
			final long makeModelPartNumber,
			final String serialNumberProductCode,
			final String serialNumberVendorCode,
			final int physicalWidth,
			final int physicalHeight,
			final int level,
			final boolean analog)
	{
		// The defaults are compile-time constants, so they are inlined here. They hold their
		// values while MODELS is built, even though they are declared after it.
		this(name, makeModelPartNumber, serialNumberProductCode, serialNumberVendorCode,
			physicalWidth, physicalHeight, level, analog,
			DEFAULT_DIAGNOSTIC_DATA_FILENAME_EXTENSION, DEFAULT_DIAGNOSTIC_DATA_CONTENT_TYPE,
			DEFAULT_PROTOCOL_UPGRADE_MINIMUM_SUPPORTED_VERSION,
			DiagnosticDataPostProcessing.NONE);
	}

	/**	<p>The constructor.
	 *
	 *	@param  name The name of the kapp board model.
	 *	@param  makeModelPartNumber		The make/model part number.
	 *	@param  serialNumberProductCode
	 *              The serial number's product code.
	 *	@param  serialNumberVendorCode
	 *		The serial number's vendor code.
	 *  @param  physicalWidth
	 *		The physical width of the board.
	 *  @param  physicalHeight
	 *		The physical height of the board.
	 *  @param  level
	 *              The level.
	 *  @param  analog
	 *              Whether the model is or is not analog.
	 *  @param  diagnosticDataFilenameExtension
	 *              The filename extension to use for diagnostic data.
	 *  @param  diagnosticDataContentType
	 *              The content type to use for diagnostic data.
	 *  @param  protocolUpgradeSupportedFirmwareVersion
	 *              The protocol upgrade supported firmware version.
	 *  @param  diagnosticDataPostProcessing
	 *              The post-processing to use for the diagnostic data.
	 */
	public KappBoardModelInfo(
			final String name,
			final long makeModelPartNumber,
			final String serialNumberProductCode,
			final String serialNumberVendorCode,
			final int physicalWidth,
			final int physicalHeight,
			final int level,
			final boolean analog,
			final String diagnosticDataFilenameExtension,
			final String diagnosticDataContentType,
			final int protocolUpgradeSupportedFirmwareVersion,
			final int diagnosticDataPostProcessing)
	{
		this.name = name;
		// Only the low 32 bits are kept, so the stored value is always 0..4294967295, and -1 is
		// stored as 4294967295. hashCode relies on this: 4294967295 / 10 = 429496729 still fits in
		// an int.
		this.makeModelPartNumber = makeModelPartNumber & 0xffffffffL;
		this.serialNumberProductCode = serialNumberProductCode;
		this.serialNumberVendorCode = serialNumberVendorCode;
		this.physicalWidth = physicalWidth;
		this.physicalHeight = physicalHeight;
		this.level = level;
		this.analog = analog;
		this.diagnosticDataFilenameExtension = diagnosticDataFilenameExtension;
		this.diagnosticDataContentType = diagnosticDataContentType;
		this.protocolUpgradeSupportedFirmwareVersion = protocolUpgradeSupportedFirmwareVersion;
		this.diagnosticDataPostProcessing = diagnosticDataPostProcessing;
	}

	/*virtual*/
	public String toString()
	{
		return name;
	}

	/*virtual*/
	public boolean equals(Object o)
	{
		// Models are equal when their part numbers are equal. Name, dimensions and all other
		// fields are ignored.
		return o instanceof KappBoardModelInfo && makeModelPartNumber == ((KappBoardModelInfo)o).makeModelPartNumber;
	}

	/*virtual*/
	public int hashCode()
	{
		// Dividing by 10 gives equal hashes to equal part numbers. It also does so for part
		// numbers that differ only in the last decimal digit, as matchesPartNumber treats them.
		return (int)(makeModelPartNumber / 10);
	}

	/**	Determines if this part number matches.
	 *
	 *	@param  partNumber
	 *          The part number.
	 *
	 *	@return True if this part number matches.
	 */
	public boolean matchesPartNumber(long partNumber)
	{
		// The last decimal digit is ignored: 102449401 and 102449409 both give 10244940, so they
		// match.
		return (partNumber == makeModelPartNumber || partNumber / 10 == makeModelPartNumber / 10);
	}

	/**	The known make/model information.
	 */
	public static final KappBoardModelInfo[] MODELS = {
		new KappBoardModelInfo("kapp42", 102449401L, "K", "F03", 5591, 9035, 0, true,
			".SMZ", "application/octet-stream",
			Integer.MAX_VALUE, DiagnosticDataPostProcessing.XTEA),
		new KappBoardModelInfo("kapp84", 102595606L, "Z", "G01", 17811, 11529, 0, true,
			".SMZ", "application/octet-stream",
			Integer.MAX_VALUE, DiagnosticDataPostProcessing.XTEA),
		new KappBoardModelInfo("kappIQ", 102567706L, "P", "K01", 14770, 8308, 0, false,
		 	".zip", "application/zip",
			33685504, DiagnosticDataPostProcessing.NONE)
	};
	/**	Minimum supported firmware version.
	 */
	public static final int DEFAULT_PROTOCOL_UPGRADE_MINIMUM_SUPPORTED_VERSION = Integer.MAX_VALUE;
	/**	The default diagnostic data content type.
	 */
	public static final String DEFAULT_DIAGNOSTIC_DATA_CONTENT_TYPE = "application/zip";
	/**	The default diagnostic data filename extension.
	 */
	public static final String DEFAULT_DIAGNOSTIC_DATA_FILENAME_EXTENSION = ".zip";

	/**	Diagnostic data post-processing.
	 */
	public static class DiagnosticDataPostProcessing
	{
		/**	No post-processing.
		 */
		public static final int NONE = 0;
		/**	Post-processing using the XTEA algorithm.
		 */
		public static final int XTEA = 1;
	}

	/**	<p>Finds a known board model by its name.
	 *
	 *	@param  name
	 *              The name.
	 *
	 *	@return The known board model info; null if unknown.
	 */
	public static final KappBoardModelInfo modelByName(String name)
	{
		// Names compare case-insensitively. The first model in MODELS order wins, and null is
		// returned when none matches.
		for(final KappBoardModelInfo modelInfo : MODELS)
			if (StringComparer.InvariantCultureIgnoreCase.compare(modelInfo.name, name) == 0)
				return modelInfo;
		return null;
	}

	/**	<p>Finds a known board model by its part number.
	 *
	 *	@param  partNumber
	 *              The part number.
	 *
	 *	@return The known board model info; null if unknown.
	 */
	public static final KappBoardModelInfo modelByPartNumber(long partNumber)
	{
		// Returns the first model in MODELS order whose part number matches apart from its last
		// digit, or null.
		for(final KappBoardModelInfo modelInfo : MODELS)
			if (modelInfo.matchesPartNumber(partNumber))
				return modelInfo;
		return null;
	}

	/**	<p>Calculates the area of the board.
	 *
	 *	@return The width times the height, divided by 100.
	 */
	public double area()
	{
		// Both factors are widened to double before multiplying, so large dimensions cannot
		// overflow int. For kapp42, 5591 * 9035 / 100 = 505146.85.
		return (double)physicalWidth * (double)physicalHeight / 100;
	}

	/**	<p>Finds a known board model by its physical dimensions.
	 *
	 *	@param  width
	 *              The physical width.
	 *	@param  height
	 *              The physical height.
	 *
	 *	@return The exactly matching board model info, otherwise the
	 *		closest fitting known board model info.
	 */
	public static KappBoardModelInfo modelByPhysicalDimensions(int width, int height)
	{
		/*	Match an exact match.
		 */
		for(int x = 0; x < MODELS.length; ++x)
		{
			// An exact match on both dimensions wins before any fitting is tried, and the first
			// such model in MODELS order is returned.
			if (MODELS[x].physicalWidth == width &&
					MODELS[x].physicalHeight == height)
				return MODELS[x];
		}

		/*	Find the smallest one that width and height correspond with
		 *	or choose the one with dimensions closest to the largest needed.
		 */
		final ArrayList<KappBoardModelInfo> byWidth = new ArrayList<KappBoardModelInfo>(Arrays.asList(MODELS));
		// This sorts by width, then by part number, so that ties later are broken toward the
		// narrower model. The differences are taken as long so they cannot overflow.
		Collections.sort(byWidth, new Comparator<KappBoardModelInfo>()
		{
			public int compare(KappBoardModelInfo info1, KappBoardModelInfo info2)
			{
				long sign = (long)info1.physicalWidth - (long)info2.physicalWidth;
				if (sign == 0)
					sign = info1.makeModelPartNumber - info2.makeModelPartNumber;
				return sign < 0 ? -1 : sign > 0 ? 1 : 0;
			}
		});
		// This sorts by height, then by part number, and gives the same tie-breaking for the
		// height lists.
		final ArrayList<KappBoardModelInfo> byHeight = new ArrayList<KappBoardModelInfo>(Arrays.asList(MODELS));
		Collections.sort(byHeight, new Comparator<KappBoardModelInfo>()
		{
			public int compare(KappBoardModelInfo info1, KappBoardModelInfo info2)
			{
				long sign = (long)info1.physicalHeight - (long)info2.physicalHeight;
				if (sign == 0)
					sign = info1.makeModelPartNumber - info2.makeModelPartNumber;
				return sign < 0 ? -1 : sign > 0 ? 1 : 0;
			}
		});

		// The largest-area model is the fallback when no model fits both dimensions. On equal
		// areas the earlier one in MODELS is kept.
		KappBoardModelInfo closestModel = MODELS[0];
		for(int x = 1; x < MODELS.length; ++x)
			if (MODELS[x].area() > closestModel.area())
				closestModel = MODELS[x];
		// Removing from the end keeps the indexes of unvisited entries valid. What remains is
		// every model at least as wide as requested, still in sorted order.
		for(int x = byWidth.size() - 1; x >= 0; --x)
			if (byWidth.get(x).physicalWidth < width)
				byWidth.remove(x);
		for(int x = byHeight.size() - 1; x >= 0; --x)
			if (byHeight.get(x).physicalHeight < height)
				byHeight.remove(x);

		// When no model is wide enough, take the widest of those tall enough. If none is tall
		// enough either, the largest-area fallback stands.
		if (byWidth.isEmpty())
		{
			if (!byHeight.isEmpty())
			{
				closestModel = byHeight.get(0);
				for(int x = 1; x < byHeight.size(); ++x)
				{
					final KappBoardModelInfo modelInfo = byHeight.get(x);
					if (modelInfo.physicalWidth > closestModel.physicalWidth)
						closestModel = modelInfo;
				}
			}
		}
		else if (byHeight.isEmpty())
		{
			// When some are wide enough but none is tall enough, take the tallest of the wide
			// ones. On equal heights the narrowest stays, because of the sort order.
			closestModel = byWidth.get(0);
			for(int x = 1; x < byWidth.size(); ++x)
			{
				final KappBoardModelInfo modelInfo = byWidth.get(x);
				if (modelInfo.physicalHeight > closestModel.physicalHeight)
					closestModel = modelInfo;
			}
		}
		else if (byWidth.contains(MODELS[0]) &&
				byHeight.contains(MODELS[0]))
		{
			// When MODELS[0] fits both dimensions it is returned, even if another fitting model
			// has a smaller area.
			closestModel = MODELS[0];
		}
		else
		{
			// Otherwise take the smallest-area model present in both lists, matched by part
			// number; the strict comparison keeps the narrowest on equal areas. For 6000 x 9000,
			// kapp42 is too narrow and kappIQ too short, which leaves kapp84.
			KappBoardModelInfo info = null;
			for(int x = 0; x < byWidth.size(); ++x)
			{
				final KappBoardModelInfo tmpInfo = byWidth.get(x);
				for(int y = 0; y < byHeight.size(); ++y)
				{
					if (tmpInfo.makeModelPartNumber == byHeight.get(y).makeModelPartNumber)
					{
						if (info == null || tmpInfo.area() < info.area())
							info = tmpInfo;
						break;
					}
				}
			}
			if (info != null)
				closestModel = info;
		}
		return closestModel;
	}
}
