/*
 * Lazily walks a GeneratorSequence; hasNext and next share the state field, so each value is
 * computed once and handed out once.
 */
package app.sequence

import app.generators.SequenceStart

internal class GeneratorIterator<T : Any>(internal val sequence: GeneratorSequence<T>) : Iterator<T> {
    // -2：还没取初值；-1：需要取下一个；0：已结束；1：nextValue 里有值
    private var state: Int = -2
    private var nextValue: T? = null

    override fun hasNext(): Boolean {
        if(this.state < 0) this.computeNext()
        return (this.state == 1)
    }

    override fun next(): T {
        if(this.state < 0) this.computeNext()
        if(this.state == 0) throw NoSuchElementException()
        val value = this.nextValue as T
        this.state = -1
        return value
    }

    private fun computeNext() {
        // The first call takes the start value, and each later call passes the previous value to
        // step.next, so the values form a chain.
        this.nextValue = if(this.state == -2) SequenceStart.INSTANCE.invoke() as T? else this.sequence.step.next(
            this.nextValue!!
        )
        // A null value ends the sequence.
        this.state = if (this.nextValue == null) 0 else 1
    }
}
