// Stand-in for the host's JSONArray: hands on to org.json.
package com.atlassian.jira.util.json;

/**
 * Only put, length, toString; the host's JSONArray also reads values.
 */
public class JSONArray {
    final org.json.JSONArray json = new org.json.JSONArray();

    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }

    public JSONArray put(int index, Object value) throws JSONException {
        try {
            json.put(index, JSONObject.unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public int length() {
        return json.length();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
