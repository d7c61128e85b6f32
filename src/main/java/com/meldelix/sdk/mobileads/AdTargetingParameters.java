package com.meldelix.sdk.mobileads;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Targeting key-value pairs that the app sends with an ad request, in the order they were added.
 */
public class AdTargetingParameters {

    private final Map<String, String> mParameters = new LinkedHashMap<>();

    public void addTargetingParameter(String key, String value) {
        mParameters.put(key, value);
    }

    public Set<String> keys() {
        return mParameters.keySet();
    }

    public String getTargetingValue(String key) {
        return mParameters.get(key);
    }

    @Override
    public String toString() {
        return mParameters.toString();
    }
}
