package android.bluetooth;

/**
 * Stand-in for the pre-API-21 board platform's BLE advertiser, which its adapter hands out
 * through getBluetoothAdvertiser() (compile-only; the API 21+ path uses android.bluetooth.le).
 */
public abstract class BluetoothAdvertiser {

	public abstract void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback);

	public abstract void stopAdvertising(AdvertiseCallback callback);
}
