package com.quanebex.fuelstation

import kotlinx.coroutines.CompletableDeferred

// Wait for the result of a characteristic write.
suspend fun awaitWrite(pending: CompletableDeferred<Boolean>): Boolean = pending.await()
