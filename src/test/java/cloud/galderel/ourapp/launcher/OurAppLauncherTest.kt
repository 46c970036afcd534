/*
 * Integration tests for the launcher. Each test builds state under a fresh temporary home, runs
 * the launcher with some arguments, and then checks its exit code, its stdout and the files it
 * leaves behind. One update server process is shared by the whole class. It reads the releases
 * directory on each request, so publish and clearReleases change what it offers from one step to
 * the next. Tests that launch the app poll its log, because the app starts after the launcher has
 * exited.
 */
package cloud.galderel.ourapp.launcher

import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the launcher's main in a child JVM, as its users start it, against stubs/UpdateServer.java
 * serving the releases that stubs/publish.sh builds. The server listens on port 443 (run as root).
 */
class OurAppLauncherTest {
    /**
     * JUnit makes a new directory for each test. It is passed to the child as user.home, so no
     * test sees another test's app state.
     */
    @TempDir
    lateinit var home: Path
    /**
     * These are getters rather than stored values because home is injected after construction, and
     * an initializer would read it before then.
     */
    private val appDir get() = home.resolve(".ourapp")
    private val mainJar get() = appDir.resolve(".ourapp.jar")
    private val backups get() = appDir.resolve(".backups")
    private val updates get() = appDir.resolve(".updates")

    /**
     * Holds the child's exit code and its stdout only; stderr is discarded.
     */
    private class Run(val exit: Int, val out: String)

    @BeforeEach
    fun clearReleases() {
        // Keeps updates.p12, since the server's key and the launcher's trust store both live in
        // that file. createDirectories(backups) also creates the .ourapp directory.
        releases.listDirectoryEntries().filter { it.name != "updates.p12" }.forEach(Files::delete)
        Files.createDirectories(backups)
        Files.createDirectories(updates)
    }

    @Test
    fun `check-only reports a newer version, and none when the installed one is current`() {
        publish("1.0.0")
        launcher("--check-only").let {
            assertEquals(0, it.exit, it.out)
            assertTrue(it.out.lines().contains("UPDATE_AVAILABLE:1.0.0"), it.out)
        }
        // With the published version already installed, the check finds nothing newer and exits
        // with 1 instead of 0.
        install("1.0.0")
        launcher("--check-only").let {
            assertEquals(1, it.exit, it.out)
            assertTrue(it.out.lines().contains("NO_UPDATE"), it.out)
        }
    }

    @Test
    fun `auto-update installs the published version, then updates over it with a backup and the new launcher`() {
        publish("1.0.0")
        assertEquals(0, launcher("--auto-update").exit)
        awaitAppStarted("1.0.0")

        publish("1.1.0")
        // The launcher jar is plain text, because it is only ever compared as text.
        Files.writeString(releases.resolve("ourapp-launcher-1.1.0.jar"), "launcher 1.1.0")
        launcher("--auto-update").let { assertEquals(0, it.exit, it.out) }
        awaitAppStarted("1.1.0")
        assertEquals("1.1.0", versionOf(mainJar))
        assertTrue(backups.resolve("ourapp-1.0.0-backup.jar").exists())
        assertEquals("launcher 1.1.0", appDir.resolve(".ourapp-launcher.jar").readText())
        assertEquals(emptyList<Path>(), updates.listDirectoryEntries())
    }

