package de.evnotix.rezeptapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.mutableStateListOf

// ---- Root with app-level back handling ----
@Composable
fun RezeptApp(vm: RecipeViewModel, actions: Actions) {
    // If the offers event is already set, start on the Shopping tab so the first frame does not
    // show Home before the effect below switches tabs.
    val stack = remember { mutableStateListOf<Screen>(Screen.Root(if (vm.openOffersEvent) NavTab.SHOPPING else NavTab.HOME)) }
    val current = stack.last()

    // Only intercept back when not already at the Home root; there the
    // event is left to the system.
    val backEnabled = !(stack.size <= 1 && (current as? Screen.Root)?.tab == NavTab.HOME)
    BackHandler(enabled = backEnabled) {
        // A single non-Home root goes back to Home instead of leaving the app.
        if (stack.size > 1) stack.pop() else stack.selectTab(NavTab.HOME)
    }

    // One-shot events that open the shopping list / the new-recipe editor.
    // Consume them whenever they turn true.
    LaunchedEffect(vm.openOffersEvent) {
        // The flag is reset so the effect restarts with false and does nothing, instead of
        // navigating again.
        if (vm.openOffersEvent) { vm.openOffersEvent = false; stack.selectTab(NavTab.SHOPPING) }
    }
    LaunchedEffect(vm.openDraftEvent) {
        if (vm.openDraftEvent) { vm.openDraftEvent = false; stack.push(Screen.Edit(0L)) }
    }

    when (val s = current) {
        is Screen.Root -> TabsHost(
            vm = vm,
            actions = actions,
            tab = s.tab,
            onTabSettled = { if ((stack[0] as? Screen.Root)?.tab != it) stack[0] = Screen.Root(it) },
            onTabClick = { stack.selectTab(it) },
            onOpen = { stack.push(Screen.Detail(it)) },
            onNew = { vm.draft = null; stack.push(Screen.Edit(0L)) },
            onCategories = { stack.push(Screen.Categories) },
            onColors = { stack.push(Screen.Colors) },
        )

        is Screen.Detail -> DetailScreen(
            vm = vm, id = s.id, actions = actions,
            onBack = { stack.pop() },
            onEdit = { stack.push(Screen.Edit(s.id)) },
            onOpenRecipe = { newId -> stack.push(Screen.Detail(newId)) },
        )

        is Screen.Edit -> EditScreen(
            vm = vm, id = s.id,
            onClose = { vm.draft = null; stack.pop() },
            onSaved = { newId ->
                vm.draft = null
                if (s.id == 0L) { stack.removeAt(stack.lastIndex); stack.push(Screen.Detail(newId)) }
                else stack.pop()
            },
        )

        Screen.Categories -> CategoriesScreen(
            vm = vm,
            onBack = { stack.pop() },
        )

        Screen.Colors -> ColorScreen(
            onBack = { stack.pop() },
        )
    }

    if (vm.showWebImport) WebImportDialog(vm)
}

private fun MutableList<Screen>.push(s: Screen) = add(s)
/**
 * Never removes the last entry, so stack.last() always has a screen to return.
 */
private fun MutableList<Screen>.pop() { if (size > 1) removeAt(lastIndex) }
/**
 * Any pushed Detail or Edit screens are discarded.
 */
private fun SnapshotStateList<Screen>.selectTab(t: NavTab) {
    // Replace the whole stack with a single root for the tab.
    clear(); add(Screen.Root(t))
}

// ---- Swipeable top-level tabs ----
@Composable
fun TabsHost(
    vm: RecipeViewModel,
    actions: Actions,
    tab: NavTab,
    onTabSettled: (NavTab) -> Unit,
    onTabClick: (NavTab) -> Unit,
    onOpen: (Long) -> Unit,
    onNew: () -> Unit,
    onCategories: () -> Unit,
    onColors: () -> Unit,
) {
    val tabs = NavTab.values()
    // Page index equals NavTab ordinal, so enum order sets page order.
    val pagerState = rememberPagerState(initialPage = tab.ordinal) { tabs.size }

    // Follow tab changes made from outside the pager.
    LaunchedEffect(tab) {
        // After a swipe, onTabSettled writes back the page the pager already shows, so this check
        // skips a redundant scroll.
        if (pagerState.currentPage != tab.ordinal) pagerState.animateScrollToPage(tab.ordinal)
    }
    // Report the page once a swipe has settled.
    LaunchedEffect(pagerState) {
        // snapshotFlow also emits the initial settled page, and onTabSettled ignores a tab equal
        // to the current root.
        snapshotFlow { pagerState.settledPage }.collect { onTabSettled(tabs[it]) }
    }

    // The bottom bar follows currentPage, so it highlights during a swipe before the page settles.
    Scaffold(
        bottomBar = { BottomTabs(tabs[pagerState.currentPage], { onTabClick(it) }) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding()),
        ) { page ->
            when (tabs[page]) {
                NavTab.HOME -> RecipeListScreen(vm, false, onOpen, onNew, {})
                NavTab.FAVORITES -> RecipeListScreen(vm, true, onOpen, {}, {})
                NavTab.SHOPPING -> ShoppingScreen(vm, actions, {})
                NavTab.MORE -> MoreScreen(vm, actions, onCategories, onColors, {})
            }
        }
    }
}
