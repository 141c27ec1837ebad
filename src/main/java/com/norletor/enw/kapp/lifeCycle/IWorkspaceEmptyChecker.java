/*
 * Reports whether the workspace and its save list hold no content.
 */
package com.norletor.enw.kapp.lifeCycle;

public interface IWorkspaceEmptyChecker {
    boolean isWorkspaceEmpty(boolean usePreviousState);
    boolean isSaveListEmpty(boolean usePreviousSaveListState);
}
