/*
 * Factory contract giving access to remote and local input endpoints, workspace viewport,
 * configuration and event objects, and the local input sink configurator.
 */
package com.norletor.kappprotocol.core;

public interface IFactory {
	IRemoteInputSink getRemoteInputSink();
	IRemoteInputSource getRemoteInputSource();
	
	ILocalInputSource getLocalInputSource();
	ILocalInputSink getLocalInputSink();
	
	IWorkspaceViewportPublisher getWorkspaceViewportPublisher();
	IWorkspaceConfigurator getWorkspaceConfigurator();
	IWorkspaceEventSource getWorkspaceEventSource();
	
	ILocalInputSinkConfigurator getLocalInputSinkConfigurator();
}