    @Test
    fun `auto-update installs an already downloaded update first, backing up and pruning to three backups`() {
        install("1.0.0")
        // age 0, 1 and 2 set the mtimes 3h, 2h and 1h back, so 0.1.0 is the oldest backup.
        listOf("0.1.0", "0.2.0", "0.3.0").forEachIndexed { age, version ->
            val old = Files.writeString(backups.resolve("ourapp-$version-backup.jar"), version)
            Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - (3 - age) * 3_600_000L))
        }
        // Moving the jar out of releases leaves the server nothing to offer. The launcher can then
        // only use the pending jar, whose version the pending_update marker names.
        Files.move(publish("1.2.0"), updates.resolve("pending.jar"))
        Files.writeString(updates.resolve("pending_update"), "1.2.0")

        launcher("--auto-update").let { assertEquals(0, it.exit, it.out) }
        awaitAppStarted("1.2.0")
        // The fresh 1.0.0 backup makes four, and pruning to three drops 0.1.0, the oldest.
        assertEquals(
            setOf("ourapp-1.0.0-backup.jar", "ourapp-0.3.0-backup.jar", "ourapp-0.2.0-backup.jar"),
            backups.listDirectoryEntries().map { it.name }.toSet()
        )
    }

    @Test
    fun `plain start launches a current app without asking, rotating a large app log first`() {
        publish("1.0.0")
        install("1.0.0")
        val mainLog = appDir.resolve("ourapp-main.log")
        // 20 * 1024 * 1024 + 1 = 20,971,521 bytes, one byte over 20 MiB. setLength makes the file
        // that size without writing any data.
        RandomAccessFile(mainLog.toFile(), "rw").use { it.setLength(20 * 1024 * 1024L + 1) }

        val run = launcher()
        assertEquals(0, run.exit, run.out)
        assertFalse(run.out.contains("New version available"), run.out)
        awaitAppStarted("1.0.0")
        assertEquals(20 * 1024 * 1024L + 1, Files.size(appDir.resolve("ourapp-main.log.old")))
    }

    @Test
    fun `plain start without the app restores the highest valid backup version, passing over 0_0_0 and corrupt ones`() {
        // 1.10.0 outranks 1.9.0 only when parts compare as numbers (10 > 9). 0.0.0 holds a valid
        // jar but must be skipped, and 9.0.0 is the highest name but is not a jar.
        Files.copy(publish("1.9.0"), backups.resolve("ourapp-1.9.0-backup.jar"))
        val released = publish("1.10.0")
        Files.copy(released, backups.resolve("ourapp-1.10.0-backup.jar"))
        Files.copy(released, backups.resolve("ourapp-0.0.0-backup.jar"))
        Files.writeString(backups.resolve("ourapp-9.0.0-backup.jar"), "not a jar")
        // Empties releases, so nothing can be downloaded and only the backups remain.
        clearReleases()

        launcher().let { assertEquals(0, it.exit, it.out) }
        assertEquals("1.10.0", versionOf(mainJar))
        awaitAppStarted("1.10.0")
    }

    @Test
    fun `check-only while another instance holds the lock reports no update`() {
        publish("1.0.0")
        // The lock is held by this JVM's process, so the child launcher finds launcher.lock taken
        // for as long as this block runs.
        FileChannel.open(appDir.resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use {
            it.lock()
            val run = launcher("--check-only")
            assertEquals(1, run.exit, run.out)
            assertTrue(run.out.lines().contains("NO_UPDATE"), run.out)
            assertTrue(appDir.resolve("launcher.log").readText().contains("Another launcher instance is running"))
        }
    }

    @Test
    fun `a start makes the credentials file private`() {
        val credentials = Files.writeString(appDir.resolve("credentials.properties"), "token=x")
        // The file starts out world-readable. The run's result is ignored, and only the
        // permissions afterwards are checked.
        Files.setPosixFilePermissions(credentials, PosixFilePermissions.fromString("rw-r--r--"))
        launcher("--check-only")
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(credentials)))
    }

    @Test
    fun `an update without Implementation-Version is rolled back to the backup`() {
        install("1.0.0")
        // Overwrites the published 2.0.0 jar with an empty jar whose manifest has no
        // Implementation-Version. The server still offers it by its file name.
        JarOutputStream(Files.newOutputStream(publish("2.0.0")), Manifest().apply {
            mainAttributes.putValue("Manifest-Version", "1.0")
        }).close()

        launcher("--auto-update").let { assertEquals(1, it.exit, it.out) }
        assertEquals("1.0.0", versionOf(mainJar))
        assertFalse(updates.resolve("pending_update").exists())
        assertFalse(updates.resolve("pending.jar").exists())
    }

    @Test
    fun `a version without a jar for this platform fails the download`() {
        val jar = publish("2.0.0")
        // The version endpoint still reports 2.0.0, because its pattern accepts every listed os
        // suffix. A request for any other suffix of that version gets 404.
        Files.move(jar, jar.resolveSibling("ourapp-2.0.0-windows-x64.jar"))

        val run = launcher("--auto-update")
        assertEquals(1, run.exit, run.out)
        assertTrue(run.out.contains("Download failed"), run.out)
        assertFalse(updates.resolve("pending_update").exists())
    }

    /** Installs the released jar of [version] as the current app. */
    private fun install(version: String) {
        // Reuses a jar that is already published for the version, otherwise publishes one. Either
        // way the server keeps offering it.
        Files.copy(releaseJar(version) ?: publish(version), mainJar)
    }

    /**
     * This is null when no jar matches, or when several do, for example two suffixes of one
     * version.
     */
    private fun releaseJar(version: String): Path? =
        releases.listDirectoryEntries("ourapp-$version-*.jar").singleOrNull()

    private fun publish(version: String): Path {
        // The script path is relative, so the tests must run from the directory that holds stubs.
        // The merged output becomes the failure message.
        val process = ProcessBuilder("bash", "stubs/publish.sh", version, releases.toString())
            .redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), out)
        // Fails here if the script left no single matching jar.
        return releaseJar(version)!!
    }

    private fun launcher(vararg args: String): Run {
        // The hosts file points the update host at the local server, and the trust store accepts
        // its self-signed key. The child uses this test's classpath.
        val process = ProcessBuilder(
            listOf(
                java,
                "-Djdk.net.hosts.file=stubs/hosts",
                "-Djavax.net.ssl.trustStore=$releases/updates.p12",
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Duser.home=$home",
                "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"),
                "cloud.galderel.ourapp.launcher.OurAppLauncherKt",
            ) + args
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Reading stdout to its end before waiting keeps the child from blocking on a full pipe.
        val out = process.inputStream.bufferedReader().readText()
        // waitFor returns false on timeout, and this fails first, before exitValue would throw on
        // a live process.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return Run(process.exitValue(), out)
    }

    /** The launched app writes its start line to ourapp-main.log after the launcher has exited. */
    private fun awaitAppStarted(version: String) {
        // Polls every 100 ms for up to 20 s. A start line of a different version does not match,
        // but an earlier line for the same version would.
        val mainLog = appDir.resolve("ourapp-main.log")
        val line = "ourApp $version started"
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (mainLog.exists() && mainLog.readText().contains(line)) return
            Thread.sleep(100)
        }
        throw AssertionError("ourapp-main.log never showed '$line'")
    }

    private fun versionOf(jar: Path): String? =
        JarFile(jar.toFile()).use { it.manifest.mainAttributes.getValue("Implementation-Version") }

    companion object {
        /**
         * The child JVMs run the same Java as the tests.
         */
        private val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        /**
         * Shared by all tests and read by the server at each request.
         */
        private lateinit var releases: Path
        private lateinit var server: Process

        @BeforeAll
        @JvmStatic
        fun startServer() {
            // On its first start the server creates updates.p12 in this directory with keytool.
            releases = Files.createTempDirectory("ourapp-releases")
            server = ProcessBuilder(java, "stubs/UpdateServer.java", releases.toString())
                .redirectErrorStream(true).start()
            val output = server.inputStream.bufferedReader()
            // Blocks until the ready line appears. If the server exits first, readLine returns
            // null and the whole class fails.
            while (true) {
                val line = output.readLine() ?: throw AssertionError("UpdateServer did not start")
                if (line.startsWith("UpdateServer: serving")) break
            }
            // Keep reading so that the server never blocks on a full pipe.
            Thread { output.lineSequence().forEach { } }.apply { isDaemon = true }.start()
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            // Deleting releases also removes the key store, so each class run gets a new key.
            server.destroy()
            releases.toFile().deleteRecursively()
        }
    }
}
