/*
 * Draws a camera's detection areas as scaled rectangles in a scrollable panel of bounded height,
 * with a camera icon on the side that matches the camera position, a fixed scale bar and fading
 * scroll arrows. ZoomAreasComponent reads the total height, the biggest area height and the
 * one-unit scale from Areas, and hands each Area to AreaVisual. AreaVisual scales the area's size
 * and both offsets with calculateVisualDimension against the same biggest height. The one shared
 * state is the scroll state: the auto-scroll effect and both arrows read it, and the arrow clicks
 * drive it. Highlighting and clicks pass through activeAreaId and onAreaClick.
 */
package ui.connect.camera.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiPeople
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.VideoCameraBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clipToBounds
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.area
import data.models.camera.Areas
import data.models.camera.Area
import data.models.camera.Camera
import data.models.camera.CameraPositionEnum
import data.models.camera.CameraPositionEnum.FRONT
import data.models.camera.CameraPositionEnum.LEFT
import data.models.camera.CameraPositionEnum.REAR
import data.models.camera.CameraPositionEnum.RIGHT
import data.models.camera.CameraSettingsApp
import data.models.camera.UnitEnum
import data.models.camera.UnitEnum.Metric
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ui.theme.bodySmall
import unnamed.background500
import unnamed.green900
import unnamed.grey500
import unnamed.primary900
import unnamed.yellow900
import utils.calculateVisualDimension
import utils.meterToFeet
import utils.noRippleClickable

/**
 * A null activeAreaId draws every area green. When it is set, only the matching area stays green
 * and gets zIndex 3; the others turn grey. A null onAreaClick turns off clicking on every box.
 */
@Composable
fun ZoomAreasComponent(
    modifier: Modifier = Modifier,
    camera: Camera,
    areas: Areas,
    settings: CameraSettingsApp,
    activeAreaId: String? = null,
    onAreaClick: ((Area) -> Unit)? = null
) {
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // totalHeight is both the key that restarts the effect below and the fixed dp height of the
    // inner column, so a change in the areas' height resizes the container and may trigger an
    // auto-scroll.
    val totalHeight = areas.totalHeightAtScale()

    // Scroll to the end automatically when areas change height
    LaunchedEffect(totalHeight) {
        // The margin is in scroll pixels. With maxValue 800, a value of 650 is past 600 and
        // scrolls to the end, while a value of 500 leaves the view where the user put it.
        if (scrollState.value > scrollState.maxValue - 200) { // Only if it was already near the end
            // The animation runs in the composition's scope rather than the effect's, so a new
            // totalHeight that restarts the effect does not cancel an animation already running.
            coroutineScope.launch {
                scrollState.animateScrollTo(scrollState.maxValue, tween(500))
            }
        }
    }

    // The Box layers the scale line and arrows over the scrolling column, so they stay fixed. The
    // column's heightIn caps the viewport at 400 dp, and only content taller than that gives the
    // scroll state a nonzero maxValue.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // ── Scrollable content area ──
        Column(
            modifier = modifier
                .fillMaxSize()
                .heightIn(min = 200.dp, max = 400.dp)
                .verticalScroll(scrollState)
                .background(
                    background500,
                    RoundedCornerShape(8.dp)
                )
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The rear camera's icon sits above the areas. FRONT, LEFT and RIGHT all show the
            // front icon below them.
            Spacer(Modifier.padding(8.dp))
            // ── Rear camera icon ──
            if (camera.position == REAR) CameraIcon(REAR)

            // The fixed height plus clipToBounds keeps offset boxes inside the container. Only
            // FRONT anchors the areas at the bottom, next to its icon below. LEFT and RIGHT anchor
            // at the top even though their icon is also drawn below.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clipToBounds() // 1. Clip
                    .height(totalHeight.dp), // 2. Fixed Height container
                verticalArrangement = if (camera.position == FRONT) Arrangement.Bottom else Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // All areas share one Box, so they overlap at the common anchor and are separated
                // only by their own offsets. zIndex raises the active one above the rest.
                Box(
                    contentAlignment = if (camera.position == FRONT) Alignment.BottomCenter else Alignment.TopCenter // 3. Anchor bottom for front camera
                ) {
                    // An unnamed area gets the localized area label plus a 1-based number, so the
                    // third unnamed area reads as label then 3. The test tag uses the 0-based
                    // index.
                    areas.all().forEachIndexed { index, area ->
                        AreaVisual(
                            modifier = Modifier
                                .testTag("drawn_area_$index")
                                .zIndex(if (activeAreaId == area.id) 3f else 1f),
                            camera.mirroredImage,
                            camera.position,
                            areaName = area.name ?: "${stringResource(Res.string.area)} ${index + 1}",
                            area,
                            areas.biggestAreaHeight(),
                            active = activeAreaId == null || activeAreaId == area.id,
                            onAreaClick = onAreaClick
                        )
                    }
                }
            }
            // ── Front camera icon ──
            if (camera.position == FRONT || camera.position == LEFT || camera.position == RIGHT) CameraIcon(FRONT)
        }

        // ── Scale Line (fixed) ──
        ScaleLine(
            Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .testTag("scale_line"),
            width = areas.scaleFor1Unit().dp,
            settings.unit
        )

        // ── Scroll Arrows ──
        AnimatedVisibility(
            visible = scrollState.value > 50,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 4.dp),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The up arrow appears once the content has scrolled more than 50 px from the top.
            Icon(
                imageVector = Icons.Default.KeyboardArrowUp,
                contentDescription = "Scroll up",
                modifier = Modifier.size(48.dp).noRippleClickable {
                    coroutineScope.launch {
                        scrollState.animateScrollTo(0, tween(500))
                    }
                },
                tint = Color.White
            )
        }

        // The down arrow needs content that can scroll at all and more than 50 px still below.
        // With maxValue 300 and value 260 it stays hidden.
        AnimatedVisibility(
            visible = scrollState.maxValue > 0 && scrollState.value < scrollState.maxValue - 50,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 4.dp),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "Scroll down",
                modifier = Modifier.size(48.dp).noRippleClickable {
                    coroutineScope.launch {
                        scrollState.animateScrollTo(scrollState.maxValue, tween(500))
                    }
                },
                tint = Color.White
            )
        }
    }
}

