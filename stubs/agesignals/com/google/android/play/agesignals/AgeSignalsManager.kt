/*
 * Stand-in for the device store's Play Age Signals library, which no registry serves. It answers
 * from AgeSignalsStore, a state that tests and the example set, through a real TaskCompletionSource.
 */
package com.google.android.play.agesignals

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The store as this stand-in plays it: whether it is installed, the access status it grants
 * (1 shared, 2 not shared, 3 verification required), the result it returns and the error codes it
 * fails with, one per call, before it answers.
 */
object AgeSignalsStore {
    var installed = true
    var accessStatus: Int? = 1
    var result: AgeSignalsResult = AgeSignalsResult.builder().build()
    val pendingErrorCodes = ArrayDeque<Int>()
}

class AgeSignalsException(val errorCode: Int) : Exception("Age signals error $errorCode")

class AgeSignalsAccessRequest private constructor(val activity: Activity?) {
    class Builder {
        private var activity: Activity? = null
        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun build() = AgeSignalsAccessRequest(activity)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AgeSignalsRequest private constructor() {
    class Builder {
        fun build() = AgeSignalsRequest()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AgeSignalsAccessResult(private val status: Int?) {
    fun ageSignalsStatus(): Int? = status
}

interface AgeSignalsManager {
    fun requestAgeSignalsAccess(request: AgeSignalsAccessRequest): Task<AgeSignalsAccessResult>
    fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult>
}

object AgeSignalsManagerFactory {
    @JvmStatic
    fun create(context: Context): AgeSignalsManager {
        if (!AgeSignalsStore.installed) throw IllegalStateException("No store on this device")
        return StoreAgeSignalsManager
    }
}

private object StoreAgeSignalsManager : AgeSignalsManager {
    override fun requestAgeSignalsAccess(request: AgeSignalsAccessRequest) =
        answer { AgeSignalsAccessResult(AgeSignalsStore.accessStatus) }

    override fun checkAgeSignals(request: AgeSignalsRequest) = answer { AgeSignalsStore.result }

    private fun <T> answer(value: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        val error = AgeSignalsStore.pendingErrorCodes.removeFirstOrNull()
        if (!AgeSignalsStore.installed) {
            source.setException(AgeSignalsException(-1))
        } else if (error != null) {
            source.setException(AgeSignalsException(error))
        } else {
            source.setResult(value())
        }
        return source.task
    }
}
