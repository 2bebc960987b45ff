/*
 * Renders the parade dashboard as a stateless Compose view of DashboardUiState, with every user
 * action passed upward through callbacks and shown again only once the caller supplies a new
 * state. A single scrolling column stacks a dark header, an optional resume card, the create and
 * join cards, and either the filterable parade list or a login hint. Errors in the state go
 * through a LaunchedEffect into a snackbar, and onErrorDismissed runs after the snackbar closes so
 * the caller can clear the error. Text typed into the create and join fields is local, kept by
 * rememberSaveable, while search and filter values live in the state and change only through their
 * callbacks. Each tile picks its current event through ParadeFilter and formats times with a
 * German pattern in the device time zone.
 */
package app.brineria.android.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.brineria.android.R
import app.brineria.android.data.model.ParadeListItem
import app.brineria.android.ui.components.AppBadge
import app.brineria.android.ui.components.AppCard
import app.brineria.android.ui.components.AppTextField
import app.brineria.android.ui.components.ErrorSnackbarHost
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.paper
import app.brineria.android.ui.theme.signalOrange
import app.brineria.android.ui.theme.softInk
import app.brineria.android.ui.theme.white
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Badge colour pairs for ParadeTile: the green pair marks an event with a permit and the amber
 * pair one without.
 */
private val PermitOkBg = Color(0xFFF0FDF4)
private val PermitOkText = Color(0xFF15803D)
private val PermitMissingBg = Color(0xFFFFFBEB)
private val PermitMissingText = Color(0xFFB45309)

