/*
 * Connects the app to a FuelStation over Bluetooth LE and publishes what it learns through
 * StateFlows. start scans for devices advertising SERVICE, and choose opens a GATT connection. The
 * callbacks then request a larger MTU, discover services, keep the characteristics and subscribe
 * to notifications one descriptor at a time. Chunked JSON notifications are reassembled into
 * state. rpc writes a request and waits for a reassembled reply, one request at a time. Firmware
 * can be pushed in MTU-sized chunks. A demo mode answers commands and common RPCs from in-memory
 * data without touching the radio.
 */
package com.quanebex.fuelstation

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.util.UUID
import java.util.zip.CRC32
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** All the Bluetooth-LE traffic with the FuelStation, in one place. */
class FuelStationBle(private val context: Context) {

    /**
     * Values for phase; the code here sets BLUETOOTH_OFF, SCANNING, SELECTING, CONNECTING, READY
     * and DISCONNECTED.
     */
    enum class Phase { BLUETOOTH_OFF, SCANNING, SELECTING, CONNECTING, READY, DISCONNECTED }

    /**
     * One scan hit, keyed by device address in found; rssi is the signal strength from the latest
     * advertisement.
     */
    data class Discovered(val device: BluetoothDevice, val name: String, val rssi: Int)

    /**
     * Starts at SCANNING before start is called, so observers see the scanning state until start
     * decides otherwise.
     */
    val phase = MutableStateFlow(Phase.SCANNING)
    /**
     * Holds the stations seen in the current scan, deduplicated by address and with the remembered
     * station first; each startScan empties it.
     */
    val found = MutableStateFlow<List<Discovered>>(emptyList())
    /**
     * Replaced whole on each decoded state notification, on each demo tick, and with a default
     * StationState when the demo stops.
     */
    val state = MutableStateFlow(StationState())
    // Progress of a firmware install pushed from the phone over FWUP.
    // Null when idle; otherwise a label + progress 0..1.
    val phonePush = MutableStateFlow<Pair<String, Float>?>(null)

    /**
     * Main-dispatcher scope, so every coroutine launched here, including the ones started from
     * GATT binder-thread callbacks, touches the buffers, waiters and demo fields on the main
     * thread. SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * ignoreUnknownKeys lets the station add JSON fields without breaking decoding of the known
     * ones.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Private preferences file holding only the "lastStation" address used below.
     */
    private val prefs = context.getSharedPreferences("fuelstation", Context.MODE_PRIVATE)
    /**
     * Address of the last station the user chose. The getter returns null when none is stored.
     * Only choose sets it; switchStation removes the key directly.
     */
    var rememberedAddress: String?
        get() = prefs.getString("lastStation", null)
        private set(v) = prefs.edit().putString("lastStation", v).apply()

    /**
     * Null on hardware without Bluetooth, which start maps to BLUETOOTH_OFF.
     */
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var scanner: BluetoothLeScanner? = null
    /**
     * The open connection, or null when there is none; writeChar and switchStation read it to tell
     * whether a link exists.
     */
    internal var gatt: BluetoothGatt? = null

    /**
     * The command and request characteristics found during service discovery; they stay null until
     * then, and send and rpc quietly skip or fail while they are null.
     */
    internal var chCmd: BluetoothGattCharacteristic? = null
    internal var chReq: BluetoothGattCharacteristic? = null
    /**
     * Counts descriptor writes that reported success; choose resets it to zero for each new
     * connection.
     */
    internal var subsConfirmed = 0

    // state notification reassembly
    private val stateBuf = ArrayList<Byte>(4096)
    // rpc response reassembly + single-flight
    internal var rpcWaiter: CompletableDeferred<ByteArray>? = null
    /**
     * Holds the bytes of the RPC response as it is rebuilt. It is kept apart from stateBuf because
     * state and response notifications can interleave.
     */
    private val rpcBuf = ArrayList<Byte>(4096)
    /**
     * Lets only one rpc be outstanding, since rpcWaiter and rpcBuf can hold just one response at a
     * time.
     */
    private val rpcMutex = Mutex()
    // completion of acknowledged writes; one write at a time, as the GATT takes one
    private var writeWaiter: CompletableDeferred<Boolean>? = null
    /**
     * Lock order is rpcMutex and then writeMutex, because rpc calls writeChar while holding its
     * own lock.
     */
    private val writeMutex = Mutex()

