// Stand-in for the host's JSONObject: hands on to org.json.
package com.atlassian.jira.util.json;

public class JSONObject {
    final org.json.JSONObject json = new org.json.JSONObject();

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            json.put(key, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    /** The value; objects and arrays come as copies in this package's types. */
    public Object get(String key) throws JSONException {
        try {
            return wrap(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException(new org.json.JSONException("JSONObject[" + key + "] is not a JSONArray."));
    }

    /**
     * Nested objects and arrays are copied one level deep in this stub, so changing the result
     * leaves this object unchanged; Jira's JSONObject returns the stored instance.
     */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            JSONObject copy = new JSONObject();
            for (String key : ((org.json.JSONObject) value).keySet()) {
                copy.json.put(key, ((org.json.JSONObject) value).get(key));
            }
            return copy;
        }
        if (value instanceof org.json.JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object element : (org.json.JSONArray) value) {
                copy.json.put(element);
            }
            return copy;
        }
        return value;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
