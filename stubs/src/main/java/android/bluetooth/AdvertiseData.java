package android.bluetooth;

/**
 * Stand-in for the pre-API-21 board platform's BLE advertising data (compile-only; the API 21+
 * path uses android.bluetooth.le).
 */
public final class AdvertiseData {

	private AdvertiseData() {
	}

	public static final class Builder {
		public Builder setIncludeTxPowerLevel(boolean include) { return this; }
		public Builder setIncludeDeviceName(boolean include) { return this; }

		public AdvertiseData build() {
			return new AdvertiseData();
		}
	}
}
