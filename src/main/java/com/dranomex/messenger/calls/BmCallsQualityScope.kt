package com.dranomex.messenger.calls

/**
 * The sources being sent and played, and the two closures that map outbound/inbound
 * track readings onto a call source.
 */
class BmCallsQualityScope(
    /** Sources being sent. */
    val sending: Set<BmCallsSource>,
    /** Sources being played. */
    val playing: Set<BmCallsSource>,
    /** Maps an outbound (send-leg) reading onto its call source. */
    val outbound: (Map<String, *>) -> BmCallsSource?,
    /** Maps an inbound (receive-leg) reading onto its call source. */
    val inbound: (Map<String, *>) -> BmCallsSource?
);
