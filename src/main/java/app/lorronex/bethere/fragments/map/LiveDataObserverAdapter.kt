/*
 * Wraps a one-argument function as a LiveData Observer that forwards each value to it.
 */
package app.lorronex.bethere.fragments.map

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** Adapts a Kotlin function to a LiveData Observer. */
class LiveDataObserverAdapter(private val function: (Any?) -> Unit)
    : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equal only to an Observer that is also a FunctionAdapter with an equal delegate. hashCode
     * matches this, so removing an observer by an equal wrapper works.
     */
    override fun equals(other: Any?): Boolean {
        val isObserver = other is Observer<*>
        val isFunctionAdapter = other is FunctionAdapter
        val hasSameFunctionDelegates = (functionDelegate == (other as? FunctionAdapter)?.functionDelegate)
        return (isObserver && isFunctionAdapter && hasSameFunctionDelegates)
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }

    override fun onChanged(value: Any?) {
        (function)(value)
    }
}
