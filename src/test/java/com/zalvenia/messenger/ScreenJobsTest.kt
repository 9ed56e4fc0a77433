package com.zalvenia.messenger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The in-call jobs from the app's start: each plays a page script
 * (src/test/resources/jobs/screen-*.txt) through MainActivity during Ada's 1:1 call with Ben,
 * whose device is a second page in its own JVM (`far`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class ScreenJobsTest {
    @Test
    fun muteCameraFlipAndRouteFromThePageAndTheCallScreen() = PageRunner.job("screen-controls")

    @Test
    fun unmutingWithoutTheMicrophoneAsksForItAndTelecomMutesAndHolds() = PageRunner.job("screen-microphone")

    @Test
    fun theDevicePanelFromTheGear() = PageRunner.job("screen-panel")

    @Test
    fun screenShareFromTheShareButtonThroughThePage() = PageRunner.job("screen-share")

    @Test
    fun theCallScreenShownFramedDroppedAndInTheCorner() = PageRunner.job("screen-frame")
}
