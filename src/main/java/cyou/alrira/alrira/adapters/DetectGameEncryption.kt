package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.GameEncryptionUtils
import kotlin.jvm.internal.Ref

// Decrypts the game and stores whether it succeeded
private fun decryptGame(item: Game, decrypt: Ref.BooleanRef) {
    // The result goes through the ref so the caller can read it afterwards.
    decrypt.element = GameEncryptionUtils.decrypt(item.folder, item.type)
}
