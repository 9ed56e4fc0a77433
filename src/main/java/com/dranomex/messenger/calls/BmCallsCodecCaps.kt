/*
 * Converts a device's per-family encode and decode scores, plus the switch flag and engine, to
 * JSON and back. The JSON has the shape {"families":{id:{"enc":…,"dec":…}},"switch":…,"engine":…}.
 */
package com.dranomex.messenger.calls

import org.json.JSONObject

// What this device can do: codec family -> (encode, decode) score, plus switch support and engine.
data class BmCallsCodecCaps(val families: Map<String, Pair<BmCallsCodecScore, BmCallsCodecScore>>,
    val canSwitch: Boolean = false, val engine: String? = null) {

    fun json(): JSONObject {
        val f = JSONObject()
        families.forEach { (id, es) -> f.put(id, JSONObject().put("enc", es.first.json()).put("dec", es.second.json())) }
        // The engine key is written only when it is non-null. from turns a missing or empty engine
        // back into null.
        return JSONObject().put("families", f).put("switch", canSwitch).apply { engine?.let { put("engine", it) } }
    }

    companion object {
        fun from(j: JSONObject?): BmCallsCodecCaps? {
            // A null object, or one without "families", gives null rather than empty caps.
            val f = j?.optJSONObject("families") ?: return null
            // LinkedHashMap keeps the families in the order of the JSON keys.
            val out = LinkedHashMap<String, Pair<BmCallsCodecScore, BmCallsCodecScore>>()
            for (id in f.keys()) {
                // An entry that is not a JSON object is skipped.
                val e = f.optJSONObject(id) ?: continue
                // A missing "enc" or "dec" object becomes NONE.
                out[id] = BmCallsCodecScore.from(e.optJSONObject("enc")) to BmCallsCodecScore.from(e.optJSONObject("dec"))
            }
            return BmCallsCodecCaps(out, j.optBoolean("switch", false), j.optString("engine").ifEmpty { null })
        }
    }
}
