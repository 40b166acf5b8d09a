package com.quaberel.ovulation.app.module.common

import androidx.lifecycle.viewModelScope
import com.quaberel.ovulation.app.module.base.viewmodel.BaseViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [block] on the main thread in the view model's scope. A throwable goes to [error]
 * (by default [BaseViewModel.onError]); [complete] (by default [BaseViewModel.onCompleted])
 * runs at the end either way.
 */
fun BaseViewModel.launch(
    block: suspend CoroutineScope.() -> Unit,
    error: (Throwable) -> Unit = { onError(it) },
    complete: () -> Unit = { onCompleted() }
): Job = viewModelScope.launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error(e)
    } finally {
        complete()
    }
}
