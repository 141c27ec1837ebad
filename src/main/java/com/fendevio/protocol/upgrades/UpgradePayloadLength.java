package com.fendevio.protocol.upgrades;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Bytes an upgrade payload class adds after the 2-byte PROTOCOL_UPGRADE header.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpgradePayloadLength {
	int length();
}
