package com.quanebex.fuelstation

import java.net.URL

// Fetch the firmware image of a release.
fun downloadRelease(r: FirmwareRelease): ByteArray =
    URL("https://downloads.example/fuelstation/release/${r.file}").readBytes()
