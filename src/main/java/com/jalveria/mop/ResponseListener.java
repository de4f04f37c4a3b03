/*
 * Callback pair that delivers a parsed result or an error code.
 */
package com.jalveria.mop;

import org.json.JSONObject;

interface ResponseListener {
    void onSuccess(JSONObject obj);
    void onError(int errorCode);
}
