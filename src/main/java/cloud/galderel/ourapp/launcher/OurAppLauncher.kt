/*
 * Starts the main desktop application from a per-user folder under the home directory, after
 * optionally fetching, verifying and installing a newer build from the update server. main picks
 * one of three paths from its flags: --check-only only reports whether an update exists,
 * --auto-update installs without asking, and the default path asks the user through Swing dialogs.
 * Downloaded updates pass through a fixed file protocol: downloadUpdate writes pending.jar (and
 * optionally pending-launcher.jar) into .updates and writes the pending_update marker last.
 * installPendingUpdate later consumes these files, backs up the current jar into .backups and
 * rolls back when the new jar fails validation. A file lock keeps a second launcher out while one
 * runs, and launchMainApp ends the launcher process once the application has been started.
 */
package cloud.galderel.ourapp.launcher

import java.awt.GraphicsEnvironment
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalDateTime
import java.util.Comparator
import java.util.jar.JarFile
import java.util.logging.Level
import java.util.logging.Logger
import javax.swing.JOptionPane
import kotlin.system.exitProcess

private val LOG = Logger.getLogger("OurAppLauncher")
private const val SERVER_BASE_URL = "https://updates.example"
private const val VERSION_CHECK_URL = "$SERVER_BASE_URL/api/app/version"
/**
 * Filled by String.format with the version first and the getOsSuffix value second, e.g. version
 * 2.1.0 on an ARM Mac ends in ourapp-2.1.0-macos-arm64.jar; downloadUpdate builds the same file
 * name separately for the checksum lookup, so both must stay in step.
 */
private const val APP_JAR_URL = "$SERVER_BASE_URL/download/ourapp/ourapp-%s-%s.jar"
/**
 * Formatted with the version alone, so one launcher jar is fetched whatever the platform.
 */
private const val LAUNCHER_JAR_URL = "$SERVER_BASE_URL/download/ourapp/ourapp-launcher-%s.jar"

private val userHome = System.getProperty("user.home")
private val appDir = Paths.get(userHome, ".ourapp")
/**
 * Staging area between download and install: holds pending.jar, pending-launcher.jar and the
 * pending_update marker.
 */
private val updatesDir = appDir.resolve(".updates")
/**
 * Backups are named ourapp-<version>-backup.jar; pruneOldBackups thins them by modification time,
 * while findLatestValidBackup chooses among them by the version in the name.
 */
private val backupsDir = appDir.resolve(".backups")
/**
 * The installed application jar; its manifest Implementation-Version is the current version,
 * installPendingUpdate replaces it, and killOldProcesses looks for processes whose command line
 * names it.
 */
private val mainJarPath = appDir.resolve(".ourapp.jar")
private val credentialsPath = appDir.resolve("credentials.properties")
private val logFile = appDir.resolve("launcher.log")
/**
 * A running launcher is signalled by the OS lock on this file, not by the file's existence, so a
 * file left behind by a crash does not block the next start.
 */
private val lockFilePath = appDir.resolve("launcher.lock")

// Počet ponechaných záloh hlavního JARu.
private const val BACKUP_RETENTION_COUNT = 3

// Identifikace launcheru vůči serveru (hlavička User-Agent).
private const val USER_AGENT = "ourapp-launcher/${LauncherBuildConfig.LAUNCHER_VERSION}"

/**
 * Maps os.name and os.arch to the platform part of the download file name. Any architecture not
 * reported as aarch64 or arm64 is treated as x64, Windows is always windows-x64, and an
 * unrecognised OS yields unknown, which still goes into the URL; e.g. Linux on amd64 gives
 * linux-x64.
 */
private fun getOsSuffix(): String {
    val os = System.getProperty("os.name").lowercase()
    val arch = System.getProperty("os.arch").lowercase()

    return when {
        // Tested before the win check because darwin itself contains the letters win.
        os.contains("mac") || os.contains("darwin") -> {
            if (arch.contains("aarch64") || arch.contains("arm64")) "macos-arm64" else "macos-x64"
        }
        os.contains("win") -> "windows-x64"
        os.contains("linux") -> {
            if (arch.contains("aarch64") || arch.contains("arm64")) "linux-arm64" else "linux-x64"
        }
        else -> "unknown"
    }
}

/**
 * Sends each message three ways: appended with a timestamp to launcher.log, to the
 * java.util.logging logger, and to stdout. Errors writing the file are swallowed so a logging
 * failure does not abort the launcher, and the directory is created on each call so logging works
 * before main has set it up.
 */