    // ---------- public API ----------

    fun start() {
        // Without an adapter, or with Bluetooth disabled, no scan is started and the UI is left at
        // BLUETOOTH_OFF.
        if (adapter == null || !adapter.isEnabled) { phase.value = Phase.BLUETOOTH_OFF; return }
        // Each call clears found, sets SCANNING, starts a scan and re-arms the selection timer.
        startScan()
    }

    /**
     * Clears found, sets SCANNING, starts an unfiltered low-latency scan and arms a timer that may
     * switch to the picker.
     */
    internal fun startScan() {
        found.value = emptyList()
        phase.value = Phase.SCANNING
        // The scanner is fetched fresh on each call, because the adapter may have been turned off
        // and on since the last scan.
        scanner = adapter?.bluetoothLeScanner
        // No scan filters are passed, so every advertisement reaches scanCallback, which keeps
        // only those listing SERVICE.
        scanner?.startScan(null,
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback)
        // After a beat, surface the picker if any station answered.
        selectJob?.cancel()
        // Example: one station answers within 1.2 s, so phase moves to SELECTING. With no answers
        // it stays SCANNING and the scan keeps running, but the timer does not fire again.
        selectJob = scope.launch {
            delay(1200)
            if (phase.value == Phase.SCANNING) {
                if (found.value.isEmpty()) return@launch
                phase.value = Phase.SELECTING
            }
        }
    }
    /**
     * Holds the pending picker timer, so a new scan or a choice can cancel the old one.
     */
    private var selectJob: Job? = null

