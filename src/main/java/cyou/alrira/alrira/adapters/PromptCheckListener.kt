package cyou.alrira.alrira.adapters

/**
 * A no-op, so toggling the checkbox has no immediate effect.
 */
object PromptCheckListener : Function1<Boolean, Unit> {
    // The check state is read from the dialog when the deletion is confirmed.
    override fun invoke(checked: Boolean) {
    }
}
