package android.bluetooth;

/**
 * Stand-in for the pre-API-21 board platform's BLE advertising settings (compile-only; the
 * API 21+ path uses android.bluetooth.le).
 */
public final class AdvertiseSettings {

	private AdvertiseSettings() {
	}

	public static final class Builder {
		public Builder setAdvertiseMode(int advertiseMode) { return this; }
		public Builder setTxPowerLevel(int txPowerLevel) { return this; }
		public Builder setConnectable(boolean connectable) { return this; }
		public Builder setTimeout(int timeout) { return this; }

		public AdvertiseSettings build() {
			return new AdvertiseSettings();
		}
	}
}
