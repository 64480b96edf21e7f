/*
 * Base type for models that fill their own fields from a JSONObject.
 */
package com.welbenia.goodfeet.models;

import org.json.JSONObject;

public abstract class BaseData {

    public abstract boolean parseData(JSONObject data);
}
