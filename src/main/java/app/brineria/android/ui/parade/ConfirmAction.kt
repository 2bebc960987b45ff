/*
 * Defines exactly two constants, DELETE and LEAVE, with no further fields or behavior.
 */
package app.brineria.android.ui.parade

enum class ConfirmAction { DELETE, LEAVE }
