/*
 * Turns an ICE candidate line into its type, connection address and a private-address flag. parse
 * splits the line on single spaces and passes the address field to isPrivateAddress, which checks
 * name suffixes, IPv6 text prefixes and IPv4 ranges by their first two octets.
 */
package com.dranomex.messenger.calls

/**
 * Type, address and private-ness of an ICE candidate.
 */
data class BmCallsCandidateInfo(val type: String, val address: String, val isPrivate: Boolean) {
	companion object {
		/** Parses `candidate:` lines. Null if malformed. */
		fun parse(candidate: String): BmCallsCandidateInfo? {
			val body = candidate.removePrefix("candidate:")
			val parts = body.split(" ")
			if (parts.size < 8) return null
			val address = parts[4]
			val typIdx = parts.indexOf("typ")
			// The type is empty when "typ" is absent or is the last field.
			val type = if (typIdx >= 0 && typIdx + 1 < parts.size) parts[typIdx + 1] else ""
			return BmCallsCandidateInfo(type, address, isPrivateAddress(address))
		}

		/** mDNS / RFC1918 / loopback / link-local / CGNAT / ULA. */
		fun isPrivateAddress(address: String): Boolean {
			val a = address.lowercase()
			if (a.endsWith(".local") || a == "::1") return true
			if (a.startsWith("fc") || a.startsWith("fd")) return true // fc00::/7 ULA
			if (a.startsWith("fe8") || a.startsWith("fe9") || a.startsWith("fea") || a.startsWith("feb")) return true // fe80::/10 link-local
			val v4 = a.split(".")
			// Anything that is not four dot-separated parts, such as a public IPv6 address, counts
			// as not private.
			if (v4.size != 4) return false
			val first = v4[0].toIntOrNull() ?: return false
			val second = v4[1].toIntOrNull() ?: return false
			if (first == 10) return true // 10.0.0.0/8
			if (first == 127) return true // 127.0.0.0/8
			if (first == 169 && second == 254) return true // 169.254/16 link-local
			if (first == 192 && second == 168) return true // 192.168/16
			if (first == 172 && second in 16..31) return true // 172.16/12
			if (first == 100 && second in 64..127) return true // 100.64/10 CGNAT (carrier)
			return false
		}
	}
}
