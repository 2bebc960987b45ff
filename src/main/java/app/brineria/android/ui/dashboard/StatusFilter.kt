/*
 * Enumerates the three status values a dashboard filter can select.
 */
package app.brineria.android.ui.dashboard

enum class StatusFilter { ALLE, ANSTEHEND, VERGANGEN }
