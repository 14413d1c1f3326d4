package com.dorletec.generator.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Short pause used while opening the live chat support.
internal suspend fun CoroutineScope.liveChatSupportDelay() {
    // A 100 ms pause that suspends without blocking the thread and is cancelled with the scope.
    delay(100)
}
