/*
 * Declares one callback for each DEVICE_SETTING read or write that a host can serve. Each callback
 * receives the session and transport layers. Most also receive the setting number. Read callbacks
 * fill an output payload view. Write callbacks get the request's input view and, in some cases, an
 * output view for the reply. Where a read needs a selector, such as a camera segment, calibration
 * segment, icon or component, the input view carries it. A false return declines the request.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

/**
 * Serves DEVICE_SETTING requests (see DeviceSetting.harnessShouldProcessRequest). A read fills
 * the response payload it is given; a write receives the request payload. Returning false
 * declines the request.
 */
public interface DeviceSettingsHarness {

	boolean deviceSettingsHarnessShouldReadPartNumber(int setting, PartNumber output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldWritePartNumber(int setting, PartNumber input, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadSerialNumber(int setting, SerialNumber output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldWriteSerialNumber(int setting, SerialNumber input, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadFirmwareVersion(int setting, FirmwareVersion output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadMacAddress(int setting, MACAddress output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldWriteMacAddress(int setting, MACAddress input, SessionLayer sl, TransportLayer tl);

	/**
	 * Unlike most callbacks, this one receives no setting number; the most-recent-touch and
	 * calibration reads have none either.
	 */
	boolean deviceSettingsHarnessShouldReadCameraConfiguration(CameraConfiguration output, SessionLayer sl, TransportLayer tl);

	/**
	 * The input names the camera and segment to fetch, and the output receives that segment's 64
	 * data bytes.
	 */
	boolean deviceSettingsHarnessShouldReadCameraData(int setting, CameraSegment input, CameraData output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadTestRecord(int setting, TestRecord output, SessionLayer sl, TransportLayer tl);

	/**
	 * The input carries the result to record, and the output holds the test record for the reply.
	 */
	boolean deviceSettingsHarnessShouldWriteTestResult(int setting, TestResult input, TestRecord output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadIlluminatedIcon(IlluminatedIcon input, IlluminatedIconState output, SessionLayer sl, TransportLayer tl);

	/**
	 * Both views have the icon-state layout: the input is the requested state, and the output is
	 * the state to reply with.
	 */
	boolean deviceSettingsHarnessShouldWriteIlluminatedIcon(IlluminatedIconState input, IlluminatedIconState output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadMostRecentTouchInput(MostRecentTouchInput output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadCalibrationResults(CalibrationSegment input, CalibrationResults output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldReadTestMode(TestMode input, TestMode output, SessionLayer sl, TransportLayer tl);

	boolean deviceSettingsHarnessShouldWriteTestMode(TestMode input, TestMode output, SessionLayer sl, TransportLayer tl);

	/**
	 * The input names the component, and the output carries that component with its packed
	 * version.
	 */
	boolean deviceSettingsHarnessShouldReadFirmwareComponent(FirmwareComponent input, FirmwareComponent output, SessionLayer sl, TransportLayer tl);
}
