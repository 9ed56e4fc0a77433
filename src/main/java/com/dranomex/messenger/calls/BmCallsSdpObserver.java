package com.dranomex.messenger.calls;

import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

/**
 * The peer's SDP callbacks, each doing nothing until a subclass overrides the ones it needs. It is
 * Java so that Kotlin overrides may take the description as nullable or not.
 */
public class BmCallsSdpObserver implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription description) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
