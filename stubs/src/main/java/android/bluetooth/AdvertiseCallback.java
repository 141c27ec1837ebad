package android.bluetooth;

/**
 * Stand-in for the pre-API-21 board platform's BLE advertising callback (compile-only; the
 * API 21+ path uses android.bluetooth.le).
 */
public abstract class AdvertiseCallback {

	public void onStartSuccess(AdvertiseSettings settingsInEffect) {
	}

	public void onStartFailure(int errorCode) {
	}
}
