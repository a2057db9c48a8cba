/*
 * Holds the app's built-in help text as a fixed set of enum constants, one per topic, each with a
 * display title and an ordered list of heading-and-body pairs. All text is compiled in and nothing
 * here reads station or app state, so any body describing behaviour must be edited by hand when
 * that behaviour changes. Declaration order sets the order that entries and values() return.
 */
package com.quanebex.fuelstation.ui

/**
 * In each Pair the first value is the section heading and the second its body, kept in list order.
 * Bodies carry blank-line paragraph breaks and bullet characters, so their layout depends on
 * newlines being kept when shown.
 */
enum class HelpTopic(val title: String, val sections: List<Pair<String, String>>) {
    /**
     * Long bodies are split into several literals joined with + so each source line stays short;
     * the joined text is one string.
     */
    CONNECT("Connecting", listOf(
        "Finding your station" to
            "The app searches for fuel stations over Bluetooth and lists every one in range by name — tap yours to join it. " +
            "The station you used last time is badged and listed first.\n\n" +
            "If no station appears:\n" +
            "• Is the station switched on? (It may have auto powered-off.)\n" +
            "• Is Bluetooth on?\n" +
            "• Stand a little closer — Bluetooth range is about 10–30 m.",
        "One phone at a time" to
            "A station accepts one phone connection at a time. If another phone is connected, the station won't appear until it disconnects.",
    )),

    /**
     * The update rate and banner colours stated here are plain text, not read from the code that
     * does the polling or colouring.
     */
    STATION("Station screen", listOf(
        "What this shows" to
            "A live overview, updated several times a second over Bluetooth: the active model and its photo, the supply tank, the battery, " +
            "and the active model's parameters.",
        "The message banner" to
            "The station's own status line — the same message it shows on its built-in screen. Green is good, red needs attention.",
        "Tips" to
            "Change the active model on the Models tab. The version in the corner is the station's firmware version.",
    )),

    /**
     * The slider section promises that a live speed change reverts to the model's saved speed on
     * the next fill.
     */
    FILL("Filling", listOf(
        "Filling a model" to
            "Tap START FILL and the station pumps until it reaches the model's tank volume, then stops by itself. Tap STOP any time. " +
            "The big number is the live flow rate; the bar shows progress to target.",
        "Slow-fill & sensor" to
            "If the model has a slow-fill zone set, the pump slows near the top for a clean finish. If a tank-full sensor is fitted and " +
            "enabled, filling stops the moment it sees fuel.",
        "Pump speed" to
            "The slider changes pump speed live; it returns to the model's saved speed next time.",
        "Safety" to
            "Fuel first — starting the pump always beats everything else. Keep fuel lines secure before starting.",
    )),

    /**
     * The auto-stop section sends users to other clients for sensitivity, so it needs editing if
     * that setting moves into this app.
     */
    DRAIN("Draining", listOf(
        "Draining a model" to
            "Tap START DRAIN to pump fuel from the model back into the supply tank. The bar empties as the model empties.",
        "Automatic stop" to
            "When the flow drops sharply (empty tank, pump pulling air), draining stops by itself. Sensitivity is set in Setup on " +
            "the iPhone/web for now.",
        "Pump speed" to
            "The slider adjusts drain speed live, like the Fill screen.",
    )),

    /**
     * Like DRAIN and SETUP, this says editing happens elsewhere for now, which must be kept in
     * step with the app's screens.
     */
    MODELS("Models", listOf(
        "Your model list" to
            "Every model you fuel has its own entry with tank size, pump speeds and statistics. Tap a model to make it active — " +
            "the green ✓ shows which is selected.",
        "Editing & photos" to
            "Adding, editing and photographing models is on the iPhone app and web page for now; changes appear here automatically.",
    )),

    /**
     * The three-version window and the Update, Roll back and Re-install wording must match what
     * the station firmware actually offers.
     */
    SETUP("Setup", listOf(
        "Firmware — update or roll back" to
            "The station checks firmware-host.example for the newest version plus the two before it. Update installs the newest, Roll back returns " +
            "to an older one, Re-install refreshes the current one. A progress bar shows the download, then the station restarts and the " +
            "app reconnects.",
        "Field update (no WiFi)" to
            "If the station isn't on WiFi (e.g. at the flying field) the app offers to download the release with THIS phone's internet " +
            "and send it to the station over Bluetooth.",
        "Station & power" to
            "See the station's name and auto power-off setting. Renaming, WiFi setup and changing the power timeout are on the iPhone app " +
            "and web page for now.",
        "Switch station" to
            "\"Switch to a different station\" forgets the remembered one and shows the picker again.",
    )),
}
