package android.bluetooth;

/**
 * Stand-in for the pre-API-21 board platform's BLE advertising data (compile-only; the API 21+
 * path uses android.bluetooth.le).
 */
public final class AdvertiseData {

	public final boolean includeTxPowerLevel;
	public final boolean includeDeviceName;

	private AdvertiseData(Builder builder) {
		this.includeTxPowerLevel = builder.includeTxPowerLevel;
		this.includeDeviceName = builder.includeDeviceName;
	}

	public static final class Builder {
		private boolean includeTxPowerLevel;
		private boolean includeDeviceName;

		public Builder setIncludeTxPowerLevel(boolean include) { this.includeTxPowerLevel = include; return this; }
		public Builder setIncludeDeviceName(boolean include) { this.includeDeviceName = include; return this; }

		public AdvertiseData build() {
			return new AdvertiseData(this);
		}
	}
}
