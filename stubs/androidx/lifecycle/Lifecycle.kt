// Stand-in for androidx.lifecycle, not fetched here: only the members that the library calls. A
// Lifecycle keeps its observers; setForeground, called in the operating system's place, tells them
// that their owner came to the foreground (onStart) or went to the background (onStop).
package androidx.lifecycle

interface LifecycleOwner {
  val lifecycle: Lifecycle
}

interface DefaultLifecycleObserver {
  fun onStart(owner: LifecycleOwner) {}

  fun onStop(owner: LifecycleOwner) {}
}

class Lifecycle(private val owner: LifecycleOwner) {
  private val observers = mutableListOf<DefaultLifecycleObserver>()

  fun addObserver(observer: DefaultLifecycleObserver) {
    observers.add(observer)
  }

  fun removeObserver(observer: DefaultLifecycleObserver) {
    observers.remove(observer)
  }

  fun setForeground(foreground: Boolean) {
    for (observer in observers.toList()) {
      if (foreground) observer.onStart(owner) else observer.onStop(owner)
    }
  }
}

/** The lifecycle of the whole app process. */
class ProcessLifecycleOwner private constructor() : LifecycleOwner {
  override val lifecycle = Lifecycle(this)

  companion object {
    private val instance = ProcessLifecycleOwner()

    @JvmStatic fun get(): LifecycleOwner = instance
  }
}
