/*
 * Shows profiling values in views from the parent activity's layout. The constructor looks up the
 * counters layout, the ink stroke count text and the version text, then fills in the app's version
 * name once. updateAnnotationCount writes each count it receives.
 */
package com.norletor.enw.kapp.profilingCounters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norletor.enw.kapp.R;

/**
 * Implement the ProfilingCountersUpdater.IViewUpdater interface to show the profiling
 * information in the appropriate text views.
 */
public class ProfilingCountersView implements ProfilingCountersUpdater.IViewUpdater {

    ///////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////
	Activity mParent;
    LinearLayout mProfilingCountersLayout;
	private static final String TAG ="kappWB: ProfilingCountersView";
	TextView mInkStrokeCountValue;
	TextView mkappWBVersionValue;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////
	public ProfilingCountersView(Activity parent) {
		mParent = parent;

        // The activity's current layout must already contain these ids, since the lookups happen
        // here.
        mProfilingCountersLayout = (LinearLayout)parent.findViewById(R.id.profiling_counters);
        mInkStrokeCountValue = (TextView)mParent.findViewById(R.id.ink_stroke_count_value);
		mkappWBVersionValue = (TextView)mParent.findViewById(R.id.kappwb_version);
		try{
			String versionName = mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0).versionName;
			mkappWBVersionValue.setText(versionName);
		}catch(PackageManager.NameNotFoundException ex){
			// On failure the version text keeps whatever the layout gave it.
			Log.d(TAG, "NameNotFoundException" + ex);
		}

	}

    ///////////////////////////////////////////////////////////////////////////////////////
    // IViewUpdater implementation
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
	public void updateAnnotationCount(Integer count) {
        // Counts that arrive while the counters layout is hidden or gone are dropped, not queued,
        // and count must be non-null because toString is called on it.
        if(mProfilingCountersLayout.getVisibility() == View.VISIBLE)
        {
            mInkStrokeCountValue.setText(count.toString());
        }
	}
}
