/*
 * A PrivacyPolicyConsentInterface whose consent is only a list of accepted keys supplied in code.
 * Every consent string is empty, configure only checks its arguments and loginStateChanged does
 * nothing. Listeners are held weakly, and setConsentKeys swaps the list and notifies each listener
 * that is still alive.
 */
package fi.selbenix.common.privacypolicy;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;

/*
 * Standalone privacy policy consent holder whose accepted keys are set manually
 * through the constructor and setConsentKeys.
 */

public final class SDKPrivacyPolicyConsent implements PrivacyPolicyConsentInterface {
    private final String iabString;
    private final String usString;
    private final String gppString;
    private final String gppSid;
    private final String analyticsPrivacyPolicyConsentString;

    /**
     * Stored as given, not copied, so later changes to the caller's list show through
     * getAcceptedKeys and hasPrivacyConsentForKey.
     */
    private List<String> _acceptedKeys;
    /**
     * Weak references, so registering does not keep a listener alive; cleared references stay in
     * the list and are skipped when notifying.
     */
    private List<WeakReference<PrivacyPolicyConsentListener>> listeners;

    public SDKPrivacyPolicyConsent(List<String> acceptedKeys) {
        if (acceptedKeys == null) {
            throw new NullPointerException("acceptedKeys must not be null");
        }
        this.iabString = "";
        this.usString = "";
        this.gppString = "";
        this.gppSid = "";
        this.analyticsPrivacyPolicyConsentString = "";
        this._acceptedKeys = acceptedKeys;
        this.listeners = new ArrayList();
    }

    @Override
    public void addListener(PrivacyPolicyConsentListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        // Duplicates are found by identity of the referent: the same listener object added twice
        // is stored once, while two equal but distinct objects are both kept.
        boolean found = false;
        Iterator it = listeners.iterator();

        while (it.hasNext()) {
            WeakReference reference = (WeakReference) it.next();
            if (reference.get() == listener) {
                found = true;
                break;
            }
        }

        if(!found) {
            listeners.add(new WeakReference(listener));
        }

    }

    @Override
    public void configure(Activity activity, CmpPresentationHelper cmpPresentationHelper, Function0 onCmpComplete) {
        if (activity == null) {
            throw new NullPointerException("activity must not be null");
        }

        if (cmpPresentationHelper == null) {
            throw new NullPointerException("cmpPresentationHelper must not be null");
        }
        if (onCmpComplete == null) {
            throw new NullPointerException("onCmpComplete must not be null");
        }
    }

    @Override
    public List<String> getAcceptedKeys() {
        return this._acceptedKeys;
    }

    @Override
    public String getAnalyticsPrivacyPolicyConsentString() {
        return analyticsPrivacyPolicyConsentString;
    }

    @Override
    public String getGppSid() {
        return gppSid;
    }

    @Override
    public String getGppString() {
        return gppString;
    }

    @Override
    public String getIabString() {
        return iabString;
    }

    @Override
    public String getUsString() {
        return usString;
    }

    @Override
    public boolean hasPrivacyConsentForKey(String key) {
        if (key == null) {
            throw new NullPointerException("key must not be null");
        }
        List<String> keys = this.getAcceptedKeys();
        // Matches through the list's contains, so keys compare by equals; with an empty list every
        // key gives false.
        return keys.contains(key);
    }

    @Override
    public void loginStateChanged() {
        // no_op
    }

    /**
     * The keys are replaced before notifying, so a listener that reads getAcceptedKeys inside its
     * callback sees the new list.
     */
    public final void setConsentKeys(List<String> consent) {
        if (consent == null) {
            throw new NullPointerException("consent cant be null");
        }
        this._acceptedKeys = consent;
        Iterator it = this.listeners.iterator();

        while(it.hasNext()) {
            WeakReference<PrivacyPolicyConsentListener> wr = (WeakReference)it.next();
            PrivacyPolicyConsentListener pcl = wr.get();
            if (pcl != null) {
                // Each live listener receives two empty strings followed by the new key list.
                pcl.onPrivacyPolicyChanged("", "", this._acceptedKeys);
            }
        }

    }
}
