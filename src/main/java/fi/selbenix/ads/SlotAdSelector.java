/*
 * Runs ad-selection JavaScript in an embedded engine and gives Java access to it. The constructor
 * creates the engine and publishes a Java object named window so the script can read and write a
 * key-value store. It then evaluates the supplied code and binds the global as to
 * adSelector.getInstance(). Every later call evaluates a short snippet against that as object. If
 * the engine can't be created or has been released, each method does nothing and the getters
 * return null; script failures in calls are logged and swallowed.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.javascript.JavaScriptEngine;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SlotAdSelector implements ISlotAdSelector {
    /**
     * Callbacks the script reaches through window: reads and writes go straight to the store given
     * to the constructor.
     */
    public interface AdSelectorJavaInterface {
        String richieGlobalParams(String key);
        void setRichieGlobalParams(String key, String value, int visibility);
    }

    /**
     * Null when creation failed or after release(); each method copies it to a local and checks it
     * before use.
     */
    private JavaScriptEngine jsEngine;

    public SlotAdSelector(String jsCode, ReadWriteKeyValueStore globalParamsStore) {
        JavaScriptEngine javaScriptEngine = null;
        try {
            javaScriptEngine = new JavaScriptEngine();
        } catch (java.lang.Error th) {
            Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.");
            Log.error(th);
        }
        this.jsEngine = javaScriptEngine;
        AdSelectorJavaInterface adSelectorJavaInterface = new AdSelectorJavaInterface() {
            @Override
            public String richieGlobalParams(String key) {
                return globalParamsStore.get(key);
            }

            @Override
            public void setRichieGlobalParams(String key, String value, int visibility) {
                globalParamsStore.set(key, value);
            }
        };
        JavaScriptEngine javaScriptEngine2 = this.jsEngine;
        if (javaScriptEngine2 != null) {
            // Registered before the script runs, so code evaluated below can already reach the
            // store through window.
            javaScriptEngine2.set("window", AdSelectorJavaInterface.class, adSelectorJavaInterface);
        }
        try {
        JavaScriptEngine javaScriptEngine3 = this.jsEngine;
        if (javaScriptEngine3 != null) {
            javaScriptEngine3.evaluate(jsCode);
        }
        JavaScriptEngine javaScriptEngine4 = this.jsEngine;
        if (javaScriptEngine4 != null) {
            // Creates the global as that every other method's snippet calls into.
            javaScriptEngine4.evaluate("var as = adSelector.getInstance()");
        }
        } catch (RuntimeException | Error e) {
            // Closes the engine before rethrowing, so a constructor that throws leaves no open
            // engine behind.
            release();
            throw e;
        }
    }

    @Override
    public void adDidDisplay(String adIdentifier, String slotName) {
        Log.debug(() -> adIdentifier + ", " + slotName);
        try {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            if (javaScriptEngine != null) {
                // JSONObject.quote turns each argument into a JSON string literal, so ab"c becomes
                // "ab\"c" and stays a single string argument in the script.
                javaScriptEngine.evaluate("as.didShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")");
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public void adDidNotDisplay(String adIdentifier, String slotName) {
        Log.debug(() -> adIdentifier + ", " + slotName);
        try {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            if (javaScriptEngine != null) {
                javaScriptEngine.evaluate("as.didNotShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")");
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public void enableAd(String identifier) {
        Log.debug(() -> "Enabling ad: " + identifier);
        try {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            if (javaScriptEngine != null) {
                javaScriptEngine.evaluate("as.enableAd(" + JSONObject.quote(identifier) + ")");
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public String getAd(String slot) {
        Object result;
        Log.debug(() -> "slot: " + slot);
        // For slot "top" this builds {"slotName":"top"}, so the script receives an object literal
        // rather than a bare string.
        String slotArgument = "{\"slotName\":" + JSONObject.quote(slot) + "}";
        try {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            // Wrapping the call in JSON.stringify makes the engine hand back text; with no engine
            // or a null result the method returns null.
            if (javaScriptEngine == null || (result = javaScriptEngine.evaluate("JSON.stringify(as.getAd(" + slotArgument + "))")) == null) {
                result = null;
            }
            if (result != null) {
                return (String) result;
            }
            return null;
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    @Override
    public List<SlotAdInfo> getAdList() {
        Object result;
        try {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            if (javaScriptEngine == null || (result = javaScriptEngine.evaluate("JSON.stringify(as.getAdList())")) == null) {
                result = null;
            }
            // Each element needs uuid, id and url keys; a missing key, a malformed UUID or URL, or
            // an unparsable result throws, and the catch returns null instead of a partial list.
            JSONArray adList = new JSONArray((String) result);
            List<SlotAdInfo> ads = new ArrayList<>();
            int length = adList.length();
            for (int i = 0; i < length; i++) {
                JSONObject adJson = adList.getJSONObject(i);
                UUID uuid = UUID.fromString(adJson.getString("uuid"));
                String id = adJson.getString("id");
                URL url = new URL(adJson.getString("url"));
                ads.add(new SlotAdInfo(uuid, id, url));
            }
            return ads;
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    @Override
    public String getState() {
        Object result;
        try {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            if (javaScriptEngine == null || (result = javaScriptEngine.evaluate("as.getState()")) == null) {
                result = null;
            }
            // The cast expects the script's state as a string; any other type throws and the catch
            // turns it into null.
            return (String) result;
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    @Override
    public void release() {
        // Safe to call repeatedly: after the first call the field is null and later calls skip the
        // close.
        if (this.jsEngine != null) {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            if (javaScriptEngine != null) {
                javaScriptEngine.close();
            }
            this.jsEngine = null;
        }
    }

    @Override
    public void setState(String state) {
        try {
            JavaScriptEngine javaScriptEngine = this.jsEngine;
            if (javaScriptEngine != null) {
                // Takes the same kind of string getState() returns, passed back to the script as a
                // quoted literal.
                javaScriptEngine.evaluate("as.setState(" + JSONObject.quote(state) + ")");
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
