package com.norletor.enw.kapp.navigation;

import android.view.View;

import com.norletor.enw.kapp.lifeCycle.KappServiceController;

/**
 * Shows or hides the Follow host button; clicking it asks the service adapter to revert to the
 * host viewport.
 */
public class FollowHostPresenter {
    private KappServiceController.IFollowHostAdapter _kappServiceFollowHostAdapter;
    private NavigationView _navigationView;

    /**
     * Create a new presenter instance.
     * @param navigationView An instance of the NavigationView UI.
     * @param kappServiceFollowHostAdatper An instance of IFollowHostAdapter that is used
     *                               to revert to the host viewport.
     */
    public FollowHostPresenter(NavigationView navigationView, KappServiceController.IFollowHostAdapter kappServiceFollowHostAdatper) {
        _navigationView = navigationView;
        _kappServiceFollowHostAdapter = kappServiceFollowHostAdatper;
        // navigationView must already provide the follow control. The listener is attached once,
        // here.
        _navigationView.getFollowHostControl().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _kappServiceFollowHostAdapter.revertToHostViewport();
            }
        });
    }

    /**
     * Starts following the viewport the host has specified.
     */
    public void startFollowingHost()
    {
        // While following, the button stays hidden; it is shown only by stopFollowingHost(true).
        _navigationView.hideFollowHostButton();
    }

    /**
     * Stops following the host
     * @param bShowFollowHostButton Set to true to show the Follow button. Set to false to hide the Follow button
     */
    public void stopFollowingHost(boolean bShowFollowHostButton)
    {
        if(bShowFollowHostButton)
            _navigationView.showFollowHostButton();
        else
            _navigationView.hideFollowHostButton();
    }
}
