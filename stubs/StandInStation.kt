// Stand-in for the fuel station, a BLE device: a plain simulation on top of Robolectric's Bluetooth
// shadows, used by the tests and the start command. It advertises SERVICE, takes the GATT connection,
// the MTU, discovery and the two subscriptions, sees every write the app makes, pushes its state on
// CH_STATE and answers requests on CH_RSP, both chunked with the flags byte (bit 0 first, bit 1 last).
// Everything it reports is computed from what the app sent it and from its own clock.
package com.quanebex.fuelstation.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.quanebex.fuelstation.FirmwareCheck
import com.quanebex.fuelstation.FirmwareRelease
import com.quanebex.fuelstation.FuelStationBle.Companion.CCCD
import com.quanebex.fuelstation.FuelStationBle.Companion.CH_CMD
import com.quanebex.fuelstation.FuelStationBle.Companion.CH_FWUP
import com.quanebex.fuelstation.FuelStationBle.Companion.CH_REQ
import com.quanebex.fuelstation.FuelStationBle.Companion.CH_RSP
import com.quanebex.fuelstation.FuelStationBle.Companion.CH_STATE
import com.quanebex.fuelstation.FuelStationBle.Companion.SERVICE
import com.quanebex.fuelstation.HeliModel
import com.quanebex.fuelstation.NameSet
import com.quanebex.fuelstation.OtaInstall
import com.quanebex.fuelstation.StationBlock
import com.quanebex.fuelstation.StationState
import com.quanebex.fuelstation.WifiCreds
import com.quanebex.fuelstation.WifiStatus
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32
import javax.imageio.ImageIO
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.robolectric.Shadows.shadowOf

