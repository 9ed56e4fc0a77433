package cloud.dranomex.realtime.ui.calls
