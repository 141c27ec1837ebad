/*
 * Told the package name whenever the command bar's active package changes.
 */
package com.norletor.commoncommandbar;

public interface ICommonCommandBarPackageListener {
    void onActivePackageChanged(String packageName);
}
