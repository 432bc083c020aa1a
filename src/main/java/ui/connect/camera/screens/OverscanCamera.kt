/*
 * Shows an overscan editor where the user shrinks or grows four screen margins on a live preview
 * and then submits them. OverscanCameraScreen rotates the display while it is shown, puts a dialog
 * on top while sending, and hands everything else to OverscanContent. OverscanContent keeps the
 * four margins, the direction, the step and the preset choice as local Compose state. The arrow
 * buttons from NavigationComponent and the preset dropdown both write that state, and the preview
 * box is padded by it. The action button passes the current four values to sendOverscan, and in
 * template mode also calls goBack.
 */
package ui.connect.camera.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.cta
import garsarel.composeapp.generated.resources.empty
import garsarel.composeapp.generated.resources.overscan_bg
import garsarel.composeapp.generated.resources.overscan_direction
import garsarel.composeapp.generated.resources.overscan_presets
import garsarel.composeapp.generated.resources.overscan_send
import garsarel.composeapp.generated.resources.overscan_step
import garsarel.composeapp.generated.resources.overscan_step_by
import garsarel.composeapp.generated.resources.overscan_step_unit
import garsarel.composeapp.generated.resources.save_template
import data.models.camera.OverscanValues
import data.models.camera.Preset
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ui.components.Button
import ui.components.SegmentedControl
import ui.connect.camera.WorkingMode
import ui.connect.camera.components.ConfiguringDialog
import ui.connect.camera.components.TitleAndDropdown
import unnamed.background700
import unnamed.red900
import unnamed.typography900
import utils.resetOrientation
import utils.rotateScreen

@Composable
fun OverscanCameraScreen(
    workingMode: WorkingMode,
    overscanValues: OverscanValues,
    sendingOverscan: Boolean = false,
    goBack: () -> Unit = {},
    sendOverscan: (top: Int, bottom: Int, left: Int, right: Int) -> Unit = { _, _, _, _ -> }
) {
    // The key is a constant, so the rotation runs once when the screen enters composition and is
    // not repeated on recomposition.
    LaunchedEffect("setOrientation") {
        rotateScreen()
    }
    // Pairs with the rotation above: the orientation is reset only when this screen leaves
    // composition.
    DisposableEffect("resetOrientation") {
        onDispose {
            resetOrientation()
        }
    }
    // The dialog is drawn in addition to the content, not instead of it, so the editor stays
    // composed underneath while sendingOverscan is true.
    if (sendingOverscan) ConfiguringDialog()
    OverscanContent(workingMode, overscanValues, goBack, sendOverscan)
}