/**
 * The bar's width is whatever dp value the caller passes, here areas.scaleFor1Unit(). The label
 * reads 1m for Metric and otherwise shows one metre converted to feet, so any other unit, null
 * included, shows feet.
 */
@Composable
fun ScaleLine(
    modifier: Modifier,
    width: Dp,
    unit: UnitEnum? = Metric
) {
    Column(
        modifier = modifier
            .width(width)
            .wrapContentSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HorizontalDivider(
            modifier = Modifier
                .width(width),
            thickness = 1.dp,
            color = Color.White
        )
        Text(
            text = if (unit == Metric) "1m" else "${meterToFeet(1.0)}ft",
            textAlign = TextAlign.Center,
            style = bodySmall.copy(Color.White)
        )
    }
}

@Composable
fun CameraIcon(position: CameraPositionEnum) {
    // FRONT turns the icon by -90 degrees and any other position by +90. Only REAR and FRONT are
    // passed in from this file.
    val rotationDegree = if (position == FRONT) -90f else 90f
    Spacer(Modifier.padding(10.dp))
    Icon(
        imageVector = Icons.Outlined.VideoCameraBack,
        contentDescription = "Camera Back",
        modifier = Modifier
            .rotate(rotationDegree)
            .drawBehind {
                // The radius equals the icon's larger side, so the yellow disc extends past the
                // icon's bounds behind it.
                drawCircle(
                    color = yellow900,
                    radius = size.maxDimension
                )
            },
        tint = primary900
    )
    Spacer(Modifier.padding(8.dp))
}

/**
 * Height, width and both offsets all scale against the same biggestAreaHeight, which keeps every
 * area in proportion to the others in one panel.
 */
@Composable
fun AreaVisual(
    modifier: Modifier,
    mirrored: Boolean,
    cameraPosition: CameraPositionEnum,
    areaName: String,
    area: Area,
    biggestAreaHeight: Double,
    active: Boolean = true,
    onAreaClick: ((Area) -> Unit)? = null
) {
    val areaHeight = calculateVisualDimension(
        actualValue = area.height,
        maxAreaHeight = biggestAreaHeight
    )

    val areaWidth = calculateVisualDimension(
        actualValue = area.width,
        maxAreaHeight = biggestAreaHeight
    )
    val xOffset = calculateVisualDimension(
        actualValue = area.lateralOffset,
        maxAreaHeight = biggestAreaHeight
    ).dp
    // The vertical offset comes from area.offsetY for the given camera position, so the same area
    // can sit differently for each position.
    val yOffset = calculateVisualDimension(
        actualValue = area.offsetY(cameraPosition),
        maxAreaHeight = biggestAreaHeight
    ).dp

    Spacer(Modifier.padding(8.dp))
    // Only FRONT negates the lateral offset. A lateralOffset that scales to 20 dp moves the box 20
    // dp left for FRONT and 20 dp right otherwise.
    val x = if (cameraPosition == FRONT) -xOffset else xOffset


    // Size is set before offset, and offset comes before clip, background and border, so the box
    // is drawn and clipped at its shifted position, not at its layout slot.
    val baseModifier = modifier
        .height(areaHeight.dp)
        .width(areaWidth.dp)
        .offset(x, yOffset)
        .clip(RectangleShape)
        .background(
            if (active) green900 else grey500
        )
        .border(1.dp, background500)
        .testTag("area_box_${area.id}")

    // clickable follows the offset, so the touch target moves with the drawn box. It is turned off
    // when no callback is given.
    Box(
        modifier = baseModifier.clickable(enabled = onAreaClick != null) { onAreaClick?.invoke(area) }
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The figure icon is 48 dp tall, so it is shown only when the box is taller than 50
            // dp. Shorter boxes show just the name.
            if (areaHeight > 50.0) {
                // A horizontal scale of -1 flips the figure left to right for mirrored cameras and
                // leaves the vertical axis alone.
                Icon(
                    imageVector = Icons.Default.EmojiPeople,
                    contentDescription = "…",
                    modifier = Modifier
                        .size(48.dp)
                        .padding(bottom = 4.dp)
                        .scale(if (mirrored) -1f else 1f, 1f),
                    tint = background500
                )
            }
            Text(
                text = areaName,
                textAlign = TextAlign.Center,
                style = bodySmall.copy(background500)
            )
        }
    }
}
