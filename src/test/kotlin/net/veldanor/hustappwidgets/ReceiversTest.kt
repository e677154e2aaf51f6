/*
 * Sends each receiver's actions as the system would, then checks whether a placed lessons card was
 * redrawn and a refresh alarm armed. The card is placed while nothing is stored, so it can show a
 * lesson only after a later update. cardName reads the lesson name only when the card is on the
 * R.layout.n layout.
 */
package net.veldanor.hustappwidgets

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import widgetupdate.WidgetUpdater

class ReceiversTest : WidgetTestBase() {
    private var card = 0

    /**
     * Places a lessons card while nothing is stored and takes off the refresh that its update arms,
     * then stores a lesson for later today.
     */
    private fun placeCardThenStoreLesson() {
        placeCard()
        store(lessonJson(lesson("高等数学", now() + 30, now() + 90)))
    }

    private fun placeCard() {
        card = place(LessonsCardWidgetProvider::class.java, R.layout.l)
        // Reading nextScheduledAlarm, unlike peeking, removes the alarm, so later checks see only
        // newly armed ones.
        alarms.nextScheduledAlarm
    }

    private fun send(receiver: Class<out BroadcastReceiver>, action: String) {
        // The broadcast is addressed to that receiver class, and idling the main looper runs its
        // onReceive before the checks.
        app.sendBroadcast(Intent(action).setClass(app, receiver))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * null on any layout other than R.layout.n.
     */
    private fun cardName() = launcher.getViewFor(card).let { if (it.sourceLayoutResId == R.layout.n) it.text(R.id.b0) else null }

    @Test
    fun theTimedRefreshAlarmUpdatesEveryWidgetAndArmsTheNext() {
        placeCardThenStoreLesson()
        WidgetUpdater.prepare(app)

        // Fires the alarm that prepare armed, as AlarmManager would at the next minute.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("高等数学", cardName())
        // The refresh has armed the following alarm.
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun refreshAndBootReceiversIgnoreOtherActions() {
        placeCardThenStoreLesson()
        // Unknown actions sent to both receivers cause no redraw and arm no alarm.
        send(WidgetRefreshReceiver::class.java, "net.veldanor.hustappwidgets.OTHER")
        send(WidgetBootReceiver::class.java, "net.veldanor.hustappwidgets.OTHER")

        assertNull(cardName())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun bootCompletedUpdatesEveryWidgetAndArmsTheRefresh() {
        placeCardThenStoreLesson()
        send(WidgetBootReceiver::class.java, Intent.ACTION_BOOT_COMPLETED)

        assertEquals("高等数学", cardName())
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun dataChangedAndPackageReplacedUpdateEveryWidget() {
        for (action in listOf("net.veldanor.hustappwidgets.DATA_CHANGED", Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Each round places a new card and stores again, so the second action starts from a
            // card without a lesson.
            placeCardThenStoreLesson()
            send(WidgetDataChangeReceiver::class.java, action)
            assertEquals(action, "高等数学", cardName())
        }
    }

    @Test
    fun anotherActionUpdatesOnlyWhenLessonJsonIsStored() {
        placeCard()
        // Nothing is stored yet, so an unknown action neither redraws nor arms.
        send(WidgetDataChangeReceiver::class.java, "net.veldanor.hustappwidgets.OTHER")
        assertNull(alarms.peekNextScheduledAlarm())

        store(lessonJson(lesson("高等数学", now() + 30, now() + 90)))
        // Once lesson JSON is stored, the same unknown action redraws the card.
        send(WidgetDataChangeReceiver::class.java, "net.veldanor.hustappwidgets.OTHER")
        assertEquals("高等数学", cardName())
    }
}