    /**
     * Runs for every advertisement and rebuilds found as a new list, so StateFlow observers see a
     * change.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A record without a service list, or one whose list lacks SERVICE, is skipped.
            val svc = result.scanRecord?.serviceUuids?.any { it.uuid == SERVICE } == true
            if (!svc) return
            // The name falls back from the advertised name to the cached device name and then to
            // "FuelStation".
            val name = result.scanRecord?.deviceName ?: result.device.name ?: "FuelStation"
            val entry = Discovered(result.device, name, result.rssi)
            // Works on a copy because found.value must be replaced, not mutated, for the StateFlow
            // to emit.
            val cur = found.value.toMutableList()
            // A repeat advertisement from the same address replaces its entry, refreshing name and
            // rssi, rather than adding a duplicate.
            val i = cur.indexOfFirst { it.device.address == entry.device.address }
            if (i >= 0) cur[i] = entry else cur += entry
            // remembered first, then by name
            cur.sortWith(compareBy({ it.device.address != rememberedAddress }, { it.name }))
            // Publishing the rebuilt list is what the 1.2 s timer checks when it decides whether
            // to show the picker.
            found.value = cur
        }
    }

    /**
     * Stops scanning and the picker timer, remembers the address, then opens a GATT link; the rest
     * of setup runs in gattCallback.
     */
    fun choose(d: Discovered) {
        scanner?.stopScan(scanCallback)
        selectJob?.cancel()
        rememberedAddress = d.device.address
        phase.value = Phase.CONNECTING
        // Reset before connecting so only the descriptor writes of this connection are counted.
        subsConfirmed = 0
        // autoConnect is false, so the stack makes one direct attempt. TRANSPORT_LE forces a Low
        // Energy link on dual-mode devices.
        gatt = d.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Forget the remembered station and go back to the picker. */
    fun switchStation() {
        // Leaving demo mode first keeps demo traffic from standing in for the real station during
        // the new search.
        if (demoMode) stopDemo()
        // Removes the key directly, since the rememberedAddress setter is private and only stores
        // values.
        prefs.edit().remove("lastStation").apply()
        // With a live connection this only asks the stack to disconnect; the callback then reports
        // STATE_DISCONNECTED.
        gatt?.disconnect()
        // A scan starts here only when no connection object exists.
        if (gatt == null) startScan()
    }

    /**
     * Notify characteristics still waiting to be subscribed, in discovery order: CH_STATE, then
     * CH_RSP when present.
     */
    internal val pendingCccd = ArrayDeque<BluetoothGattCharacteristic>()

    /** Enable notifications on one more characteristic, then chain to the next. */
    internal fun subscribeNext(g: BluetoothGatt) {
        // An empty queue ends the chain.
        val ch = pendingCccd.removeFirstOrNull() ?: return
        // This only enables local delivery of notifications; the station sends them once the CCCD
        // write below lands.
        g.setCharacteristicNotification(ch, true)
        // A characteristic without a CCCD issues no write, so no onDescriptorWrite arrives to move
        // the chain on.
        val d = ch.getDescriptor(CCCD) ?: return
        // Android 13 and later take the value in the call; older releases read it from the
        // descriptor object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        } else {
            @Suppress("DEPRECATION") run {
                d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(d)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // 517 is the largest ATT MTU Android accepts; the outcome arrives in onMtuChanged.
                BluetoothProfile.STATE_CONNECTED -> g.requestMtu(517)
                // Handled in a coroutine on the main scope, not on the binder thread that delivers
                // the callback.
                BluetoothProfile.STATE_DISCONNECTED -> scope.launch { handleDisconnect(g) }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Runs whatever the MTU status is, so discovery proceeds even if the larger MTU was
            // refused; a refused exchange leaves the default MTU of 23.
            attMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
            // Discovery waits until after the MTU exchange, so the two GATT operations never
            // overlap.
            g.discoverServices()
        }

        // Keeps the characteristics the code uses and queues the two notify characteristics;
        // everything later goes through handleServicesDiscovered.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(SERVICE)
            // A device without SERVICE is dropped at once.
            if (svc == null) { g.disconnect(); return }
            chCmd = svc.getCharacteristic(CH_CMD)
            chReq = svc.getCharacteristic(CH_REQ)
            chFwup = svc.getCharacteristic(CH_FWUP)
            // Clears entries left from an earlier connection before this one queues its own.
            pendingCccd.clear()
            svc.getCharacteristic(CH_STATE)?.let { pendingCccd += it }
            svc.getCharacteristic(CH_RSP)?.let { pendingCccd += it }
            scope.launch { handleServicesDiscovered(g) }
        }

        // A failed write is still passed on, so the next step is taken even when the subscription
        // did not succeed.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) subsConfirmed++
            scope.launch { handleDescriptorWrite(g) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            when (c.uuid) {
                // A state notification is used only once its last chunk arrives. Text that fails
                // to parse as StationState is dropped, and the previous state stays.
                CH_STATE -> reassemble(value, stateBuf)?.let { bytes ->
                    runCatching {
                        json.decodeFromString(StationState.serializer(), String(bytes, Charsets.UTF_8))
                    }.onSuccess { s -> state.value = s }
                }
                // Each waiter is cleared before it is completed: the caller it resumes may already
                // have registered the next one.
                CH_RSP -> reassemble(value, rpcBuf)?.let { bytes ->
                    rpcWaiter.also { rpcWaiter = null }?.complete(bytes)
                }
            }
        }

        // Before Android 13 the stack calls this form, which reads the value from the
        // characteristic and forwards it.
        @Deprecated("pre-13 path")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // A null value is ignored instead of being forwarded as an empty chunk.
            val value = c.value ?: return
            onCharacteristicChanged(g, c, value)
        }

        // Completes the pending acknowledged write from writeChar; no-response writes register no
        // waiter, so their callbacks find none.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            writeWaiter.also { writeWaiter = null }?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    /**
     * Continues the subscription chain with the next queued characteristic.
     */
    private fun onDescriptorDone(g: BluetoothGatt) = subscribeNext(g)

    // ---- image cache (helicopter pictures over img:<name>) --------------------

    private val images = HashMap<String, Bitmap>()
    /**
     * Names that gave an error or a non-image reply; imageFor never asks for them again during
     * this object's life.
     */
    private val imagesFailed = HashSet<String>()
    /**
     * Names with a request running, so repeated calls during one load don't start duplicate RPCs.
     */
    private val imagesInFlight = HashSet<String>()
    /**
     * Goes up by one for each image cached, telling observers to call imageFor again and pick up
     * the bitmap.
     */
    val imageVersion = MutableStateFlow(0)

