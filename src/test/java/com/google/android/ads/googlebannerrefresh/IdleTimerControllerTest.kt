/*
 * Checks IdleTimerController against a TestTimeSource and a lifecycle it observes, with an
 * executor that runs each task at once. Seconds count only while the timer is started and the
 * owner is in the foreground, and resetAndStopTimer clears them.
 */
package com.google.android.ads.googlebannerrefresh

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource
import org.junit.Assert.assertEquals
import org.junit.Test

class IdleTimerControllerTest {
  private val owner = object : LifecycleOwner {
    override val lifecycle = Lifecycle(this)
  }
  private val time = TestTimeSource()
  private val timer = IdleTimerController(owner.lifecycle, time, Executor { it.run() })

  @Test
  fun countsWhileRunningAndPausesWhileStopped() {
    timer.resume() // Only a paused timer resumes.
    time += 1.seconds
    assertEquals(0, timer.idleTimeInSeconds)
    timer.start()
    time += 2.seconds
    timer.start() // Only a stopped timer starts: the time runs on.
    time += 1.seconds
    assertEquals(3, timer.idleTimeInSeconds)
    owner.lifecycle.setForeground(false)
    timer.start()
    time += 5.seconds
    // Starting while in the background counts none of the 5 s.
    assertEquals(3, timer.idleTimeInSeconds)
    owner.lifecycle.setForeground(true)
    time += 2.seconds
    // Back in the foreground the count runs on: 3 + 2 = 5.
    assertEquals(5, timer.idleTimeInSeconds)
    timer.resetAndStopTimer()
    time += 1.seconds
    assertEquals(0, timer.idleTimeInSeconds)
  }
}
