/*
 * Forwards each event of the shared entitlement subject into one caller's subject, subscribing at
 * most once and never after being disabled.
 */
package com.norletor.userserviceclient;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

class EntitlementProxy {
    Disposable disposable = null;

    boolean canProxy = true;

    BehaviorSubject<UserEntitlementState> entitlementSubject = null;

    EntitlementProxy(BehaviorSubject<UserEntitlementState> subject){
        entitlementSubject = subject;
    }

    synchronized void disableProxy(){
        canProxy = false;
        if(disposable != null){
            disposable.dispose();
            disposable = null;
        }
    }

    synchronized void startProxy(){
        // This guard stops a second start from subscribing twice and blocks any start once
        // disableProxy has run.
        if(!canProxy || disposable != null) return;

        disposable = EntitlementRetriever.getEntitlementSubject().subscribe(entitlementSubject::onNext, entitlementSubject::onError, entitlementSubject::onComplete);
    }
}