    /**
     * Returns a cached bitmap at once; otherwise it starts one background load and returns null.
     * Observers learn of the result through imageVersion.
     */
    fun imageFor(name: String?): Bitmap? {
        if (name.isNullOrEmpty()) return null
        images[name]?.let { return it }
        if (name in imagesFailed || name in imagesInFlight) return null
        imagesInFlight += name
        scope.launch {
            try {
                val bytes = rpc("img:$name", 12000)
                // Only replies longer than two bytes whose first byte is 0xFF are handed to the
                // decoder; anything else is treated as not a picture.
                val bmp = if (bytes.size > 2 && bytes[0] == 0xFF.toByte())
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                if (bmp != null) {
                    images[name] = bmp
                    imageVersion.value = imageVersion.value + 1
                } else {
                    imagesFailed += name          // not a usable picture => don't ask again
                }
            } catch (_: Exception) {
                // A timeout, a refused request or a demo-mode RpcException all mark the name
                // failed.
                imagesFailed += name
            } finally {
                // Runs on success and on failure, so a later call after a failure hits
                // imagesFailed rather than looking in flight.
                imagesInFlight -= name
            }
        }
        return null
    }

    // ---- install from phone over FWUP — phone downloads, station installs ----

    internal var chFwup: BluetoothGattCharacteristic? = null
    /**
     * Starts at the ATT default of 23 and holds the MTU from the latest onMtuChanged.
     */
    private var attMtu = 23

    /** Download the firmware on the phone, push it to the station over FWUP, then
     *  commit it with a CRC the station verifies. Progress is published on [phonePush]. */
    suspend fun installViaPhone(r: FirmwareRelease) {
        // Fails before any progress is published when service discovery found no FWUP
        // characteristic.
        val fw = chFwup ?: throw RpcException("not connected")
        phonePush.value = "Downloading to phone…" to 0f
        try {
            // The download runs on the IO dispatcher so the main thread, where this scope runs, is
            // not blocked.
            val data = withContext(Dispatchers.IO) { downloadFirmware(r) }
            // Anything under 100,000 bytes is taken as a failed download and never sent.
            if (data.size < 100_000) throw RpcException("phone download failed")
            // The CRC covers the whole image and goes to the station at commit, so it can check
            // what it received.
            val crc = CRC32().apply { update(data) }.value
            // The station must accept the begin request, which carries the total size and the
            // release version as the label, before any chunk is written.
            rpcChecked("fwup_begin:{\"size\":${data.size},\"label\":\"${r.version}\"}")
            // A chunk of at most 400 bytes that also fits the negotiated MTU's payload (MTU - 3),
            // so each write is one unsplit packet.
            val chunk = minOf(400, attMtu - 3)
            // Example: with MTU 517, chunk = min(400, 514) = 400. With the default 23, chunk = 20.
            var sent = 0
            while (sent < data.size) {
                val end = minOf(sent + chunk, data.size)
                // A chunk the stack refuses (busy or congested) fails the push rather than leaving
                // a gap in the image.
                if (!writeChar(fw, data.copyOfRange(sent, end), noResponse = true))
                    // A write that is not accepted ends the push; the catch below then sends
                    // fwup_abort.
                    throw RpcException("write failed")
                sent = end
                // No-response writes get no flow control back from the station, so a fixed 12 ms
                // gap separates them. Example: 2,500 chunks of 400 bytes add at least 30 s of
                // delay.
                delay(12)                                    // pace the chunks
                // sent rises in steps of chunk, so progress is published once each 50,000 bytes,
                // plus once at the end.
                if (sent % 50_000 < chunk || sent == data.size)
                    // Example: a 1,000,000-byte image in 400-byte chunks reaches exact multiples
                    // of 50,000, giving 20 updates from 0.05 to 1.0.
                    phonePush.value = "Sending to station over Bluetooth…" to (sent.toFloat() / data.size)
            }
            phonePush.value = "Verifying and installing…" to 1f
            // Commit gets 20 s rather than the default 5 s, since the station checks the image and
            // CRC before it replies.
            rpcChecked("fwup_commit:{\"size\":${data.size},\"crc\":$crc}", 20000)   // station restarts
            phonePush.value = "Installing — station restarts…" to 1f
        } catch (e: Exception) {
            // Clears the progress indicator before the abort attempt.
            phonePush.value = null
            // Failures of the abort itself are swallowed, so the caller gets the first exception.
            try { rpc("fwup_abort") } catch (_: Throwable) {}
            throw e
        }
    }

