package com.solraria.app

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Test helper: runs the stand-in server of stubs/ on a free port of this machine, with its own copy
 * of the seed (changed by seedChange) and of the pattern files and a state file, and points the
 * app's servers at it. [stop] and [start]
 * restart it on the same port with its state kept.
 */
class StandInServer(private val seedChange: (String) -> String = { it }) : ExternalResource() {
    val dir: File = Files.createTempDirectory("stand-in").toFile()
    val patternsDir = File(dir, "patterns")
    private val stateFile = File(dir, "state.json")
    private var process: Process? = null
    private var port = 0
    private var previousUrl: String? = null

    override fun before() {
        File("stubs/patterns").copyRecursively(patternsDir)
        File(dir, "seed.json").writeText(seedChange(File("stubs/seed.json").readText()))
        previousUrl = System.getProperty("solraria.server.url")
        start()
        System.setProperty("solraria.server.url", "http://127.0.0.1:$port")
    }

    override fun after() {
        stop()
        // Film types fetched from the stand-in live in a process-wide cache.
        FilmTypesApi.refreshForStore("")
        previousUrl?.let { System.setProperty("solraria.server.url", it) } ?: System.clearProperty("solraria.server.url")
        dir.deleteRecursively()
    }

    fun start() {
        val started = ProcessBuilder(
            "python3", "stubs/server.py", "--port", port.toString(),
            "--seed", File(dir, "seed.json").path, "--patterns", patternsDir.path, "--state", stateFile.path
        ).redirectErrorStream(true).start()
        val output = started.inputStream.bufferedReader()
        val line = output.readLine().orEmpty()
        if (!line.startsWith("listening on ")) error("stand-in did not start: $line\n${output.readText()}")
        port = line.substringAfter("listening on ").trim().toInt()
        process = started
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    /** What the stand-in holds, as written after its last change. */
    fun state(): JSONObject = JSONObject(stateFile.readText())
}
