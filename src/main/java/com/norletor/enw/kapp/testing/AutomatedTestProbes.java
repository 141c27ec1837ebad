package com.norletor.enw.kapp.testing;

import java.util.HashMap;
import java.util.Map;

// support the dispatching of PROBE intents sent to kApp when it is running in TEST mode
//
public class AutomatedTestProbes
{
    // an interface to be used by consumers to receive test probes
    //
    public interface Handler
    {
        void handleTestProbe(int probeId, String parameters);
    }
    
    Map<String, Handler> _probeHandlers = new HashMap<String, Handler>();

    // register a handler for a probe name
    //
    public void registerProbeHandler(String name, Handler handler)
    {
        _probeHandlers.put(name, handler);
    }
    
    public void unregisterProbeHandler(String name)
    {
        _probeHandlers.remove(name);
    }
    
    // dispatch the probe to its registered handler.  if no handler registered for the 
    // probename then return false, so the probe can be passed onto other handlers (like whiteboard)
    //
    // true - probe was handled
    // false - no handler registered for the probe
    //
    public boolean probe(int probeId, String name, String parameters)
    {
        boolean probeHandled = true;
        Handler handler = _probeHandlers.get(name);
        if (handler != null) {
            handler.handleTestProbe(probeId, parameters);
        }
        else {
            probeHandled = false;
        }
        return probeHandled;
    }
}
