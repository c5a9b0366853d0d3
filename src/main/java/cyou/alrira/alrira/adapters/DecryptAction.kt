/*
 * Suspend action that decrypts a game's folder according to its type and stores the Boolean
 * outcome in the shared holder that DecryptResultCallback reads.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.GameEncryptionUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class DecryptAction(
  private val decrypt: Ref.BooleanRef,
  private val item: Game
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    decrypt.element = GameEncryptionUtils.decryptGame(item.folder, item.type)
  }
}