private fun log(message: String) {
    val timestamp = LocalDateTime.now().toString()
    val logMessage = "[$timestamp] $message\n"
    try {
        Files.createDirectories(appDir)
        Files.writeString(logFile, logMessage, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    } catch (_: Exception) {
    }
    LOG.info(message)
    println(message)
}

/** Quotes a value as a single-quoted POSIX shell word. */
private fun sq(s: String): String = "'" + s.replace("'", "'\\''") + "'"

/**
 * Opens (creating if needed) launcher.lock and tries a non-blocking exclusive lock. A null from
 * tryLock means another process holds it, so the channel is closed and AnotherInstance returned.
 * On success the channel has to stay open, because closing it releases the lock, so both go back
 * in Acquired for the shutdown hook. Any exception, including a lock already held inside this same
 * JVM, which tryLock reports by throwing, becomes InfraFailure.
 */
private fun acquireLauncherLock(): LockResult {
    return try {
        Files.createDirectories(appDir)
        val channel = FileChannel.open(
            lockFilePath,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE
        )
        val lock = channel.tryLock()
        if (lock == null) {
            channel.close()
            LockResult.AnotherInstance
        } else {
            LockResult.Acquired(channel, lock)
        }
    } catch (e: Exception) {
        // Infrastructure error — fail open and let the caller continue without the lock.
        log("acquireLauncherLock: infrastructure error - ${e.message}")
        LockResult.InfraFailure
    }
}

/**
 * Releases, then closes the channel; it runs from the shutdown hook registered in main, so it
 * fires on every exitProcess call as well as on a normal return.
 */
private fun releaseLauncherLock(state: LockResult.Acquired) {
    try {
        state.lock.release()
        state.channel.close()
    } catch (_: Exception) {
        // JVM is exiting anyway — best effort.
    }
}

/**
 * Flags match only as exact whole arguments; when both are given the check-only block runs first
 * and exits, so auto-update never runs. The outer try covers everything, including directory
 * creation and locking, so any exception not handled inside ends in an error message and exit code
 * 1.
 */
fun main(args: Array<String>) {
    // Mode flags
    val autoUpdateMode = "--auto-update" in args
    val checkOnlyMode = "--check-only" in args

    try {
        // Create all required directories
        Files.createDirectories(appDir)
        Files.createDirectories(updatesDir)
        Files.createDirectories(backupsDir)

        log("=== Launcher started ===")
        log("OS: ${System.getProperty("os.name")}")
        log("Java: ${System.getProperty("java.version")}")
        log("AppDir: $appDir")
        log("Mode: ${if (autoUpdateMode) "auto-update" else if (checkOnlyMode) "check-only" else "interactive"}")

        // Pre-flight: keep credentials file POSIX-restrictive (0600). No-op on Windows.
        ensureCredentialsPermissions()

        // Single-instance gate: if another launcher is already running, exit immediately.
        // If locking is unavailable at all, log it and proceed without the lock.
        val lockResult = acquireLauncherLock()
        when (lockResult) {
            is LockResult.Acquired -> {
                // Registered only when the lock was actually obtained; until the hook runs,
                // lockResult keeps the channel open and with it the lock.
                Runtime.getRuntime().addShutdownHook(
                    Thread { releaseLauncherLock(lockResult) }
                )
            }
            LockResult.AnotherInstance -> {
                log("Another launcher instance is running — exiting")
                // In --check-only mode signal "no update".
                if (checkOnlyMode) println("NO_UPDATE")
                // Exit code 1 in check-only mode equals the NO_UPDATE code used below, so a caller
                // looking only at the code sees no update rather than a failure.
                exitProcess(if (checkOnlyMode) 1 else 0)
            }
            LockResult.InfraFailure -> {
                log("Lock infrastructure unavailable — continuing without lock (NFS / read-only home?)")
            }
        }

        // Mode check-only: just check for updates without installing
        if (checkOnlyMode) {
            // Prints one status line and exits: UPDATE_AVAILABLE:<version> with code 0, otherwise
            // NO_UPDATE with code 1. A server failure makes latestVer null and also reports
            // NO_UPDATE. Because log() also prints to stdout, callers must pick the status line
            // out from among the log lines.
            val currentVer = getCurrentVersion()
            val latestVer = getLatestVersionPublic()

            // E.g. current 1.4.2 and server 1.5.0 prints UPDATE_AVAILABLE:1.5.0; a current of
            // 0.0.0 (no usable jar) makes any server version with a non-zero part count as newer.
            if (latestVer != null && isVersionGreater(latestVer, currentVer)) {
                println("UPDATE_AVAILABLE:$latestVer")
                exitProcess(0)
            } else {
                println("NO_UPDATE")
                exitProcess(1)
            }
        }

        // Mode auto-update: check, download and install update automatically
        if (autoUpdateMode) {
            log("Auto-update mode: checking for updates...")

            // Check if we have a pending update to install
            if (Files.exists(updatesDir.resolve("pending_update"))) {
                // An already staged update is installed first; if that fails, control falls
                // through to the online check, which may download a fresh copy into the same
                // staging files.
                log("Found pending update, installing...")
                if (installPendingUpdate()) {
                    log("Pending update installed, launching app...")
                    launchMainApp()
                    return
                }
            }

            // Check for new online version
            val currentVersion = getCurrentVersion()
            val latestVersion = getLatestVersionPublic()

            if (latestVersion == null) {
                log("Cannot get latest version from server")
                exitProcess(1)
            }

            // Equal or older server versions stop here with exit 0, so auto-update does not
            // reinstall or downgrade.
            if (!isVersionGreater(latestVersion, currentVersion)) {
                log("Already on latest version: $currentVersion")
                exitProcess(0)
            }

            log("New version available: $latestVersion (current: $currentVersion)")

            // Download update
            if (!downloadUpdate(latestVersion)) {
                log("Download failed")
                exitProcess(1)
            }

            // Kill running app before installing (important!)
            log("Stopping running application...")
            // The running application is killed so its jar can be replaced; this one-second wait
            // comes on top of the pause killOldProcesses takes itself when it found processes, and
            // on Windows installPendingUpdate kills again before copying.
            killOldProcesses()
            Thread.sleep(1000) // Wait for process to fully terminate

            // Install
            log("Installing update...")
            if (!installPendingUpdate()) {
                log("Installation failed")
                exitProcess(1)
            }

            // Launch new version
            log("Launching updated application...")
            // launchMainApp ends the JVM on every path, so the return that follows only satisfies
            // control flow.
            launchMainApp()
            return
        }

        // Krok 1: Nainstaluj čekající aktualizaci
        log("Step 1: Checking pending updates...")
        // With no marker installPendingUpdate returns true, so this warning appears only when a
        // staged update was found and could not be installed; the launcher then carries on with
        // whatever jar is in place.
        if (!installPendingUpdate()) {
            log("WARNING: Pending update installation failed")
        }

        // Krok 2: Získej verzi
        val currentVersion = getCurrentVersion()
        // Read after step 1 so that it reflects a just-installed update; 0.0.0 stands for no jar,
        // no manifest, no version attribute, or a jar that cannot be opened.
        log("Step 2: Current version: $currentVersion")

        // Krok 3: Zkontroluj updates
        try {
            log("Step 3: Checking for updates...")
            val latestVersion = getLatestVersionPublic()
            log("Latest version from server: $latestVersion")

            if (latestVersion != null && isVersionGreater(latestVersion, currentVersion)) {
                log("New version available: $latestVersion")
                // The dialog blocks until answered; closing it returns CLOSED_OPTION, which is
                // handled like No, and without a display it throws HeadlessException, which the
                // catch below logs before launching continues.
                val choice = JOptionPane.showConfirmDialog(
                    null,
                    """Nová verze ourApp $latestVersion je dostupná.
Aktuální verze: $currentVersion

Chcete provést aktualizaci?""",
                    "Aktualizace k dispozici",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                )

                if (choice == JOptionPane.YES_OPTION) {
                    // After a successful download, restartLauncher installs the staged files and
                    // starts the app in this same process; a failed download falls through to
                    // launching the current version.
                    if (downloadUpdate(latestVersion)) {
                        LOG.info("Aktualizace stažena, restartuji...")
                        restartLauncher()
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Chyba při kontrole aktualizací — pokračuj ke spuštění aplikace
            log("ERROR checking updates: ${e.message}")
        }

        // Krok 4: Zkontroluj zda aplikace existuje
        val needsInstall = !Files.exists(mainJarPath) || currentVersion == "0.0.0"
        // needsInstall uses the step 2 version, so a jar that exists but has no readable version
        // is also treated as missing and is replaced from a backup or a download.
        log("Step 4: needsInstall=$needsInstall (exists=${Files.exists(mainJarPath)}, version=$currentVersion)")

        if (needsInstall) {
            log("Trying to recover from backups...")
            // Backups are tried before the network; findLatestValidBackup picks the
            // highest-versioned backup whose manifest passes isValidJar.
            if (!recoverFromBackups()) {
                // Žádné zálohy - musíme stáhnout
                log("No backups found - first installation")
                // getLatestVersionPublic already maps its own failures to null, so both routes
                // lead to the same error branch below.
                val latestVersion = try {
                    log("Fetching latest version from server...")
                    getLatestVersionPublic()
                } catch (e: Exception) {
                    log("ERROR: Cannot get version from server: ${e.message}")
                    null
                }
                log("Latest version: $latestVersion")

                if (latestVersion != null) {
                    log("Showing first install dialog...")
                    val choice = JOptionPane.showConfirmDialog(
                        null,
                        "Vítejte v ourApp!\n\nPro první spuštění je potřeba stáhnout aplikaci (verze $latestVersion).\nChcete pokračovat?",
                        "První instalace",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                    )

                    log("User choice: $choice (YES=0, NO=1)")
                    if (choice == JOptionPane.YES_OPTION) {
                        log("Downloading update...")
                        // The download stages the files and writes the marker, and
                        // installPendingUpdate moves them into place; step 5 then launches, and
                        // launchMainApp reports an error if the jar is still absent.
                        if (downloadUpdate(latestVersion)) {
                            log("Download complete, installing...")
                            installPendingUpdate()
                        } else {
                            log("ERROR: Download failed")
                            showError("Stahování aplikace selhalo.\nZkuste to prosím později.")
                            exitProcess(1)
                        }
                    } else {
                        log("User cancelled installation")
                        // Declining the first install exits with 0 because there is nothing to
                        // launch.
                        exitProcess(0)
                    }
                } else {
                    log("ERROR: Cannot get version from server")
                    showError("Nelze stáhnout aplikaci.\nZkontrolujte připojení k internetu.")
                    exitProcess(1)
                }
            }
            // Pokud recoverFromBackups() = true, pokračuj na launchMainApp()
        }

        // Krok 5: Spusť aplikaci
        log("Step 5: Launching main app: $mainJarPath")
        launchMainApp()
    } catch (e: Exception) {
        // Catches anything not handled above, such as failing to create the directories; showError
        // falls back to stderr when no display is available.
        log("FATAL ERROR: ${e.message}")
        e.printStackTrace()
        showError("Chyba při spuštění aplikace:\n${e.message}")
        exitProcess(1)
    }
}

/**
 * Moves a staged update into place. It returns true when there is no marker, so callers can call
 * it unconditionally. It returns false when the marker exists without pending.jar (the marker is
 * then deleted so this is not retried), when five copy attempts fail, or when the copied jar fails
 * isValidJar; in that last case the best valid backup is restored and the staged files are
 * removed. On the copy-failure and IOException paths the marker is kept, so the install is
 * attempted again on the next start.
 */
private fun installPendingUpdate(): Boolean {
    val pendingMarker = updatesDir.resolve("pending_update")
    log("installPendingUpdate: checking marker at $pendingMarker")

    if (!Files.exists(pendingMarker)) {
        log("installPendingUpdate: no pending update marker")
        return true
    }

    log("installPendingUpdate: found pending update, installing...")

    return try {
        // The marker text is only logged; the version that ends up installed is whatever the new
        // jar's manifest says.
        val version = Files.readString(pendingMarker).trim()
        log("installPendingUpdate: version = $version")

        val pendingJar = updatesDir.resolve("pending.jar")
        if (!Files.exists(pendingJar)) {
            log("installPendingUpdate: ERROR - pending.jar not found at $pendingJar")
            Files.deleteIfExists(pendingMarker)
            return false
        }

        val pendingSize = Files.size(pendingJar)
        log("installPendingUpdate: pending.jar size = $pendingSize bytes")

        // On Windows, kill old Java processes that might lock the JAR file
        val osName = System.getProperty("os.name").lowercase()
        if (osName.contains("win")) {
            killOldProcesses()
        }

        // Backup current version before replacing
        if (Files.exists(mainJarPath)) {
            // The backup is named after the outgoing version, e.g. ourapp-1.4.2-backup.jar, so
            // installing over the same version again overwrites its backup instead of adding one,
            // and a versionless jar becomes ourapp-0.0.0-backup.jar, which findLatestValidBackup
            // skips.
            val currentVersion = getCurrentVersion()
            val backupJar = backupsDir.resolve("ourapp-$currentVersion-backup.jar")
            try {
                Files.copy(mainJarPath, backupJar, StandardCopyOption.REPLACE_EXISTING)
                log("installPendingUpdate: backed up to $backupJar")
                // Pruning runs right after each new backup, so at most BACKUP_RETENTION_COUNT
                // remain, judged by modification time rather than version.
                pruneOldBackups(BACKUP_RETENTION_COUNT)
            } catch (e: Exception) {
                log("installPendingUpdate: backup failed (continuing): ${e.message}")
            }
        }

        log("installPendingUpdate: copying pending.jar to $mainJarPath")

        // Try to copy with retries (Windows may still have file locked)
        var copySuccess = false
        var attempts = 0
        // Five attempts with a 2 s pause between them means a persistently locked file delays the
        // result by at least 8 s (four pauses) before giving up.
        val maxAttempts = 5

        while (!copySuccess && attempts < maxAttempts) {
            attempts++
            try {
                // Files.copy without REPLACE_EXISTING throws when the target exists, so the delete
                // has to come first; if the delete itself throws, the copy is skipped and the
                // attempt counts as failed.
                Files.deleteIfExists(mainJarPath)
                Files.copy(pendingJar, mainJarPath)
                copySuccess = true
                log("installPendingUpdate: copy successful on attempt $attempts")
            } catch (e: Exception) {
                log("installPendingUpdate: copy attempt $attempts failed: ${e.message}")
                if (attempts < maxAttempts) {
                    log("installPendingUpdate: waiting 2 seconds before retry...")
                    Thread.sleep(2000)
                    // Try to kill again on Windows
                    if (osName.contains("win")) {
                        killOldProcesses()
                    }
                }
            }
        }

        if (!copySuccess) {
            log("installPendingUpdate: ERROR - could not copy after $maxAttempts attempts, file may be locked")
            return false
        }

        // Post-copy integrity check: confirm the installed JAR is readable
        val newSize = Files.size(mainJarPath)
        log("installPendingUpdate: new mainJar size = $newSize bytes")
        // Validation needs a readable, non-empty jar with an Implementation-Version; on failure
        // the highest-versioned valid backup replaces it, and without one the jar is deleted, so
        // the next default-mode start goes down the needsInstall path.
        if (!isValidJar(mainJarPath)) {
            log("installPendingUpdate: ERROR - installed JAR is invalid, attempting rollback")
            val backup = findLatestValidBackup()
            if (backup != null) {
                Files.copy(backup, mainJarPath, StandardCopyOption.REPLACE_EXISTING)
                log("installPendingUpdate: rolled back to $backup")
            } else {
                Files.deleteIfExists(mainJarPath)
            }
            Files.deleteIfExists(pendingJar)
            Files.deleteIfExists(pendingMarker)
            return false
        }

        // Install new launcher version if it was downloaded
        val pendingLauncher = updatesDir.resolve("pending-launcher.jar")
        // The launcher jar is promoted only after the app jar passed validation, and
        // pending-launcher.jar is deleted whether or not the copy worked, so a failed launcher
        // update is not retried.
        if (Files.exists(pendingLauncher)) {
            val launcherJar = appDir.resolve(".ourapp-launcher.jar")
            // The running launcher's own jar may be locked (Windows); the app update stands anyway.
            try {
                Files.copy(pendingLauncher, launcherJar, StandardCopyOption.REPLACE_EXISTING)
                log("installPendingUpdate: launcher updated")
            } catch (e: IOException) {
                log("installPendingUpdate: launcher update failed (continuing): ${e.message}")
            }
            Files.deleteIfExists(pendingLauncher)
        }

        // Clean up
        Files.deleteIfExists(pendingJar)
        Files.deleteIfExists(pendingMarker)

        log("installPendingUpdate: SUCCESS - updated to version $version")
        true
    } catch (e: IOException) {
        log("installPendingUpdate: ERROR - ${e.message}")
        e.printStackTrace()
        false
    }
}

/**
 * Ověří, že `path` je čitelný JAR s `Implementation-Version` v manifestu.
 *
 * Slouží jako sanity check po kopírování čerstvě nainstalovaného updatu
 * i při výběru zálohy. Jen otevře jar a načte manifest.
 */
private fun isValidJar(path: Path): Boolean = try {
    // An empty file is rejected before it is opened; a file that is not a valid jar makes JarFile
    // throw, which the catch turns into false.
    if (!Files.isReadable(path) || Files.size(path) <= 0) {
        false
    } else {
        val version = JarFile(path.toFile()).use { jar ->
            jar.manifest?.mainAttributes?.getValue("Implementation-Version")
        }
        !version.isNullOrBlank()
    }
} catch (e: Exception) {
    log("isValidJar: $path INVALID - ${e.message}")
    false
}

/**
 * Returns the trimmed Implementation-Version from the installed jar's manifest, or 0.0.0 when the
 * jar is missing, has no manifest, lacks the attribute or cannot be opened. 0.0.0 compares lower
 * than any version with a non-zero part, so main treats it both as outdated and as not installed.
 */
private fun getCurrentVersion(): String {
    if (!Files.exists(mainJarPath)) return "0.0.0"

    try {
        // The return from inside use still closes the jar, because use is inline and closes in a
        // finally block.
        JarFile(mainJarPath.toFile()).use { jar ->
            val manifest = jar.manifest ?: return "0.0.0"
            return manifest.mainAttributes.getValue("Implementation-Version")?.trim() ?: "0.0.0"
        }
    } catch (e: Exception) {
        LOG.log(Level.WARNING, "Nelze načíst verzi z manifestu", e)
        return "0.0.0"
    }
}

/**
 * Ensure the credentials file is POSIX 0600 (owner read/write only).
 *
 * Skipped on Windows.
 */
private fun ensureCredentialsPermissions() {
    // A missing file is left alone; nothing here creates it.
    if (!Files.exists(credentialsPath)) return
    val osName = System.getProperty("os.name").lowercase()
    if (osName.contains("win")) return

    try {
        val desired = setOf(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE
        )
        val current = Files.getPosixFilePermissions(credentialsPath)
        // Compared as whole sets, so any extra bit such as group read (0640) causes a reset to
        // exactly owner read and write.
        if (current != desired) {
            Files.setPosixFilePermissions(credentialsPath, desired)
            log("ensureCredentialsPermissions: tightened $credentialsPath to 0600 (was $current)")
        }
    } catch (e: Exception) {
        // Filesystem may not support POSIX perms — not fatal, just log.
        log("ensureCredentialsPermissions: failed: ${e.message}")
    }
}

/**
 * A new client is built for each call; only the 10 s connect timeout is set here, while each
 * request carries its own overall timeout from httpRequest. With builder defaults redirects are
 * not followed, so a 3xx reaches callers as a non-200 status.
 */
private fun newHttpClient(): HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .build()

/**
 * Returns a GET builder with User-Agent and the per-request timeout already set, 30 s unless a
 * download passes minutes; callers still call build().
 */
private fun httpRequest(url: String, timeout: Duration = Duration.ofSeconds(30)): HttpRequest.Builder =
    HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header("User-Agent", USER_AGENT)
        .timeout(timeout)
        .GET()

/**
 * Expects the body to be only the version text, e.g. "1.5.0\n" becomes 1.5.0. Any non-200 status
 * or exception yields null; a bad status is reported only to the logger, not to launcher.log.
 */
private fun getLatestVersionPublic(): String? {
    return try {
        val response = newHttpClient().send(
            httpRequest(VERSION_CHECK_URL).build(),
            HttpResponse.BodyHandlers.ofString()
        )

        if (response.statusCode() == 200) {
            response.body().trim()
        } else {
            LOG.warning("Version check failed with status: ${response.statusCode()}")
            null
        }
    } catch (e: Exception) {
        log("getLatestVersionPublic: ERROR - ${e.message}")
        null
    }
}

/**
 * Compares dot-separated numeric parts left to right, padding the shorter version with zeros: 1.10
 * vs 1.9 gives true (10 > 9), and 1.2 vs 1.2.0 gives false (equal). A part that is not a plain
 * integer, such as 3-beta in 1.3-beta, counts as 0, and equal versions return false, which is what
 * stops main from reinstalling the current version.
 */
private fun isVersionGreater(v1: String, v2: String): Boolean {
    val parts1 = v1.split(".")
    val parts2 = v2.split(".")

    for (i in 0 until maxOf(parts1.size, parts2.size)) {
        val num1 = parts1.getOrNull(i)?.toIntOrNull() ?: 0
        val num2 = parts2.getOrNull(i)?.toIntOrNull() ?: 0
        if (num1 != num2) return num1 > num2
    }
    return false
}

/**
 * Stages an update: the app jar into pending.jar, checked against the server checksum, then the
 * launcher jar on a best-effort basis, and last the pending_update marker holding the version.
 * Because the marker is written last, a download that fails or is rejected at any step writes no
 * new marker. The result is false only for app-jar or marker failures; launcher problems are
 * logged and ignored.
 */
private fun downloadUpdate(version: String): Boolean {
    val osSuffix = getOsSuffix()
    log("downloadUpdate: version=$version, os=$osSuffix")

    val newJar = updatesDir.resolve("pending.jar")
    // The checksum endpoint is asked about this name, not the URL, so it must match the file name
    // APP_JAR_URL produces.
    val appJarFilename = "ourapp-$version-$osSuffix.jar"
    val downloadUrl = String.format(APP_JAR_URL, version, osSuffix)
    log("downloadUpdate: URL = $downloadUrl")

    val client = newHttpClient()

    // Applies per attempt: with three attempts, a stalled download can take about 30 minutes plus
    // 3 s of backoff before it gives up.
    val appTimeout = Duration.ofMinutes(10)
    if (!downloadFileWithRetry(client, downloadUrl, newJar, appTimeout)) {
        log("downloadUpdate: app JAR download failed after retries")
        return false
    }

    log("downloadUpdate: downloaded ${Files.size(newJar)} bytes to $newJar")

    if (!verifyChecksum(newJar, appJarFilename, client)) {
        log("downloadUpdate: ERROR - app JAR checksum verification failed, deleting pending")
        Files.deleteIfExists(newJar)
        return false
    }

    // Launcher jar se stahuje best-effort: jeho selhání aktualizaci aplikace nezastaví.
    val launcherJar = updatesDir.resolve("pending-launcher.jar")
    val launcherFilename = "ourapp-launcher-$version.jar"
    val launcherUrl = String.format(LAUNCHER_JAR_URL, version)
    val launcherTimeout = Duration.ofMinutes(5)

    if (downloadFileWithRetry(client, launcherUrl, launcherJar, launcherTimeout)) {
        if (verifyChecksum(launcherJar, launcherFilename, client)) {
            log("downloadUpdate: launcher downloaded and verified")
        } else {
            log("downloadUpdate: launcher checksum mismatch, discarding (continuing with app update)")
            Files.deleteIfExists(launcherJar)
        }
    } else {
        log("downloadUpdate: launcher download skipped (not critical)")
    }

    return try {
        val pendingMarker = updatesDir.resolve("pending_update")
        // Default write options truncate an existing file, so a marker left by an earlier download
        // is overwritten with the new version.
        Files.writeString(pendingMarker, version)
        log("downloadUpdate: marker created")
        true
    } catch (e: Exception) {
        log("downloadUpdate: ERROR creating marker - ${e.message}")
        false
    }
}

/**
 * Stáhne soubor z [url] do [target] s retry: až 3 pokusy, exponenciální
 * backoff (1 s, 2 s), timeout na pokus předává volající.
 *
 * Vrací `true` jen při HTTP 200 a kompletně zapsaném souboru. Při 4xx se
 * další pokusy nedělají.
 */
private fun downloadFileWithRetry(client: HttpClient, url: String, target: Path, timeout: Duration): Boolean {
    val maxAttempts = 3
    var backoffMs = 1000L
    // With every attempt failing the timeline is: try, wait 1 s, try, wait 2 s, try, return false;
    // no wait follows the last attempt.
    for (attempt in 1..maxAttempts) {
        try {
            val request = httpRequest(url, timeout).build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            // Any status other than 200, including 3xx and 5xx, leads to a retry; only 4xx stops
            // early.
            if (response.statusCode() == 200) {
                // Streams the body straight into target, replacing an earlier file such as a stale
                // pending.jar.
                response.body().use { input ->
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
                }
                return true
            }
            // The unused body stream is closed so the connection's resources are freed before the
            // next attempt.
            response.body().close()
            log("downloadFileWithRetry: HTTP ${response.statusCode()} attempt $attempt/$maxAttempts ($url)")
            if (response.statusCode() in 400..499) return false
        } catch (e: Exception) {
            log("downloadFileWithRetry: attempt $attempt/$maxAttempts failed - ${e.message}")
        }
        if (attempt < maxAttempts) {
            try {
                Thread.sleep(backoffMs)
                backoffMs *= 2
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the calling thread still sees the interruption
                // after this returns false.
                Thread.currentThread().interrupt()
                return false
            }
        }
    }
    return false
}

/**
 * Stáhne očekávaný checksum ze serveru, vypočítá aktuální SHA-256 souboru a porovná.
 *
 * Pokud checksum ze serveru není k dispozici, vrací `false`.
 */
private fun verifyChecksum(file: Path, filename: String, client: HttpClient): Boolean {
    val expected = fetchExpectedChecksum(filename, client)
    if (expected == null) {
        log("verifyChecksum: server checksum unavailable for $filename")
        return false
    }
    val actual = sha256(file)
    // Case-insensitive so uppercase hex from the server also matches sha256's lowercase output;
    // fetchExpectedChecksum has already trimmed surrounding whitespace.
    val ok = expected.equals(actual, ignoreCase = true)
    if (!ok) {
        log("verifyChecksum: MISMATCH for $filename — expected=$expected actual=$actual")
    } else {
        log("verifyChecksum: OK $filename")
    }
    return ok
}

/**
 * Asks the checksum endpoint by bare file name, e.g. /api/app/checksum/ourapp-1.5.0-linux-x64.jar,
 * reusing the client from downloadUpdate; the trimmed body is returned on 200, null otherwise.
 */
private fun fetchExpectedChecksum(filename: String, client: HttpClient): String? = try {
    val url = "$SERVER_BASE_URL/api/app/checksum/$filename"
    val response = client.send(
        httpRequest(url).build(),
        HttpResponse.BodyHandlers.ofString()
    )
    if (response.statusCode() == 200) response.body().trim() else null
} catch (e: Exception) {
    log("fetchExpectedChecksum: ERROR - ${e.message}")
    null
}

/**
 * Hashes in 8 KiB chunks so a large jar is not read into memory at once, then turns the 32-byte
 * digest into 64 lowercase hex characters; %02x on a Byte prints negative values in unsigned form,
 * e.g. -1 as ff.
 */
private fun sha256(file: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).use { input ->
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Smaže všechny zálohy kromě [keep] nejnovějších (podle mtime).
 */
private fun pruneOldBackups(keep: Int) {
    // Every error, including a file vanishing while modification times are read, is logged and
    // swallowed, so pruning does not fail an install.
    try {
        if (!Files.exists(backupsDir)) return
        val backups = Files.list(backupsDir).use { stream ->
            stream
                .filter { it.fileName.toString().endsWith("-backup.jar") }
                .sorted(Comparator.comparing<Path, FileTime> {
                    Files.getLastModifiedTime(it)
                }.reversed())
                .toList()
        }
        // Example with keep = 3 and five backups: sorted newest first, drop(3) leaves the two
        // oldest, which are deleted one at a time so one failed delete does not stop the other.
        if (backups.size <= keep) return
        backups.drop(keep).forEach { old ->
            try {
                Files.deleteIfExists(old)
                log("pruneOldBackups: deleted $old")
            } catch (e: Exception) {
                log("pruneOldBackups: failed to delete $old: ${e.message}")
            }
        }
    } catch (e: Exception) {
        log("pruneOldBackups: ERROR - ${e.message}")
    }
}

/**
 * Chooses a backup to restore by the version parsed from its file name, highest first, and returns
 * the first that passes isValidJar, or null when none does or listing fails. E.g.
 * ourapp-1.10.0-backup.jar sorts before ourapp-1.9.0-backup.jar; unlike pruneOldBackups,
 * modification time plays no part.
 */
private fun findLatestValidBackup(): Path? = try {
    if (!Files.exists(backupsDir)) null else {
        // The version sits between "ourapp-" and "-backup.jar" in the file name.
        val versionOf = { p: Path -> p.fileName.toString().removePrefix("ourapp-").removeSuffix("-backup.jar") }
        val candidates = Files.list(backupsDir).use { stream ->
            stream
                .filter { it.fileName.toString().endsWith("-backup.jar") }
                // Záloha s verzí 0.0.0 vznikla z JARu bez čitelné verze;
                // takovou nikdy neobnovujeme.
                .filter { versionOf(it) != "0.0.0" }
                // Řazení sestupně podle verze v názvu souboru.
                .sorted { a, b ->
                    if (isVersionGreater(versionOf(a), versionOf(b))) -1
                    else if (isVersionGreater(versionOf(b), versionOf(a))) 1 else 0
                }
                .toList()
        }
        // firstOrNull stops at the first match, so only candidates up to the first valid one are
        // opened.
        candidates.firstOrNull { isValidJar(it) }
    }
} catch (e: Exception) {
    log("findLatestValidBackup: ERROR - ${e.message}")
    null
}

/**
 * Copies the chosen backup over mainJarPath and leaves the backup itself in place; returns false
 * only when no valid backup exists or the copy throws.
 */
private fun recoverFromBackups(): Boolean {
    log("Checking backups in: $backupsDir")

    val backup = findLatestValidBackup()
    if (backup == null) {
        log("No valid backups found")
        return false
    }

    return try {
        log("Recovering from backup: ${backup.fileName}")
        Files.copy(backup, mainJarPath, StandardCopyOption.REPLACE_EXISTING)
        true
    } catch (e: IOException) {
        log("Error recovering from backup: ${e.message}")
        false
    }
}

/**
 * Starts the application jar in a new JVM from the launcher's own java.home, then ends the
 * launcher with exit code 0; every path, failures included, ends in exitProcess. The app's stdout
 * and stderr are appended to ourapp-main.log and ourapp-main-error.log in appDir.
 */
private fun launchMainApp() {
    log("launchMainApp: starting...")

    if (!Files.exists(mainJarPath)) {
        log("launchMainApp: ERROR - mainJarPath does not exist: $mainJarPath")
        showError("Aplikace nebyla nalezena: $mainJarPath")
        exitProcess(1)
    }

    val javaHome = System.getProperty("java.home")
    val osName = System.getProperty("os.name").lowercase()
    val isWindows = osName.contains("win")
    val isMac = osName.contains("mac")

    // javaw.exe runs without opening a console window on Windows.
    val javaBin = if (isWindows) {
        "$javaHome\\bin\\javaw.exe"
    } else {
        "$javaHome/bin/java"
    }

    log("launchMainApp: javaBin=$javaBin")
    log("launchMainApp: mainJarPath=$mainJarPath")

    try {
        // Redirect stdout/stderr to logs in appDir
        val mainLogFile = appDir.resolve("ourapp-main.log").toFile()
        val mainErrorFile = appDir.resolve("ourapp-main-error.log").toFile()

        // Rotate logs if too large (> 20MB)
        val maxLogSize = 20 * 1024 * 1024L
        // Rotation keeps one older generation: a log over 20 MiB (20,971,520 bytes) is renamed to
        // its name plus .old, replacing any previous .old file, and the app then starts a new log.
        listOf(mainLogFile, mainErrorFile).forEach { f ->
            if (f.exists() && f.length() > maxLogSize) {
                val sizeBytes = f.length()
                val old = File(f.parentFile, f.name + ".old")
                if (old.exists()) old.delete()
                f.renameTo(old)
                log("launchMainApp: rotated ${f.name} (${sizeBytes} B) -> ${old.name}")
            }
        }

        // macOS: launch through osascript `do shell script`; the trailing `&`
        // backgrounds the app so the launcher can exit.
        if (isMac) {
            // sq wraps every path so spaces and quotes survive the shell, e.g. a folder named it's
            // becomes 'it'\''s'. The command is then escaped again for the AppleScript string
            // literal, backslashes before double quotes so that the added backslashes are not
            // doubled a second time.
            val shellCommand = "cd " + sq(appDir.toFile().absolutePath) + " && " + sq(javaBin) +
                " -Dapple.awt.UIElement=false -jar " + sq(mainJarPath.toString()) +
                " >> " + sq(mainLogFile.absolutePath) + " 2>> " + sq(mainErrorFile.absolutePath) + " &"
            // Escape for embedding in an AppleScript string literal
            val escapedCommand = shellCommand.replace("\\", "\\\\").replace("\"", "\\\"")
            // Since output goes to files and the job is backgrounded by the trailing &, osascript
            // returns right after the app starts, and its exit code reflects the shell, not the
            // app.
            val command = listOf("/usr/bin/osascript", "-e", "do shell script \"$escapedCommand\"")
            log("launchMainApp: running via osascript: ${command.joinToString(" ")}")

            val pb = ProcessBuilder(command)
            pb.directory(appDir.toFile())
            pb.inheritIO()
            val process = pb.start()
            val exitCode = process.waitFor()
            log("launchMainApp: osascript finished with exit code: $exitCode")
            // A non-zero exit becomes an exception so it reaches the same error dialog and exit
            // code 1 as other launch failures.
            if (exitCode != 0) {
                throw Exception("osascript failed with exit code $exitCode")
            }
        } else {
            // Windows/Linux: Prepare the command
            val pb = ProcessBuilder(javaBin, "-jar", mainJarPath.toString())
            pb.directory(appDir.toFile())

            // Append to log files
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(mainLogFile))
            pb.redirectError(ProcessBuilder.Redirect.appendTo(mainErrorFile))

            // The child is not waited on; the launcher exits right after starting it, and the
            // child keeps writing to the log files.
            val process = pb.start()
            log("launchMainApp: process started with PID ${process.pid()}")
        }

        // The exitProcess below runs the shutdown hook, which releases the launcher lock, so a new
        // launcher can start while the app is still running.
        log("launchMainApp: stdout -> ${mainLogFile.absolutePath}")
        log("launchMainApp: stderr -> ${mainErrorFile.absolutePath}")

        // Launcher's job is done — let the main app do the rest
        exitProcess(0)
    } catch (e: Exception) {
        log("launchMainApp: ERROR - ${e.message}")
        e.printStackTrace()
        showError("Nepodařilo se spustit aplikaci:\n${e.message}")
        exitProcess(1)
    }
}

/**
 * Starts no new launcher process: it installs the staged update in this process through
 * installPendingUpdate and then launches the app, or shows an error and exits with 1.
 */
private fun restartLauncher() {
    log("restartLauncher: starting...")

    // Reuse the main install path: it backs up mainJarPath, kills old processes on Windows,
    // verifies the new jar, promotes pending-launcher.jar, deletes markers, etc.
    log("restartLauncher: installing pending update...")
    if (installPendingUpdate()) {
        log("restartLauncher: update installed successfully, launching app...")
        launchMainApp()
    } else {
        log("restartLauncher: ERROR - installation failed")
        showError("Instalace aktualizace selhala.")
        exitProcess(1)
    }
}

/**
 * Finds processes whose command line mentions .ourapp.jar, leaves this JVM out, force-kills the
 * rest, and waits 1 s if any were found. All failures are logged and swallowed, so the install
 * goes on even when nothing could be killed.
 */
private fun killOldProcesses() {
    val osName = System.getProperty("os.name").lowercase()
    val myPid = ProcessHandle.current().pid()

    try {
        if (osName.contains("win")) {
            log("killOldProcesses: looking for java processes using .ourapp.jar (Windows)")
            // A null result (neither tool worked) is handled the same as finding no matches.
            val pids = listWindowsOurAppPids().orEmpty()
            log("killOldProcesses: found PIDs: $pids")
            pids.filter { it != myPid }.forEach { pid ->
                log("killOldProcesses: killing process $pid")
                try {
                    ProcessBuilder("taskkill", "/F", "/PID", pid.toString()).start().waitFor()
                } catch (e: Exception) {
                    log("killOldProcesses: failed to kill $pid: ${e.message}")
                }
            }
            if (pids.isNotEmpty()) Thread.sleep(1000)
        } else {
            // Unix: Use pgrep — anchor on `.ourapp.jar` followed by space or end-of-line
            // to avoid matching sibling files like `.ourapp.jar.bak`.
            log("killOldProcesses: looking for java processes using .ourapp.jar (Unix)")

            // The Kotlin string yields the pattern \.ourapp\.jar( |$), with literal dots, so a
            // command line naming .ourapp-launcher.jar does not match.
            val pb = ProcessBuilder("pgrep", "-f", "\\.ourapp\\.jar( |\$)")
            pb.redirectErrorStream(true)
            val process = pb.start()
            // The output is read to the end before waitFor so pgrep cannot stall on a full pipe;
            // it prints one PID per line and nothing when there is no match.
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()

            log("killOldProcesses: pgrep output: ${output.replace("\n", " ")}")

            // Kill all found PIDs except current
            val pids = output.lines()
                .filter { it.trim().matches(Regex("\\d+")) }
                .map { it.trim().toLong() }
                .filter { it != myPid }

            // SIGKILL cannot be caught, so the app ends at once without running its own shutdown
            // handling.
            pids.forEach { pid ->
                log("killOldProcesses: killing process $pid")
                try {
                    ProcessBuilder("kill", "-9", pid.toString()).start().waitFor()
                } catch (e: Exception) {
                    log("killOldProcesses: failed to kill $pid: ${e.message}")
                }
            }

            if (pids.isNotEmpty()) {
                Thread.sleep(1000)
            }
        }
    } catch (e: Exception) {
        log("killOldProcesses: ERROR - ${e.message}")
    }
}

/**
 * Find Windows PIDs of processes whose command line mentions `.ourapp.jar`.
 *
 * Primary: PowerShell `Get-CimInstance Win32_Process`; if it fails or exits
 * non-zero, falls back to `wmic`.
 *
 * Returns `null` if the `wmic` fallback fails (lets caller distinguish "no PIDs"
 * from "tooling unavailable").
 */
private fun listWindowsOurAppPids(): List<Long>? {
    // In the WMI LIKE filter, % matches any run of characters; the pipeline prints one ProcessId
    // per line.
    val psScript = "Get-CimInstance Win32_Process -Filter " +
        "\"CommandLine LIKE '%.ourapp.jar%'\" | Select-Object -ExpandProperty ProcessId"

    try {
        val pb = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", psScript)
        pb.redirectErrorStream(true)
        val process = pb.start()
        val output = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        log("listWindowsOurAppPids: powershell exit=$exit, output=${output.replace("\n", " ").take(200)}")
        // A non-zero exit means PowerShell ran but failed, so the wmic query is tried; exit 0 with
        // no digit lines is a valid empty result.
        if (exit == 0) {
            return output.lines()
                .map { it.trim() }
                .filter { it.matches(Regex("\\d+")) }
                .map { it.toLong() }
        }
        // Fall through to wmic on non-zero exit.
    } catch (e: Throwable) {
        log("listWindowsOurAppPids: powershell failed: ${e.message}, falling back to wmic")
    }

    try {
        // wmic prints a ProcessId header and padded values; trimming and the digits-only filter
        // keep just the numbers, and the list is returned whatever wmic's exit code was.
        val pb = ProcessBuilder("cmd", "/c", "wmic process where \"commandline like '%.ourapp.jar%'\" get processid")
        pb.redirectErrorStream(true)
        val process = pb.start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor()
        log("listWindowsOurAppPids: wmic output: ${output.replace("\n", " ").take(200)}")
        return output.lines()
            .map { it.trim() }
            .filter { it.matches(Regex("\\d+")) }
            .map { it.toLong() }
    } catch (e: Throwable) {
        log("listWindowsOurAppPids: wmic failed: ${e.message}")
        return null
    }
}

/**
 * Logs at SEVERE, then shows a modal dialog that blocks until the user closes it, or prints to
 * stderr when there is no display; callers that exit afterwards therefore do so only after the
 * dialog is closed.
 */
private fun showError(message: String) {
    LOG.severe(message)
    if (!GraphicsEnvironment.isHeadless()) {
        JOptionPane.showMessageDialog(
            null,
            message,
            "Chyba",
            JOptionPane.ERROR_MESSAGE
        )
    } else {
        System.err.println(message)
    }
}
