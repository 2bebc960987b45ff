/*
 * Form state for joining, plus the in-flight flag and the last error.
 */
package app.brineria.android.ui.join

data class JoinUiState(
    val inviteCode: String = "",
    val deviceName: String = "",
    val role: JoinRole = JoinRole.ORDNER,
    val isJoining: Boolean = false,
    val error: String? = null,
) {
    /**
     * False for whitespace-only code or name, and while a join runs.
     */
    val canJoin: Boolean
        get() = inviteCode.isNotBlank() && deviceName.isNotBlank() && !isJoining
}
