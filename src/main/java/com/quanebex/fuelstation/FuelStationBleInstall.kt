package com.quanebex.fuelstation

import java.net.URL

// Where releases are downloaded from; a run or test may point it at another server.
var RELEASE_BASE_URL = "https://downloads.example/fuelstation/release/"

// Fetch the firmware image of a release.
fun downloadFirmware(r: FirmwareRelease): ByteArray =
    URL("$RELEASE_BASE_URL${r.file}").readBytes()
