/*
 * Callback that receives a command as its name and its JSON payload.
 */
package com.pelmelin;

import org.json.JSONObject;

public interface JsonCommandListener {
	public void onCommand(String sCommand, JSONObject jCommand);
	
}
