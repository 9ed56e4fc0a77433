package com.dranomex.messenger.applock;

public final class R {
    private R() {}

}
