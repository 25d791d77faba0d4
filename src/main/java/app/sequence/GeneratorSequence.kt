/*
 * A lazy sequence whose first value comes from SequenceStart and each later one from step.next
 * applied to the value before it; a null from either ends it.
 */
package app.sequence

internal class GeneratorSequence<T : Any>(internal val step: Step<T>) : Sequence<T> {
    fun interface Step<T : Any> {
        fun next(value: T): T?
    }

    override fun iterator(): Iterator<T> = GeneratorIterator(this)
}
