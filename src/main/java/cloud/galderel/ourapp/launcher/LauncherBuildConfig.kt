package cloud.galderel.ourapp.launcher

/**
 * Launcher build-time constants.
 */
object LauncherBuildConfig {
    /**
     * Versão do launcher.
     */
    const val LAUNCHER_VERSION = "4.2.2"

    /**
     * Configuração de canal de download dos binários do launcher.
     */
    const val DOWNLOAD_SERVER_URL: String = "https://id.downloads.example"
}
