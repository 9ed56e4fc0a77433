package com.zalvenia.messenger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The call jobs from the app's start: each plays a page script (src/test/resources/jobs) through
 * MainActivity and the real bridge against the server stand-in; the other device, where there is
 * one, is a second page in its own JVM (`far`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class CallJobsTest {
    @Test
    fun placeACallThatTheOtherDeviceAnswers() = PageRunner.job("place-call")

    @Test
    fun configureStateOnlineUsersARingNobodyAnswersAndLoggingOut() = PageRunner.job("call-configure")

    @Test
    fun declineFromThePageTheNotificationAndTheCallScreen() = PageRunner.job("call-decline")

    @Test
    fun answerFromTheNotificationAndTheCallScreenThenHangUp() = PageRunner.job("call-answer")

    @Test
    fun aBusyCalleeThenACallEndedByItsUsageLimit() = PageRunner.job("call-busy")

    @Test
    fun aRingMissedWhileFullScreenIntentsAreOff() = PageRunner.job("call-missed")

    @Test
    fun aRingEndsOnCancelPushCallersCancelAndAnswerElsewhere() = PageRunner.job("call-ring-ends")
}