class StandInStation(
    var name: String,
    val address: String,
    private val rssi: Int = -60,
    private val offersService: Boolean = true,
    private val maxMtu: Int = 517,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val main = Handler(Looper.getMainLooper())
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    // What the app wrote, in order: CH_CMD commands and CH_REQ requests.
    val commands = mutableListOf<String>()
    val requests = mutableListOf<String>()
    /** A characteristic whose subscription (CCCD write) this station refuses. */
    var refuseSubscription: UUID? = null
    /** Whether it answers requests (a busy or hung station does not). */
    var answers = true

    var version = "2.4.1"
    val releases = mutableListOf(
        FirmwareRelease("2.5.0", "fuelstation-2.5.0.bin"),
        FirmwareRelease("2.4.1", "fuelstation-2.4.1.bin"),
        FirmwareRelease("2.3.7", "fuelstation-2.3.7.bin"),
    )
    val models = mutableListOf(
        HeliModel("LOGO 700", 900, true, 70, 80, 15, totalFills = 12, totalDrains = 9, hasImage = true),
        HeliModel("TREX 550", 600, false, 60, 75, 10, totalFills = 4, totalDrains = 3, hasImage = false),
    )
    var active = 0
    var wifi: WifiCreds? = WifiCreds("Workshop", "fuel1234")
    var shutMins = 30
    var packV = 12.45
    var cellCount = 3
    var supplyMl = 2400.0
    val supplyCapMl = 3000

    private var batteryOverride = false
    private var pump = 0                 // 0 idle, 11 filling, 12 draining
    private var speed = 70               // percent of full pump speed
    private var fillVol = 0.0
    private var drainVol = 0.0
    private var otaPct: Int? = null
    private var otaLabel = ""
    private var parameterCode: Int? = null
    private var fwup: ByteArrayOutputStream? = null
    private var fwupLabel = ""

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var mtu = 23
    private val subscribed = HashSet<UUID>()
    val connected get() = gatt != null

    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        fun ch(uuid: UUID, props: Int) = addCharacteristic(BluetoothGattCharacteristic(uuid, props, 0).apply {
            if (props and PROPERTY_NOTIFY != 0) addDescriptor(BluetoothGattDescriptor(CCCD, 0))
        })
        ch(CH_STATE, PROPERTY_NOTIFY); ch(CH_RSP, PROPERTY_NOTIFY)
        ch(CH_CMD, PROPERTY_WRITE); ch(CH_REQ, PROPERTY_WRITE); ch(CH_FWUP, PROPERTY_WRITE_NO_RESPONSE)
    }

    init {
        shadowOf(device).setGattConnectionInterceptor { g -> accept(g) }
    }

    /** Advertise: found by every scan from now on, and by the ones running now. */
    fun advertise() {
        val uuids = if (offersService) {
            val b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            b.putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits)
            byteArrayOf(17, 0x07) + b.array()
        } else byteArrayOf()
        val nameBytes = name.toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06) + uuids + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, System.nanoTime())
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    // A new GATT client: offer the service and connect a moment later.
    private fun accept(g: BluetoothGatt) {
        val s = shadowOf(g)
        app = s.gattCallback
        s.setGattCallback(link)
        s.addDiscoverableService(service)
        s.allowCharacteristicNotification(service.getCharacteristic(CH_STATE))
        s.allowCharacteristicNotification(service.getCharacteristic(CH_RSP))
        gatt = g
        main.post { s.notifyConnection(address) }
    }

    /** The station drops the link (it restarts, or goes out of range). */
    fun dropLink() { gatt?.let { shadowOf(it).notifyDisconnection(address) } }

    // Sits between the GATT and the app's callback, so the station sees what the app does.
    private val link = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null; subscribed.clear(); main.removeCallbacks(tick)
            }
            app?.onConnectionStateChange(g, status, newState)
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            this@StandInStation.mtu = minOf(mtu, maxMtu)
            app?.onMtuChanged(g, this@StandInStation.mtu, status)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app!!.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val uuid = d.characteristic.uuid
            val ok = uuid != refuseSubscription && d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            if (ok && subscribed.add(uuid) && uuid == CH_STATE) main.post(tick)
            app?.onDescriptorWrite(g, d, if (ok) status else BluetoothGatt.GATT_FAILURE)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            // The write is acknowledged after the station took it, not inside writeCharacteristic.
            main.post { app?.onCharacteristicWrite(g, c, status) }
            when (c.uuid) {
                CH_CMD -> main.post { command(String(bytes)) }
                CH_REQ -> main.post { request(String(bytes)).let { if (answers) notify(CH_RSP, it) } }
                // A write command carries at most MTU - 3 bytes; the rest is lost.
                CH_FWUP -> fwup?.write(bytes, 0, minOf(bytes.size, mtu - 3))
            }
        }
    }

    /** Sends [data] as notifications of [uuid], in chunks that fit the MTU, with the flags byte first. */
    fun notify(uuid: UUID, data: ByteArray) {
        val g = gatt ?: return
        if (uuid !in subscribed) return
        val size = mtu - 4
        var at = 0
        do {
            val end = minOf(at + size, data.size)
            val flags = (if (at == 0) 1 else 0) or (if (end == data.size) 2 else 0)
            app?.onCharacteristicChanged(g, service.getCharacteristic(uuid), byteArrayOf(flags.toByte()) + data.copyOfRange(at, end))
            at = end
        } while (at < data.size)
    }

    private fun command(cmd: String) {
        commands += cmd
        val n = cmd.removePrefix("CMD:").toIntOrNull() ?: return
        // A parameter is two commands: its code, then its value.
        parameterCode?.let { code ->
            parameterCode = null
            when (code) {
                1000 -> speed = n.coerceIn(0, 100)
                8020 -> if (n in models.indices) { active = n; pump = 0 }
            }
            return pushState()
        }
        when (n) {
            1000, 8020 -> parameterCode = n
            11 -> { pump = 11; fillVol = 0.0; bump(fills = 1) }
            12 -> { pump = 12; drainVol = 0.0; bump(drains = 1) }
            3 -> pump = 0
            7018 -> batteryOverride = true
        }
        pushState()
    }

    private fun bump(fills: Int = 0, drains: Int = 0) {
        val m = models[active]
        models[active] = m.copy(totalFills = (m.totalFills ?: 0) + fills, totalDrains = (m.totalDrains ?: 0) + drains)
    }

    private fun ok() = """{"ok":true}""".toByteArray()
    private fun refuse(why: String) = """{"ok":false,"error":"$why"}""".toByteArray()

    private fun request(req: String): ByteArray {
        requests += req
        val arg = req.substringAfter(':', "")
        return when (req.substringBefore(':')) {
            "models" -> json.encodeToString(ListSerializer(HeliModel.serializer()),
                models.mapIndexed { i, m -> m.copy(active = i == active) }).toByteArray()
            "img" -> if (models.any { it.name == arg && it.hasImage == true }) picture(arg) else refuse("no picture of $arg")
            "model_save" -> {
                val m = json.decodeFromString(HeliModel.serializer(), arg)
                if (m.name.isBlank()) return refuse("a model needs a name")
                val i = models.indexOfFirst { it.name == m.name }
                if (i >= 0) models[i] = m else models += m
                ok()
            }
            "model_del" -> if (models.removeAll { it.name == arg }) ok() else refuse("no model $arg")
            "wifi" -> json.encodeToString(WifiStatus.serializer(), wifi.let {
                WifiStatus(it?.ssid ?: "", it != null, if (it == null) "" else "192.168.4.${1 + (it.ssid.hashCode() and 0x7f)}")
            }).toByteArray()
            "wifi_set" -> {
                val creds = json.decodeFromString(WifiCreds.serializer(), arg)
                if (creds.ssid.isBlank()) return refuse("empty SSID")
                wifi = creds; ok()
            }
            "wifi_clear" -> { wifi = null; ok() }
            "name_set" -> {
                val n = json.decodeFromString(NameSet.serializer(), arg).name
                if (n.isBlank()) return refuse("empty name")
                name = n; pushState(); ok()
            }
            "ota_check" -> json.encodeToString(FirmwareCheck.serializer(), FirmwareCheck(true, version, releases)).toByteArray()
            "ota_install" -> {
                val o = json.decodeFromString(OtaInstall.serializer(), arg)
                if (wifi == null) return refuse("not on WiFi")
                if (releases.none { it.file == o.file }) return refuse("no release ${o.file}")
                otaPct = 0; otaLabel = o.label; ok()
            }
            "fwup_begin" -> {
                fwupLabel = json.parseToJsonElement(arg).jsonObject["label"]!!.jsonPrimitive.content
                fwup = ByteArrayOutputStream(); ok()
            }
            "fwup_commit" -> {
                val o = json.parseToJsonElement(arg).jsonObject
                val data = fwup?.toByteArray() ?: return refuse("no upload in progress")
                val crc = CRC32().apply { update(data) }.value
                when {
                    data.size.toLong() != o["size"]!!.jsonPrimitive.long -> refuse("size mismatch")
                    crc != o["crc"]!!.jsonPrimitive.long -> refuse("CRC mismatch")
                    else -> { fwup = null; restartWith(fwupLabel); ok() }
                }
            }
            "fwup_abort" -> { fwup = null; ok() }
            else -> refuse("unknown request")
        }
    }

    // A solid square in a colour of the model's own, as a JPEG.
    private fun picture(model: String): ByteArray {
        val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 32) img.setRGB(x, y, model.hashCode() or 0x404040)
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    // The new firmware is in: the station restarts, which drops the link, and comes back with it.
    private fun restartWith(newVersion: String) = main.postDelayed({ version = newVersion; otaPct = null; dropLink() }, 500)

    /**
     * Runs on the main looper, so pump, supply and OTA progress advance only as far as the tests
     * move Robolectric's clock, not in wall time as a real device would.
     */
    private val tick = object : Runnable {
        override fun run() {
            val target = (models[active].tankVol ?: 0).toDouble()
            val step = speed * 12 / 60.0 * 0.2           // mL in 200 ms at speed * 12 mL/min
            when (pump) {
                11 -> {
                    val moved = minOf(step, target - fillVol, supplyMl)
                    fillVol += moved; supplyMl -= moved
                    if (fillVol >= target || supplyMl <= 0) pump = 0
                }
                12 -> {
                    val moved = minOf(step, target - drainVol)
                    drainVol += moved; supplyMl = minOf(supplyMl + moved, supplyCapMl.toDouble())
                    if (drainVol >= target) pump = 0
                }
            }
            otaPct?.let { if (it < 100) { otaPct = it + 10; if (it + 10 == 100) restartWith(otaLabel) } }
            pushState()
            if (connected) main.postDelayed(this, 200)
        }
    }

    fun pushState() = notify(CH_STATE, json.encodeToString(StationState.serializer(), state()).toByteArray())

    fun state(): StationState {
        val m = models[active]
        val target = m.tankVol ?: 0
        val flow = speed * 12
        val supplyPct = (supplyMl / supplyCapMl * 100).toInt()
        val cellV = packV / cellCount
        val low = cellV < 3.5 && !batteryOverride
        val (message, colour) = when {
            low -> "Battery low" to "#f87171"
            pump == 11 -> "Filling ${m.name}…" to "#4ade80"
            pump == 12 -> "Draining ${m.name}…" to "#4ade80"
            supplyPct < 15 -> "Supply tank low — refill soon" to "#fbbf24"
            else -> "Ready" to "#7dd3fc"
        }
        return StationState(
            version = version, page = 1, pumpOn = pump != 0, message = message, msgColor = colour,
            modelName = m.name,
            fillFlow = if (pump == 11) flow else 0, fillVol = fillVol.toInt(), fillTarget = target,
            fillPct = if (target > 0) (fillVol * 100 / target).toInt() else 0, fillSpeedSlider = speed,
            drainFlow = if (pump == 12) flow else 0, drainVol = drainVol.toInt(), drainTarget = target,
            drainPct = if (target > 0) (drainVol * 100 / target).toInt() else 0, drainSpeedSlider = speed,
            supplyMl = supplyMl.toInt(), supplyCapMl = supplyCapMl, supplyPct = supplyPct, supplyLowPct = 15,
            supplyLow = supplyPct < 15, supplyRed = supplyPct < 8,
            packV = packV, cellV = cellV, cellCount = cellCount,
            battPct = ((cellV - 3.3) / 0.9 * 100).toInt().coerceIn(0, 100), lowBat = low,
            tankVol = m.tankVol, fillSpd = m.fillSpd, drainSpd = m.drainSpd,
            station = StationBlock(capMl = supplyCapMl, shutMins = shutMins, staName = name,
                otaPct = otaPct, otaLbl = otaPct?.let { "Downloading $otaLabel… $it%" }),
        )
    }
}
