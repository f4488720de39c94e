/*
 * Creates threads named from a fixed prefix plus a per-factory counter, so one factory's threads
 * are named prefix-1, prefix-2 and so on through ThreadNames.buildThreadName.
 */
package app.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class NamedThreadFactory private constructor(private val threadPrefix: String) :
    ThreadFactory {

    /**
     * Atomic, so concurrent newThread calls each take a distinct index, starting at 1.
     */
    private val threadCounter = AtomicInteger(1)

    override fun newThread(runnable: Runnable): Thread {
        return Thread(
            runnable,
            ThreadNames.buildThreadName(
                threadPrefix,
                threadCounter.getAndIncrement()
            )
        )
    }

    companion object Factory {
        fun create(tag: String): NamedThreadFactory {
            return NamedThreadFactory(tag)
        }
    }
}
