/*
 * Supplies the snapshot loader, creator and creator configurator.
 */
package com.norletor.kappprotocol.core;

public interface ISnapshotFactory {
	ISnapshotLoader getLoader();
	ISnapshotCreator getCreator();
	ISnapshotCreatorConfigurator getCreatorConfigurator();
}