@Composable
fun OverscanContent(
    workingMode: WorkingMode? = WorkingMode.CONFIGURATION,
    overscanValues: OverscanValues,
    goBack: () -> Unit = {},
    sendOverscan: (top: Int, bottom: Int, left: Int, right: Int) -> Unit = { _, _, _, _ -> }
) {
    // remember has no key, so the margins are seeded from overscanValues only on first
    // composition; later values passed in by the caller are not picked up while this composable
    // stays in place.
    var top by remember { mutableStateOf(overscanValues.top) }
    var bottom by remember { mutableStateOf(overscanValues.bottom) }
    var left by remember { mutableStateOf(overscanValues.left) }
    var right by remember { mutableStateOf(overscanValues.right) }
    // false means arrow clicks add the step to a margin, which shrinks the inner box. This matches
    // expandOptionsIndex starting at 1 ("Contract").
    var expand by remember { mutableStateOf(false) }

    // The SegmentedControl index maps to direction: index 0 sets expand to true and any other
    // index sets it to false.
    val options = listOf("Expand", "Contract")
    var expandOptionsIndex by remember { mutableStateOf(1) }

    // The list is rebuilt on each recomposition, but its content never changes, so presetsIndex
    // keeps pointing at the same entry.
    val presets = listOf(
        Preset(name = "Preset No.1", top = 0, bottom = 0, left = 0, right = 0,),
        Preset(name = "Preset No.2", top = 10, bottom = 10, left = 10, right = 10,),
        Preset(name = "Preset No.3", top = 20, bottom = 20, left = 20, right = 20,),
        Preset(name = "Preset No.4", top = 30, bottom = 30, left = 30, right = 30,),
    )
    // Gives -1 when no preset matches. For example, 10/10/10/5 matches none, so no dropdown entry
    // is marked as selected.
    var presetsIndex by remember {
        mutableStateOf(presets.indexOfFirst { it.top == top && it.bottom == bottom && it.left == left && it.right == right })
    }

    val step = listOf(1, 5, 10)
    // Index 2 is the value 10, which is why auxStep starts at 10. Both values must change
    // together, as the step dropdown does.
    var stepIndex by remember { mutableStateOf(2) }
    var auxStep by remember { mutableStateOf(10) }

    Row(
        modifier = Modifier
            .fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .weight(0.7f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 80.dp, vertical = 50.dp)
                    .testTag("overscanContainer")
            ) {
                // Selects the preset matching the current values, or none (-1)
                fun resetPresetsIfNeeded() {
                    // Runs after every arrow click, so a margin that drifts off a preset clears
                    // the selection. Landing back on one reselects it: contracting all four sides
                    // from 0 by step 10 gives 10/10/10/10, which is Preset No.2.
                    presetsIndex = presets.indexOfFirst { preset ->
                        preset.top == top &&
                            preset.bottom == bottom &&
                            preset.left == left &&
                            preset.right == right
                    }
                }
                // matchParentSize fills the padded container without changing how the container
                // measures.
                Image(
                    painter = painterResource(Res.drawable.empty),
                    contentDescription = "Empty",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds
                )
                // The full container size, in dp, is captured here so the image inside the inset
                // box can be sized to the whole area, not to the shrunken box.
                val parentBoxSize = Pair(maxWidth, maxHeight)
                // Each label shows its margin's value and sits just outside its edge through an
                // offset. The left and right labels are given a fixed 100x30 box and rotated by
                // -90 and 90 degrees so they read along the vertical edges.
                Text(
                    stringResource(Res.string.overscan_step_unit, top),
                    color = Color.White,
                    modifier = Modifier.align(alignment = Alignment.TopCenter).offset(y = (-25).dp).testTag("topLabel")
                )
                Text(
                    stringResource(Res.string.overscan_step_unit, bottom),
                    color = Color.White,
                    modifier = Modifier.align(alignment = Alignment.BottomCenter).offset(y = (25).dp).testTag("bottomLabel")
                )
                Text(
                    stringResource(Res.string.overscan_step_unit, left),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(alignment = Alignment.CenterStart).height(30.dp).width(100.dp).offset(x = (-60).dp).rotate(-90f).testTag("leftLabel")
                )
                Text(
                    stringResource(Res.string.overscan_step_unit, right),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(alignment = Alignment.CenterEnd).height(30.dp).width(100.dp).offset(x = (60).dp).rotate(90f).testTag("rightLabel")
                )
                // Each margin value is used directly as dp of padding. For example, left = 20
                // insets the red-bordered box 20dp from the container's start edge.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = left.dp, top = top.dp, end = right.dp, bottom = bottom.dp)
                        .testTag("overscanBox")
                        .background(Color.White.copy(alpha = 0.6f))
                        .clipToBounds()
                        .border(width = 4.dp, color = red900)
                ) {
                    // The image is sized to the whole container and shifted back by -left and
                    // -top, so the picture stays fixed while the box moves over it. clipToBounds
                    // on the box then shows only the part inside the margins. unbounded
                    // wrapContentSize lets the image be larger than the box's own constraints.
                    Image(
                        painter = painterResource(Res.drawable.overscan_bg),
                        contentDescription = "RealView",
                        modifier = Modifier
                            .offset(x = (-left).dp, y = (-top).dp)
                            .size(width = parentBoxSize.first, height = parentBoxSize.second)
                            .testTag("overscanImage")
                            .wrapContentSize(align = Alignment.TopStart, unbounded = true),
                        alignment = Alignment.TopStart,
                        contentScale = ContentScale.FillBounds
                    )
                }
                // Each handler computes margin + (expand ? -auxStep : auxStep) and clamps the
                // result at 0. For example, in expand mode with top = 5 and step 10, the new value
                // is -5, which becomes 0. No upper limit is applied here.
                NavigationComponent(
                    modifier = Modifier.align(alignment = Alignment.Center),
                    expand = expand,
                    onUpClick = {
                        val newTop = top + if (expand) -auxStep else auxStep
                        top = if (newTop >= 0) newTop else 0
                        resetPresetsIfNeeded()
                    },
                    onDownClick = {
                        val newBottom = bottom + if (expand) -auxStep else auxStep
                        bottom = if (newBottom >= 0) newBottom else 0
                        resetPresetsIfNeeded()
                    },
                    onLeftClick = {
                        val newLeft = left + if (expand) -auxStep else auxStep
                        left = if (newLeft >= 0) newLeft else 0
                        resetPresetsIfNeeded()
                    },
                    onRightClick = {
                        val newRight = right + if (expand) -auxStep else auxStep
                        right = if (newRight >= 0) newRight else 0
                        resetPresetsIfNeeded()
                    }
                )
            }
        }
        // The settings panel takes the remaining 30% of the width and scrolls vertically when its
        // controls do not fit.
        Column(
            modifier = Modifier
                .weight(0.3f)
                .fillMaxSize()
                .fillMaxHeight()
                .background(background700)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(Res.string.overscan_direction),
                color = typography900,
            )
            Spacer(modifier = Modifier.height(8.dp))
            SegmentedControl(
                options = options,
                selectedValue = expandOptionsIndex,
                onValueChange = { index ->
                    expandOptionsIndex = index
                    expand = index == 0
                }
            )
            // Each item pairs a preset name with whether it is the current match. Picking one
            // writes all four margins and the index directly, so resetPresetsIfNeeded is not
            // needed on this path.
            TitleAndDropdown(
                title = stringResource(Res.string.overscan_presets),
                titleColor = typography900,
                items = presets.mapIndexed { index, item ->
                    item.name to (presetsIndex == index)
                },
                onItemSelected = { index ->
                    presetsIndex = index
                    val selectedPreset = presets[index]
                    top = selectedPreset.top
                    bottom = selectedPreset.bottom
                    left = selectedPreset.left
                    right = selectedPreset.right
                }
            )
            // The labels come from overscan_step_by, formatted with the step value. Selecting an
            // entry updates both stepIndex and the auxStep value that the arrow handlers read.
            TitleAndDropdown(
                title = stringResource(Res.string.overscan_step),
                titleColor = typography900,
                items = step.mapIndexed { index, item ->
                    stringResource(Res.string.overscan_step_by, item) to (stepIndex == index)
                },
                onItemSelected = { index ->
                    stepIndex = index
                    auxStep = step[index]
                }
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The label shows the send text only for CONFIGURATION; TEMPLATE and a null mode both
            // show the save-template text. After sendOverscan, only TEMPLATE also calls goBack.
            Button(
                Modifier.fillMaxWidth().testTag("action"),
                onClick = {
                    sendOverscan(top, bottom, left, right)
                    if (workingMode == WorkingMode.TEMPLATE) {
                        goBack()
                    }
                },
                text = if (workingMode == WorkingMode.CONFIGURATION) {
                    stringResource(Res.string.overscan_send)
                } else {
                    stringResource(Res.string.save_template)
                }
            )
        }
    }
}

