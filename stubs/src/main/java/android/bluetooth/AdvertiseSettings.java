package android.bluetooth;

/**
 * Stand-in for the pre-API-21 board platform's BLE advertising settings (compile-only; the
 * API 21+ path uses android.bluetooth.le).
 */
public final class AdvertiseSettings {

	public final int advertiseMode;
	public final int txPowerLevel;
	public final boolean connectable;
	public final int timeout;

	private AdvertiseSettings(Builder builder) {
		this.advertiseMode = builder.advertiseMode;
		this.txPowerLevel = builder.txPowerLevel;
		this.connectable = builder.connectable;
		this.timeout = builder.timeout;
	}

	public static final class Builder {
		private int advertiseMode;
		private int txPowerLevel;
		private boolean connectable;
		private int timeout;

		public Builder setAdvertiseMode(int advertiseMode) { this.advertiseMode = advertiseMode; return this; }
		public Builder setTxPowerLevel(int txPowerLevel) { this.txPowerLevel = txPowerLevel; return this; }
		public Builder setConnectable(boolean connectable) { this.connectable = connectable; return this; }
		public Builder setTimeout(int timeout) { this.timeout = timeout; return this; }

		public AdvertiseSettings build() {
			return new AdvertiseSettings(this);
		}
	}
}
