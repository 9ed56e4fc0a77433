/*
 * Holds one shared set of domain names, guarded by locking on that set, which add extends and
 * contains checks hosts against.
 */
package io.livekit.android.room

import java.util.Locale

  object MeshDomains {

    @JvmStatic
    fun add(vararg list: String) {
      synchronized(domains) {
        for (domain in list) {
          // Lowercasing and trimming dots turns ".Sfu.Example." into "sfu.example", so it adds
          // nothing new.
          val clean = domain.lowercase(Locale.ROOT).trim('.')
          if (clean.isNotEmpty()) {
            domains.add(clean)
          }
        }
      }
    }

    // Matches the domain itself or any of its subdomains.
    internal fun contains(host: String) : Boolean {
      synchronized (domains) {
        return domains.any { host == it || host.endsWith(".$it") }
      }
    }

    private val domains = mutableSetOf<String>("sfu.example")
  }
