/*
 * Wraps a Material 3 bottom sheet scaffold whose sheet starts hidden and has no peek height, so it
 * is either shown or gone. The back button (only when swiping is enabled) and taps above the
 * sheet's top edge both go through one hide helper. That helper launches a coroutine in the
 * composable's remembered scope. Nothing here opens the sheet; that is left to whoever holds the
 * scaffold state.
 */
package ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.background900

@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun BottomSheet(
    modifier: Modifier = Modifier,
    sheetSwipeEnabled: Boolean = true,
    scaffoldState: BottomSheetScaffoldState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberStandardBottomSheetState(initialValue = SheetValue.Hidden),
    ),
    sheetContent: @Composable ColumnScope.() -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Hides launched here are cancelled if this composable leaves the composition.
    val scope = rememberCoroutineScope()

    if (sheetSwipeEnabled) {
        // Back is intercepted only while the sheet is fully expanded; otherwise back presses pass
        // through to outer handlers.
        val expanded = scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded
        BackHandler(
            enabled = expanded,
            onBack = { hideBottomSheet(scope, scaffoldState) },
        )
    }

    BottomSheetScaffold(
        // Tapping outside the sheet, above its top edge, hides it
        modifier = modifier.pointerInput(Unit) {
            // The sheet's offset is its top edge in pixels. With the top at 600, a tap at y 400
            // hides the sheet, while a tap at y 700 fails the check.
            detectTapGestures(onTap = {
                if (it.y < scaffoldState.bottomSheetState.requireOffset()) hideBottomSheet(scope, scaffoldState)
            })
        },
        sheetPeekHeight = 0.dp,
        scaffoldState = scaffoldState,
        sheetSwipeEnabled = sheetSwipeEnabled,
        sheetDragHandle = {
            if (sheetSwipeEnabled) {
                // The handle is shown only when dragging can move the sheet.
                BottomSheetDefaults.DragHandle()
            }
        },
        sheetContainerColor = background900,
        sheetContent = sheetContent,
        content = content,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
private fun hideBottomSheet(
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
) {
    scope.launch {
        // Any state other than Expanded is left alone, so a repeated request does nothing.
        if (scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded) {
            scaffoldState.bottomSheetState.hide()
        }
    }
}
