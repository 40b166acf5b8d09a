package com.quaberel.ovulation.app.module.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Runs an action now, or, while the owner is paused (e.g. its state is saved), keeps it and runs
 * it once the owner is resumed. Dropped if the owner is destroyed first.
 */
class PausedAction(private val owner: LifecycleOwner) {

    fun pause(paused: Boolean, action: () -> Unit) {
        if (!paused) {
            action()
            return
        }
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        source.lifecycle.removeObserver(this)
                        action()
                    }
                    Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
                    else -> {}
                }
            }
        })
    }
}
