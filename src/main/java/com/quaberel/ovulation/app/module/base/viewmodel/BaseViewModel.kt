/*
 * Base view model that exposes request type, response state, errors and messages as LiveData for a
 * screen to observe; onError and onCompleted post to two of them.
 */
package com.quaberel.ovulation.app.module.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.quaberel.ovulation.app.module.common.RequestType
import com.quaberel.ovulation.app.module.common.ResponseState

abstract class BaseViewModel: ViewModel() {
    val requestTypeLiveData = MutableLiveData<RequestType>()
    val responseStateLiveData = MutableLiveData<ResponseState>()
    val throwableLiveData = MutableLiveData<Throwable>()
    // 错误消息
    val messageLiveData = MutableLiveData<String>()

    open fun onError(throwable: Throwable) {
        // setValue must be called on the main thread.
        throwableLiveData.value = throwable
    }

    open fun onCompleted() {
        // Completion resets the state to TYPE_UNKNOWN rather than setting a success value.
        responseStateLiveData.value = ResponseState.TYPE_UNKNOWN
    }
}