    /** Reassemble a chunked transfer: byte 0 carries flags, bit 0 = first chunk, bit 1 = last chunk. */
    private fun reassemble(chunk: ByteArray, buf: ArrayList<Byte>): ByteArray? {
        // An empty notification carries no flags byte and is ignored, leaving the buffer as it
        // was.
        if (chunk.isEmpty()) return null
        val hdr = chunk[0].toInt()
        val start = (hdr and 0x01) != 0
        val end = (hdr and 0x02) != 0
        // Example: [0x01, a, b] clears the buffer and adds a, b; [0x02, c] adds c and returns [a,
        // b, c]. Flags 0x03 make a one-chunk message.
        if (start) buf.clear()
        // Byte 0 is always the flags byte and is never copied.
        for (i in 1 until chunk.size) buf.add(chunk[i])
        // The buffer is emptied after a complete message, so a following chunk without the start
        // flag begins a fresh message.
        return if (end) { buf.toByteArray().also { buf.clear() } } else null
    }

    /**
     * Returns whether the write went through. For an acknowledged write it waits for
     * onCharacteristicWrite; a no-response write counts as done once the stack accepts it.
     */
    private suspend fun writeChar(c: BluetoothGattCharacteristic, bytes: ByteArray, noResponse: Boolean = false): Boolean {
        return writeMutex.withLock {
            // Returns false with no connection, without touching the waiter.
            val g = gatt ?: return false
            val type = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                       else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            // Registered before the write is issued, so a callback that arrives fast still finds
            // it.
            val waiter = if (noResponse) null else CompletableDeferred<Boolean>().also { writeWaiter = it }
            val ok: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, bytes, type) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION") run {
                    c.writeType = type
                    c.value = bytes
                    // Before Android 13 the value and write type travel on the shared
                    // characteristic object; this is safe here only because writeMutex lets one
                    // write run at a time.
                    g.writeCharacteristic(c)
                }
            }
            // Drops the waiter when the stack rejected the write at once, since no callback will
            // come.
            if (!ok) { writeWaiter = null; return false }
            return waiter?.let {
                // An acknowledgement that takes longer than 3 s counts as a failed write.
                withTimeoutOrNull(3000) { it.await() } ?: false
            } ?: true
        }
    }

    /**
     * Fire-and-forget: the result of the write is not reported, and nothing is sent before service
     * discovery sets chCmd.
     */
    fun send(command: String) {
        if (demoMode) { demoCommand(command); return }
        val c = chCmd ?: return
        scope.launch { writeChar(c, command.toByteArray(Charsets.UTF_8)) }
    }

    fun sendParameter(code: Int, value: Int) {
        // The station takes a parameter as two commands, code first and then value, 150 ms apart.
        // The demo reads a parameter as one command, CMD:<code>:<value>.
        if (demoMode) { demoCommand("CMD:$code:$value"); return }
        // Example: code 1000, value 55 sends "CMD:1000", waits 150 ms, then sends "CMD:55". In the
        // demo the same call gives "CMD:1000:55".
        scope.launch { send("CMD:$code"); delay(150); send("CMD:$value") }
    }

    /** Request/response over the rpc characteristic; serialized; ~timeout -> RpcException. */
    suspend fun rpc(request: String, timeoutMs: Long = 5000): ByteArray {
        // In demo mode the request never reaches the mutex or the radio.
        if (demoMode) return demoRpc(request)
        return rpcMutex.withLock {
            val c = chReq ?: throw RpcException("not connected")
            // Registered before the write, so a reply that comes before await is still delivered.
            val waiter = CompletableDeferred<ByteArray>().also { rpcWaiter = it }
            // Throws away partial bytes from an earlier reply that never finished.
            rpcBuf.clear()
            val ok = writeChar(c, request.toByteArray(Charsets.UTF_8))
            if (!ok) { rpcWaiter = null; throw RpcException("write failed") }
            // The mutex is held while waiting, so a second rpc waits until this one is answered or
            // times out.
            withTimeoutOrNull(timeoutMs) { waiter.await() }
                ?: run { rpcWaiter = null; throw RpcException("no reply — is the station on?") }
        }
    }

    /**
     * Carries the text shown to the user: a local failure or the station's error message.
     */
    class RpcException(message: String) : Exception(message)

    // ---- typed rpc helpers ----

    suspend fun fetchModels(): List<HeliModel> =
        json.decodeFromString(ListSerializer(HeliModel.serializer()),
            String(rpc("models")))

    /**
     * Saving and deleting models go through rpcChecked, so a refusal by the station becomes an
     * RpcException.
     */
    suspend fun saveModel(m: HeliModel) = rpcChecked("model_save:" + json.encodeToString(HeliModel.serializer(), m))
    suspend fun deleteModel(name: String) = rpcChecked("model_del:$name")

    /**
     * Decoded without rpcChecked, so an error reply must still fit WifiStatus.
     */
    suspend fun wifiStatus(): WifiStatus =
        json.decodeFromString(WifiStatus.serializer(), String(rpc("wifi")))
    suspend fun setWifi(ssid: String, pass: String) =
        rpcChecked("wifi_set:" + json.encodeToString(WifiCreds.serializer(), WifiCreds(ssid, pass)))
    suspend fun clearWifi() = rpcChecked("wifi_clear")
    suspend fun setStationName(name: String) =
        rpcChecked("name_set:" + json.encodeToString(NameSet.serializer(), NameSet(name)))

    /**
     * The demo answers ota_check, but not ota_install or any fwup_ request.
     */
    suspend fun checkFirmware(): FirmwareCheck =
        json.decodeFromString(FirmwareCheck.serializer(), String(rpc("ota_check")))
    suspend fun installFirmware(r: FirmwareRelease) =
        rpcChecked("ota_install:" + json.encodeToString(OtaInstall.serializer(),
            OtaInstall(r.file, r.version)))

    /**
     * Only a reply that parses as OkReply with ok false throws; a reply that doesn't parse at all
     * is accepted.
     */
    private suspend fun rpcChecked(request: String, timeoutMs: Long = 5000) {
        val reply = rpc(request, timeoutMs)
        val r = runCatching {
            json.decodeFromString(OkReply.serializer(), String(reply, Charsets.UTF_8))
        }.getOrNull()
        /**
         * Uses the station's error text when it gives one, and a generic message otherwise.
         */
        if (r != null && !r.ok) throw RpcException(r.error ?: "station refused")
    }

    // ---------- demo mode ----------
    //
    // A simulated station: keeps the live state fresh and answers the common RPCs,
    // so the app can be explored with no hardware. Nothing here touches the radio.

    private var demoMode = false
    /**
     * The 200 ms tick loop; cancelled and replaced by startDemo, cancelled by stopDemo.
     */
    private var demoJob: Job? = null
    private var demoPump = 0          // 0 idle, 11 fill, 12 drain
    /**
     * Volumes moved in the current fill or drain, in mL, capped at the model's tank volume.
     */
    private var demoFillVol = 0.0
    private var demoDrainVol = 0.0
    /**
     * Kept between 0 and 3000 mL: filling takes from it, draining puts back.
     */
    private var demoSupply = 2600.0   // mL in the supply tank
    /**
     * Pump speed in percent; scales the simulated flow rate.
     */
    private var demoSpeed = 70
    private var demoModelIdx = 0
    /**
     * Three sample models; demo model_save and model_del edit this list in place.
     */
    private val demoModels = mutableListOf(
        HeliModel("DEMO 700", 850, true, 70, 80, 15),
        HeliModel("TREX 600", 620, false, 60, 70, 10),
        HeliModel("GOBLIN 570", 540, true, 65, 75, 12),
    )

    /**
     * Switches to demo mode and claims READY without any connection. Any earlier tick loop is
     * cancelled first, so only one runs.
     */
    fun startDemo() {
        demoMode = true
        demoPump = 0; demoFillVol = 0.0; demoDrainVol = 0.0
        phase.value = Phase.READY
        demoJob?.cancel()
        demoJob = scope.launch {
            // The loop ends when demoMode is cleared or the job is cancelled.
            while (demoMode) { demoTick(); delay(200) }
        }
    }

    fun stopDemo() {
        demoMode = false
        demoJob?.cancel()
        demoJob = null
        // Resets the live state, so the last demo values do not remain on screen.
        state.value = StationState()
    }

    private fun demoCommand(command: String) {
        // Accepts "CMD:<code>" and "CMD:<code>:<value>". Example: "CMD:1000:55" gives ["1000",
        // "55"] and sets the speed to 55.
        val parts = command.removePrefix("CMD:").split(":")
        when (parts[0]) {
            "11" -> { demoPump = 11; demoFillVol = 0.0 }
            "12" -> { demoPump = 12; demoDrainVol = 0.0 }
            "3"  -> demoPump = 0
            "1000" -> demoSpeed = parts.getOrNull(1)?.toIntOrNull() ?: demoSpeed
            "8020" -> {
                // The index is clamped to the list. Example: "CMD:8020:9" with three models
                // selects index 2. A missing value selects 0.
                demoModelIdx = (parts.getOrNull(1)?.toIntOrNull() ?: 0)
                    .coerceIn(0, demoModels.size - 1)
                demoPump = 0; demoFillVol = 0.0; demoDrainVol = 0.0
            }
        }
    }

    /**
     * Moves the simulated pump one 200 ms step and publishes a full StationState built from the
     * demo fields.
     */
    private fun demoTick() {
        // With every model deleted there is nothing to simulate until one is saved again.
        val m = demoModels.getOrNull(demoModelIdx) ?: return
        // A model without a tank volume is simulated with 850 mL.
        val target = (m.tankVol ?: 850).toDouble()
        // Example: speed 70 gives 19.6 mL/s, so 3.92 mL per tick. An 850 mL fill takes about 217
        // ticks, around 43 s.
        val baseRate = 28.0 * demoSpeed / 100.0          // ml/s at this speed
        when (demoPump) {
            11 -> {                                       // fill
                // The fill stops itself at the target; drain below is symmetric, but returns
                // liquid to the supply.
                demoFillVol = (demoFillVol + baseRate * 0.2).coerceAtMost(target)
                demoSupply = (demoSupply - baseRate * 0.2).coerceAtLeast(0.0)
                if (demoFillVol >= target) demoPump = 0
            }
            12 -> {                                       // drain
                demoDrainVol = (demoDrainVol + baseRate * 0.2).coerceAtMost(target)
                demoSupply = (demoSupply + baseRate * 0.2).coerceAtMost(3000.0)
                if (demoDrainVol >= target) demoPump = 0
            }
        }
        // Supply as a percentage of 3000 mL, truncated. Example: 2600 mL gives 86.
        val level = (demoSupply / 3000.0 * 100).toInt()
        // Any nonzero pump code counts as busy, and that picks the status text and colour.
        val busy = demoPump != 0
        state.value = StationState(
            "demo", 1, busy,
            when (demoPump) {
                // Fill and drain percentages are truncated. Example: 425 of 850 mL shows 50.
                11 -> "Filling ${m.name}…"; 12 -> "Draining ${m.name}…"; else -> "DEMO — simulated station" },
            if (busy) "#4ade80" else "#7dd3fc",
            m.name,
            if (demoPump == 11) (baseRate * 60).toInt() else 0,
            demoFillVol.toInt(), target.toInt(),
            (demoFillVol / target * 100).toInt(),
            demoSpeed,
            if (demoPump == 12) (baseRate * 60).toInt() else 0,
            demoDrainVol.toInt(), target.toInt(),
            (demoDrainVol / target * 100).toInt(),
            demoSpeed,
            demoSupply.toInt(), 3000, level,
            15, level < 15, level < 8,
            8.32, 4.16, 2, 87, false,
            m.tankVol, m.fillSpd, m.drainSpd,
            StationBlock("3000 ml", "${demoSupply.toInt()} ml",
                "450 ml", 3000, 450, 0, "Demo Station",
                age = 42, lastJob = 17,
                tankBurned = "35.7 L", sinceEmpty = "10.6 L", sinceTune = "25.1 L"),
            SetupStats(m.purge, 20, 42, 17, 35.7)
        )
    }

    // ---- demo RPC replies -----------------------------------------------------

    private fun demoRpcOk(): ByteArray = """{"ok":true}""".toByteArray()
    /**
     * Handles the RPCs the screens use with in-memory data; any other request, such as img: or
     * fwup_, raises RpcException.
     */
    private fun demoRpc(request: String): ByteArray = when {
        request == "models" -> json.encodeToString(
            ListSerializer(HeliModel.serializer()), demoModels
        ).toByteArray()
        // Saving with an existing name replaces that model; a new name is added at the end.
        request.startsWith("model_save:") -> {
            val m = json.decodeFromString(HeliModel.serializer(),
                request.removePrefix("model_save:"))
            // Model names act as keys: the first model with the same name is the one replaced.
            val i = demoModels.indexOfFirst { it.name == m.name }
            if (i >= 0) demoModels[i] = m else demoModels += m
            demoRpcOk()
        }
        request.startsWith("model_del:") -> {
            // The active model is read before removal, so it can be found again in the shorter
            // list.
            val active = demoModels.getOrNull(demoModelIdx)
            demoModels.removeAll { it.name == request.removePrefix("model_del:") }
            // The active model keeps its place in the shorter list; if it was deleted, the first
            // model becomes the active one.
            demoModelIdx = demoModels.indexOf(active).coerceAtLeast(0)
            demoRpcOk()
        }
        // Fixed canned replies: Wi-Fi is always shown as disconnected.
        request == "wifi" -> """{"ssid":"(demo)","connected":false,"ip":"0.0.0.0"}""".toByteArray()
        request.startsWith("wifi_set:") || request == "wifi_clear"
            || request.startsWith("name_set:") -> demoRpcOk()
        request == "ota_check" -> """{"ok":true,"current":"demo","versions":[]}""".toByteArray()
        else -> throw RpcException("not available in the demo")
    }

    /**
     * Lets the UI tell simulated data from a real station.
     */
    fun isDemo(): Boolean = demoMode

    /**
     * Frees the connection and, after 1.5 s, starts a new scan; DISCONNECTED stays visible until
     * that scan sets SCANNING.
     */
    private fun onDisconnected(g: BluetoothGatt) {
        phase.value = Phase.DISCONNECTED
        // close releases the stack's client resources; clearing gatt also makes writeChar and
        // switchStation see no connection.
        g.close()
        gatt = null
        // Try to get back on, on its own.
        scope.launch { delay(1500); startScan() }
    }

    /**
     * Starts the subscription chain and marks the link ready at once, before any descriptor write
     * is confirmed.
     */
    private fun onServicesReady(g: BluetoothGatt) {
        // Subscribe to the two notify characteristics, one after the other.
        subscribeNext(g)
        phase.value = Phase.READY
    }

    companion object {
        /**
         * SERVICE is the scan filter and discovery target; the CH_ values pick the characteristics
         * within it.
         */
        val SERVICE: UUID = UUID.fromString("f5e10001-5c3a-4b2e-9e5b-8a1d2c3b4a5f")
        val CH_STATE: UUID = UUID.fromString("f5e10002-5c3a-4b2e-9e5b-8a1d2c3b4a5f")
        val CH_CMD: UUID = UUID.fromString("f5e10003-5c3a-4b2e-9e5b-8a1d2c3b4a5f")
        val CH_REQ: UUID = UUID.fromString("f5e10004-5c3a-4b2e-9e5b-8a1d2c3b4a5f")
        val CH_RSP: UUID = UUID.fromString("f5e10005-5c3a-4b2e-9e5b-8a1d2c3b4a5f")
        val CH_FWUP: UUID = UUID.fromString("f5e10006-5c3a-4b2e-9e5b-8a1d2c3b4a5f")
        /**
         * The standard Bluetooth Client Characteristic Configuration Descriptor, written to turn
         * notifications on.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