/**
 * Lays out four circular arrow buttons in a cross over the cta image. Each icon flips with expand
 * so it points the way that edge of the box moves. In contract mode the top button shows a down
 * arrow because the top edge moves inward. In expand mode it shows an up arrow.
 */
@Composable
fun NavigationComponent(
    modifier: Modifier = Modifier,
    expand: Boolean = false,
    onUpClick: () -> Unit,
    onDownClick: () -> Unit,
    onLeftClick: () -> Unit,
    onRightClick: () -> Unit
) {
    Box(modifier = modifier) {
        Image(
            painter = painterResource(Res.drawable.cta),
            contentDescription = "RealView",
            alignment = Alignment.Center
        )
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            NavigationButton(
                onClick = onUpClick,
                icon = if (expand) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                modifier = Modifier.padding(top = 3.dp)
            )
            Row(
                modifier = Modifier.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                NavigationButton(
                    onClick = onLeftClick,
                    icon = if (expand) Icons.AutoMirrored.Filled.KeyboardArrowLeft else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    modifier = Modifier.padding(start = 3.dp)
                )
                // The gap is 48dp plus 10dp of padding on each side, which leaves room matching
                // one button's size in the middle of the cross.
                Spacer(modifier = Modifier.padding(horizontal = 10.dp).size(48.dp))
                NavigationButton(
                    onClick = onRightClick,
                    icon = if (expand) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    modifier = Modifier.padding(end = 3.dp)
                )
            }

            NavigationButton(
                onClick = onDownClick,
                icon = if (expand) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
            )
        }
    }
}

/**
 * Because clickable comes before the 8dp padding, the whole buttonSize circle responds to touch,
 * while the icon is drawn inset within it.
 */
@Composable
fun NavigationButton(
    onClick: () -> Unit,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    buttonSize: Int = 48
) {
    Box(
        modifier = modifier
            .size(buttonSize.dp)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, Color.LightGray, CircleShape)
            .clickable { onClick() }
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // contentDescription is null, so accessibility services get no label for these arrow
        // buttons.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = Color.Black
        )
    }
}
