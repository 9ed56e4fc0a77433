package com.dranomex.messenger.websignin;

public final class R {
    private R() {}
}
