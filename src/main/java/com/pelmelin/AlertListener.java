/*
 * Callback that receives an alert's data as a JSON object.
 */
package com.pelmelin;

import org.json.JSONObject;

public interface AlertListener {
    void onAlert(JSONObject data);
}
