package com.dranomex.messenger.calls
