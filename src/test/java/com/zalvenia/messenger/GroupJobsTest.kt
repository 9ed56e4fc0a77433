package com.zalvenia.messenger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The group call jobs from the app's start: each plays a page
 * script (src/test/resources/jobs/group-*.txt) through MainActivity against the server stand-in
 * and the video-room SDK stand-in; the other participants are far pages (second devices).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class GroupJobsTest {
    @Test
    fun startAGroupCallThatAnotherDeviceJoinsAndLeaves() = PageRunner.job("group-call")

    @Test
    fun aServerRoutedCallJoinsTheRoomOnBothSides() = PageRunner.job("group-sfu-call")

    @Test
    fun moderateTheCallFromTheHostControlsAndATilesMenu() = PageRunner.job("group-moderate")

    @Test
    fun spotlightForEveryoneAndPinForMe() = PageRunner.job("group-spotlight")

    @Test
    fun aRecordingToldByThePageShowsThePillAndTheNotice() = PageRunner.job("group-record")

    @Test
    fun aRecordingToldMutedHoldsTheMicrophoneUntilAgreed() = PageRunner.job("group-consent")

    @Test
    fun theJoinNoticeShowsOnceACallUntilNotWanted() = PageRunner.job("group-join-notice")

    @Test
    fun aDirectPathGivenUpIsHandedToTheRoomAndKeptAlive() = PageRunner.job("call-handoff")

    @Test
    fun theRoomRidesOutTheServerGoingAwayAndThePillShowsIt() = PageRunner.job("group-reconnect")

    @Test
    fun aFullRoomIsWaitedOnAndASettingsChangeRepublishesTheCamera() = PageRunner.job("group-mesh")
}