/** "Meine Paraden" mit Empty-State und Login-Hinweis. */
@Composable
fun DashboardScreen(
    state: DashboardUiState,
    onCreateParade: (name: String) -> Unit,
    onJoinWithCode: (code: String) -> Unit,
    onScanQr: () -> Unit,
    onOpenParade: (id: String) -> Unit,
    onLoginClick: () -> Unit,
    onLogoutClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onStatusFilterChange: (StatusFilter) -> Unit,
    onYearFilterChange: (Int?) -> Unit,
    onVeranstalterFilterChange: (String?) -> Unit,
    onErrorDismissed: () -> Unit,
) {
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect restarts only when the error string changes. showSnackbar suspends until the
    // snackbar is dismissed or times out, so onErrorDismissed runs only after the message was
    // shown. If a different error arrives while one is showing, the old coroutine is cancelled
    // before it reaches onErrorDismissed, and the new error is shown instead.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            onErrorDismissed()
        }
    }

    // innerPadding from the Scaffold goes onto the content column, so the content keeps clear of
    // the Scaffold's own slots.
    Scaffold(
        snackbarHost = { ErrorSnackbarHost(snackbarHostState) },
        containerColor = paper,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            // Everything below scrolls as one column, and the parade tiles are emitted with
            // forEach, so all visible tiles are composed together.
            HazardStripeBar()
            DashboardHeader(
                email = state.email,
                isLoggedIn = state.isLoggedIn,
                onLoginClick = onLoginClick,
                onLogoutClick = onLogoutClick,
            )
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Shown only while an active parade id is set. Continue opens that id through the
                // same onOpenParade callback the tiles use.
                state.activeParadeId?.let { activeParadeId ->
                    ActiveParadeCard(onContinue = { onOpenParade(activeParadeId) }, )
                }
                // Creating parades is offered only to logged-in users, but the join card below
                // appears in both login states.
                if (state.isLoggedIn) {
                    CreateParadeCard(
                        isCreating = state.isCreating,
                        onCreate = onCreateParade,
                    )
                }
                JoinParadeCard(
                    onJoin = onJoinWithCode,
                    onScanQr = onScanQr,
                )
                // Logged-out users see a login hint instead of the list, so the filter callbacks
                // are never wired up for them.
                if (state.isLoggedIn) {
                    ParadeListSection(
                        state = state,
                        onOpenParade = onOpenParade,
                        onSearchChange = onSearchChange,
                        onStatusFilterChange = onStatusFilterChange,
                        onYearFilterChange = onYearFilterChange,
                        onVeranstalterFilterChange = onVeranstalterFilterChange,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.dashboard_login_hint),
                        color = softInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The GPS hint closes the page in both login states.
                Text(
                    text = stringResource(R.string.dashboard_gps_hint),
                    modifier = Modifier.fillMaxWidth(),
                    color = softInk.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Dark header band. The button label and its callback are both chosen from isLoggedIn, so the text
 * always matches the action. The email line depends only on email being non-null, not on
 * isLoggedIn.
 */
@Composable
private fun DashboardHeader(
    email: String?,
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    onLogoutClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(darkInk)
            .padding(horizontal = 20.dp, vertical = 24.dp),
    ) {
        // weight(1f) on the overline lets it take the free width and pushes the header button to
        // the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.dashboard_overline).uppercase(),
                modifier = Modifier.weight(1f),
                color = Color(0xFF9CA3AF),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.5.sp),
            )
            HeaderButton(
                text = stringResource(if (isLoggedIn) R.string.auth_logout else R.string.auth_login),
                onClick = if (isLoggedIn) onLogoutClick else onLoginClick,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The title and an orange period are two separate Texts in a top-aligned Row, so the dot
        // can take the accent colour.
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = stringResource(R.string.dashboard_title),
                color = white,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                text = ".",
                color = signalOrange,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.dashboard_subtitle),
            color = Color(0xFF9CA3AF),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (email != null) {
            Spacer(Modifier.height(6.dp))
            Text(text = email, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Outlined button with a faint white border and white text, sized for the dark header background.
 */
@Composable
private fun HeaderButton(text: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, white.copy(alpha = 0.25f)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(text = text, color = white, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun ActiveParadeCard(onContinue: () -> Unit) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.dashboard_active_parade_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.dashboard_active_parade_text),
            color = softInk,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        PillButton(
            text = stringResource(R.string.dashboard_continue_to_parade),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The name survives configuration changes through rememberSaveable and is not cleared here after
 * onCreate. It goes to onCreate untrimmed.
 */
@Composable
private fun CreateParadeCard(isCreating: Boolean, onCreate: (String) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }

    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.dashboard_create_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = name,
            onValueChange = { name = it },
            placeholder = stringResource(R.string.dashboard_create_name_placeholder),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // The label switches to the in-progress text while isCreating is true. The button is
        // disabled then, and also while the name is blank; for example, "   " keeps it disabled.
        PillButton(
            text = stringResource(
                if (isCreating) R.string.dashboard_create_in_progress
                else R.string.dashboard_create_button,
            ),
            onClick = { onCreate(name) },
            enabled = !isCreating && name.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun JoinParadeCard(onJoin: (String) -> Unit, onScanQr: () -> Unit) {
    // The code is kept locally like the create name, but only leading and trailing whitespace is
    // removed before onJoin; for example, "  AB12 " is sent as "AB12".
    var code by rememberSaveable { mutableStateOf("") }

    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.dashboard_join_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = code,
            onValueChange = { code = it },
            placeholder = stringResource(R.string.dashboard_join_code_placeholder),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // The join button takes the remaining width through weight(1f), and the QR button keeps
        // its natural size.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryPillButton(
                text = stringResource(R.string.dashboard_join_button),
                onClick = { onJoin(code.trim()) },
                modifier = Modifier.weight(1f),
            )
            SecondaryPillButton(
                text = stringResource(R.string.qr_scan_button),
                onClick = onScanQr,
            )
        }
    }
}

/** Abschnitt "Meine Paraden": Filterleiste + Kachelliste. */
@Composable
private fun ParadeListSection(
    state: DashboardUiState,
    onOpenParade: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onStatusFilterChange: (StatusFilter) -> Unit,
    onYearFilterChange: (Int?) -> Unit,
    onVeranstalterFilterChange: (String?) -> Unit,
) {
    // Header row of the list section. The count appears only when there are parades: with filters
    // active it reads "visible / total", for example "3 / 10"; without filters it shows the total
    // alone.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = stringResource(R.string.dashboard_my_parades).uppercase(),
                modifier = Modifier.weight(1f),
                color = softInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.5.sp),
            )
            if (state.parades.isNotEmpty()) {
                val countText =
                    if (state.filters.isActive) "${state.visibleParades.size} / ${state.parades.size}"
                    else "${state.parades.size}"
                Text(
                    text = countText,
                    color = softInk.copy(alpha = 0.6f),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The filter bar appears only once there are at least two parades, because with one or
        // none there is nothing to narrow down.
        if (state.parades.size > 1) {
            FilterRow(
                state = state,
                onSearchChange = onSearchChange,
                onStatusFilterChange = onStatusFilterChange,
                onYearFilterChange = onYearFilterChange,
                onVeranstalterFilterChange = onVeranstalterFilterChange,
            )
        }
        when {
            // The branches are checked in order. With no parades and no load in progress, the "no
            // parades" hint shows. While loading with an empty list, neither hint matches and the
            // else branch renders visibleParades. When parades exist but the filters leave none
            // visible, the "no match" hint shows. Otherwise tiles follow the order of
            // visibleParades.
            state.parades.isEmpty() && !state.isLoading ->
                EmptyHint(
                    title = stringResource(R.string.dashboard_no_parades_title),
                    text = stringResource(R.string.dashboard_no_parades_text),
                )
            state.visibleParades.isEmpty() && state.parades.isNotEmpty() ->
                EmptyHint(
                    title = stringResource(R.string.dashboard_no_filter_match_title),
                    text = stringResource(R.string.dashboard_no_filter_match_text),
                )
            else -> state.visibleParades.forEach { item ->
                ParadeTile(item = item, onClick = { onOpenParade(item.id) })
            }
        }
    }
}

/** Filterleiste: Suche + Dropdowns für Veranstalter, Jahr und Status. */
@Composable
private fun FilterRow(
    state: DashboardUiState,
    onSearchChange: (String) -> Unit,
    onStatusFilterChange: (StatusFilter) -> Unit,
    onYearFilterChange: (Int?) -> Unit,
    onVeranstalterFilterChange: (String?) -> Unit,
) {
    // Labels are resolved once per composition. FilterRow emits its search field and dropdown row
    // straight into the caller's Column, so that Column's 12 dp spacing separates them.
    val allVeranstalter = stringResource(R.string.filter_all_veranstalter)
    val allYears = stringResource(R.string.filter_all_years)
    // Both the selected label and the option list use getValue. Every StatusFilter entry therefore
    // needs a label here, or NoSuchElementException is thrown.
    val statusLabels = mapOf(
        StatusFilter.ALLE to stringResource(R.string.filter_status_all),
        StatusFilter.ANSTEHEND to stringResource(R.string.filter_status_upcoming),
        StatusFilter.VERGANGEN to stringResource(R.string.filter_status_past),
    )
    // Controlled field: each keystroke goes out through onSearchChange and appears only after
    // state.filters.search is updated.
    AppTextField(
        value = state.filters.search,
        onValueChange = onSearchChange,
        placeholder = stringResource(R.string.filter_search_placeholder),
        modifier = Modifier.fillMaxWidth(),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Shown only when there are organiser options. The first option stands for "all" and sends
        // null, and the button shows the chosen organiser or the "all" label. weight(1f, fill =
        // false) lets this dropdown shrink to leave room for the others without stretching it.
        if (state.veranstalterOptions.isNotEmpty()) {
            FilterDropdown(
                selected = state.filters.veranstalter ?: allVeranstalter,
                options = listOf(allVeranstalter to { onVeranstalterFilterChange(null) }) +
                    state.veranstalterOptions.map { v -> v to { onVeranstalterFilterChange(v) } },
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        // The year dropdown follows the same pattern: null for all years, and each year as its
        // plain decimal text.
        if (state.yearOptions.isNotEmpty()) {
            FilterDropdown(
                selected = state.filters.year?.toString() ?: allYears,
                options = listOf(allYears to { onYearFilterChange(null) }) +
                    state.yearOptions.map { y -> "$y" to { onYearFilterChange(y) } },
            )
        }
        // The status dropdown is always shown, one option per StatusFilter entry in declaration
        // order.
        FilterDropdown(
            selected = statusLabels.getValue(state.filters.status),
            options = StatusFilter.entries.map { s ->
                statusLabels.getValue(s) to { onStatusFilterChange(s) }
            },
        )
    }
}

/** Dropdown-Button im PillButton-Stil mit Auswahlliste. */
@Composable
private fun FilterDropdown(
    selected: String,
    options: List<Pair<String, () -> Unit>>,
    modifier: Modifier = Modifier,
) {
    // Open state uses plain remember, not rememberSaveable, so the menu starts closed again after
    // recreation. The Box anchors the DropdownMenu to the button.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        SecondaryPillButton(text = selected, onClick = { expanded = true })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Choosing an item closes the menu first and then runs that option's callback.
            options.forEach { (label, onSelect) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expanded = false
                        onSelect()
                    },
                )
            }
        }
    }
}

/**
 * Muted card with a title and an explanation, used for both empty-list cases.
 */
@Composable
private fun EmptyHint(title: String, text: String) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(title, color = softInk, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            text = text,
            color = softInk.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The current event is computed from the item's events and the wall clock on every recomposition.
 * The tile does not refresh on its own as time passes.
 */
@Composable
private fun ParadeTile(item: ParadeListItem, onClick: () -> Unit) {
    val currentEvent = ParadeFilter.currentEvent(item.events, System.currentTimeMillis())

    // The clip comes before clickable so the ripple stays inside the rounded shape. Zero content
    // padding lets the route preview reach the card edges, and the text column below adds its own
    // 16 dp.
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentPadding = PaddingValues(0.dp),
    ) {
        RoutePreview(
            points = item.routePoints,
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
        )
        HorizontalDivider(color = lineGray)
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = item.name,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = lineGray)
            Spacer(Modifier.height(8.dp))
            // The time line uses the current event's start when it parses. If there is no event or
            // the start does not parse, it falls back to the created date, and to "—" if createdAt
            // does not parse either.
            val startMillis = currentEvent?.let { ParadeFilter.parseIsoMillis(it.startTime) }
            Text(
                text = if (startMillis != null) {
                    stringResource(
                        R.string.tile_event_time,
                        formatDate(startMillis),
                        formatTime(startMillis),
                    )
                } else {
                    val created = ParadeFilter.parseIsoMillis(item.createdAt)
                        ?.let { formatDate(it) } ?: "—"
                    stringResource(R.string.tile_no_event, created)
                },
                color = softInk,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The organiser comes from the current event, or a placeholder when there is none.
                // weight(1f) pushes the permit badge to the right.
                Text(
                    text = currentEvent?.veranstalter
                        ?: stringResource(R.string.tile_no_veranstalter),
                    modifier = Modifier.weight(1f),
                    color = softInk,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The permit badge appears only with a current event: green when hasPermit is
                // true, amber otherwise.
                currentEvent?.let { event ->
                    if (event.hasPermit) {
                        AppBadge(
                            text = stringResource(R.string.tile_permit_ok),
                            background = PermitOkBg,
                            contentColor = PermitOkText,
                        )
                    } else {
                        AppBadge(
                            text = stringResource(R.string.tile_permit_missing),
                            background = PermitMissingBg,
                            contentColor = PermitMissingText,
                        )
                    }
                }
            }
            // The invite code, when present, shows below its own divider as a small monospace chip
            // on the paper background.
            item.inviteCode?.let { code ->
                Spacer(Modifier.height(8.dp))
                HorizontalDivider(color = lineGray)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = code,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(paper)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = softInk,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Builds a German-locale day.month.year formatter on each call, with two-digit day and month. The
 * instant is converted in the device's default zone, so the shown day can differ between devices;
 * an instant at UTC midnight shows the previous day in zones west of UTC.
 */
private fun formatDate(millis: Long): String =
    DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY)
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/**
 * 24-hour hours and minutes in the device's default zone, the same conversion formatDate uses, so
 * date and time on a tile agree.
 */
private fun formatTime(millis: Long): String =
    DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
