package com.quanebex.fuelstation

import kotlinx.coroutines.CompletableDeferred

// Wait for the reply to an RPC request.
suspend fun awaitRpc(waiter: CompletableDeferred<ByteArray?>): ByteArray? = waiter.await()
