/*
 * Predicate deciding whether given local-space bounds are acceptable.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

public interface IWorkspaceBoundsCheckingPredicate {
	boolean check(Rect localSpaceBounds);
}
