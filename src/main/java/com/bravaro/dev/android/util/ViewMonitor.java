/*
 * Supplies diagnostics as text: a view tree and memory info, plus image snapshots written into a
 * given directory.
 */
package com.bravaro.dev.android.util;

import java.io.File;

public interface ViewMonitor {

    public String getViewTree();

    public String getMemInfo();

    public void takeImageSnap(File dir);
}
