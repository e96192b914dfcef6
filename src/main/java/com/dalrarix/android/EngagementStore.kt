package com.dalrarix.android

import org.json.JSONArray
import org.json.JSONObject

object EngagementStore {
    /** The array's JSON objects in order; other values are skipped. */
    fun objects(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}
