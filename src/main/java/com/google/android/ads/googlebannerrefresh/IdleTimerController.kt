package com.google.android.ads.googlebannerrefresh

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.Executor
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Re-usable timer that accumulates running time. It pauses while the observed lifecycle is stopped
 * and resumes when it is started again.
 *
 * @param lifecycle The LifeCycle to monitor state.
 * @param timeSource The source of the time marks.
 * @param mainThreadExecutor An executor that runs tasks on the main thread. It is used to add and
 * remove the lifecycle observer.
 */
@OptIn(ExperimentalTime::class)
internal class IdleTimerController(
  private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle,
  private val timeSource: TimeSource = TimeSource.Monotonic,
  private val mainThreadExecutor: Executor = Executor { runnable ->
    Handler(Looper.getMainLooper()).post(runnable)
  }
) : DefaultLifecycleObserver {
  // Guards accumulatedMillis, startTimeMark and state.
  private val lock = Any()
  internal var accumulatedMillis: Long = 0L
  internal var startTimeMark: TimeMark? = null

  private enum class State { STOPPED, RUNNING, PAUSED }
  private var state = State.STOPPED

  /**
   * The accumulated time (in milliseconds) of the timer. The value will be 0 if it was not started or was
   * reset.
   */
  private val idleTimeInMillis: Long
    get() {
      // While RUNNING, the live interval since startTimeMark is added to the stored total. When
      // PAUSED or STOPPED, only the stored total counts. For example, 4000 ms stored plus 1500 ms
      // running gives 5500.
      synchronized(lock) {
        return accumulatedMillis +
          (if (state == State.RUNNING) startTimeMark?.elapsedNow()?.inWholeMilliseconds ?: 0L else 0L)
      }
    }

  /**
   * The accumulated time (in seconds) of the timer. The value will be 0 if it was not started or was reset.
   */
  internal val idleTimeInSeconds: Int
    get() = (idleTimeInMillis / 1000).toInt()

  init {
    // Lifecycle observers are added on the main thread, so registration is posted and may happen
    // after the constructor has returned.
    mainThreadExecutor.execute {
      lifecycle.addObserver(this)
    }
  }

  /**
   * To prevent resource leakage, call this when no longer using this timer.
   */
  fun destroy() {
    mainThreadExecutor.execute {
      lifecycle.removeObserver(this)
    }
    // The reset runs immediately, while observer removal is posted. An onStart arriving in between
    // calls resume, which does nothing in STOPPED.
    resetAndStopTimer()
  }

  /**
   * Pause the idle timer. This is called automatically when the observed lifecycle is stopped.
   */
  fun pause() {
    synchronized(lock) {
      if (state == State.RUNNING) {
        // The running interval is folded into accumulatedMillis. For example, 3000 ms stored plus
        // 2000 ms elapsed leaves 5000 ms, with no mark.
        startTimeMark?.let { mark ->
          accumulatedMillis += mark.elapsedNow().inWholeMilliseconds
          startTimeMark = null
          state = State.PAUSED // Transition to PAUSED
        }
      }
    }
  }

  /** Reset and stop the idle time and reset all variables. */
  fun resetAndStopTimer() {
    synchronized(lock) {
      accumulatedMillis = 0L
      startTimeMark = null
      state = State.STOPPED // Transition to STOPPED
    }
  }

  /** Resume the idle timer, if it was paused. */
  fun resume() {
    synchronized(lock) {
      // Lifecycle events never restart a stopped timer. Only start leaves STOPPED.
      if (state == State.PAUSED) { // Strict check: Can only resume if PAUSED.
        startTimeMark = timeSource.markNow()
        state = State.RUNNING // Transition to RUNNING
      }
    }
  }

  /** Starts the timer. */
  fun start() {
    synchronized(lock) {
      // Calling start on a running or paused timer does nothing, so accumulated time is never
      // discarded here.
      if (state == State.STOPPED) {
        startTimeMark = timeSource.markNow()
        state = State.RUNNING // Transition to RUNNING
      }
    }
  }

  override fun onStart(owner: LifecycleOwner) {
    resume()
  }

  // With the default process lifecycle, the timer stops counting while the app is in the
  // background.
  override fun onStop(owner: LifecycleOwner) {
    pause()
  }
}
