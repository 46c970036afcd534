package cloud.galderel.ourapp.launcher

import java.nio.channels.FileChannel
import java.nio.channels.FileLock

/**
 * Resultado da tentativa de adquirir o lock de instância do Launcher.
 *
 * - [Acquired] — o lock foi adquirido; `channel` e `lock` são mantidos
 *   para que o lock continue retido.
 *
 * - [AnotherInstance] — outra instância detém o lock.
 *
 * - [InfraFailure] — falha inesperada ao abrir o arquivo de lock ou ao
 *   tentar adquirir o lock.
 */
sealed class LockResult {
    /**
     * Keep this object reachable while the lock must hold; closing the channel releases the lock.
     */
    data class Acquired(
        val channel: FileChannel,
        val lock: FileLock,
    ) : LockResult()

    object AnotherInstance : LockResult()

    object InfraFailure : LockResult()
}
