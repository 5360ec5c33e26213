/*
 * Test helper around a game client run in the test's JVM. start copies System.out into a buffer,
 * run sends text commands, and waitFor, screen and clickOn search what the client printed. Screens
 * print each drawn text as a "[SCREEN] x,y text" line, which clickOn turns into a click.
 */
package com.torsalio.mod

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.fail

/** The stand-in client, started in the test's JVM (one per test class), and what it prints. */
object Client {
    val gameDir: Path = Files.createTempDirectory("meowaddons")
    private val printed = ByteArrayOutputStream()

    val output: String get() = synchronized(printed) { printed.toString(Charsets.UTF_8) }

    fun start() {
        val real = System.out
        // Each byte goes to both the real console and the buffer; the lock pairs with output,
        // because other threads may print while a test reads.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                real.write(b)
                synchronized(printed) { printed.write(b) }
            }
        }, true))
        Main.start(gameDir)
    }

    /** A mod jar with the id in its fabric.mod.json. */
    fun modJar(path: Path, id: String, version: String = "1.0"): Path {
        Files.createDirectories(path.parent)
        JarOutputStream(Files.newOutputStream(path)).use {
            it.putNextEntry(ZipEntry("fabric.mod.json"))
            it.write("{\"schemaVersion\": 1, \"id\": \"$id\", \"version\": \"$version\"}".toByteArray())
        }
        return path
    }

    fun write(relative: String, text: String): Path = gameDir.resolve(relative).also {
        Files.createDirectories(it.parent)
        Files.writeString(it, text)
    }

    fun run(vararg commands: String) = commands.forEach { Main.command(it) }

    /** Ticks until the output holds the text; work on other threads reaches chat through ticks. */
    fun waitFor(text: String) {
        // After at most 600 ticks the test fails and shows everything printed so far.
        repeat(600) {
            if (text in output) return
            run("tick")
        }
        fail<Unit>("no \"$text\" in:\n$output")
    }

    /** The open screen's title and the texts it drew last, as "x,y text". */
    fun screen(): List<String> {
        // Only text printed after this point is kept, so older screen dumps are ignored.
        val from = output.length
        run("screen")
        return output.substring(from).lines().filter { it.isNotBlank() }.map { it.trim().removePrefix("[SCREEN] ") }
    }

    /** Clicks on the text the open screen drew last. */
    fun clickOn(text: String, vararg flags: String) {
        val at = screen().firstOrNull { it.substringAfter(' ') == text } ?: fail("no \"$text\" on ${screen()}")
        // One pixel is added to each coordinate so the click falls inside the drawn text; "20,30
        // Fetch" clicks at 21 31.
        val (x, y) = at.substringBefore(' ').split(',').map { it.toInt() + 1 }
        run("click $x $y ${flags.joinToString(" ")}")
    }
}
