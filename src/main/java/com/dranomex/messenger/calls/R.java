package com.dranomex.messenger.calls;

public final class R {
    private R() {}
}
