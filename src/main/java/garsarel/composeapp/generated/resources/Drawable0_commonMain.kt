/*
 * Maps drawable names to DrawableResource handles that point at files under one shared resource
 * directory. Each extension property on Res.drawable builds its handle lazily from an id of the
 * form "drawable:<name>" and a single ResourceItem whose path is the directory prefix plus the
 * file name and extension. The collector function at the end reads every one of these 26
 * properties and stores them in a caller-supplied map keyed by the bare name, so a name string
 * known only at runtime can be turned into a resource. Beyond the path prefix and the lazy holders
 * nothing is shared, so properties may be read in any order.
 */
package garsarel.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared prefix for every path below; for example "${MD}drawable/cta.xml" expands to
 * "composeResources/garsarel.composeapp.generated.resources/drawable/cta.xml", so changing this
 * constant moves every drawable at once.
 */
private const val MD: String = "composeResources/garsarel.composeapp.generated.resources/"

/**
 * The hash annotation is metadata on the property; the lazy body never reads it, so it plays no
 * part in building the DrawableResource.
 */
@ResourceContentHash(hash = 1199072943)
internal val Res.drawable.bg_home: DrawableResource by lazy {
      // The id keeps the "drawable:" type prefix while the collector's map key drops it, so
      // "drawable:bg_home" here is stored under "bg_home" there.
      DrawableResource(
    "drawable:bg_home",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/bg_home.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = -690865259)
internal val Res.drawable.bg_init: DrawableResource by lazy {
      DrawableResource(
    "drawable:bg_init",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/bg_init.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = 75586754)
internal val Res.drawable.blaxtair: DrawableResource by lazy {
      DrawableResource(
    "drawable:blaxtair",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/blaxtair.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = 1099347106)
internal val Res.drawable.cta: DrawableResource by lazy {
      // This entry points at an .xml file while most of its neighbours use .webp or .png; the
      // extension is part of the literal path, so renaming or re-encoding the file means editing
      // this string to match.
      DrawableResource(
    "drawable:cta",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/cta.xml", -1, -1),
    )
)
}

@ResourceContentHash(hash = 2060191052)
internal val Res.drawable.empty: DrawableResource by lazy {
      DrawableResource(
    "drawable:empty",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/empty.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = -1785699224)
internal val Res.drawable.home_bottom: DrawableResource by lazy {
      DrawableResource(
    "drawable:home_bottom",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/home_bottom.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = 284697698)
internal val Res.drawable.home_logo_slogan: DrawableResource by lazy {
      DrawableResource(
    "drawable:home_logo_slogan",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/home_logo_slogan.xml", -1, -1),
    )
)
}

@ResourceContentHash(hash = -701197614)
internal val Res.drawable.home_middle: DrawableResource by lazy {
      DrawableResource(
    "drawable:home_middle",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/home_middle.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = -1686322353)
internal val Res.drawable.input_mr130_default: DrawableResource by lazy {
      // The three input_mr130 images are separate resources rather than qualified variants of one,
      // so choosing among them happens by name; their qualifier sets stay empty like all the
      // others.
      DrawableResource(
    "drawable:input_mr130_default",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/input_mr130_default.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = 2140430316)
internal val Res.drawable.input_mr130_forced: DrawableResource by lazy {
      DrawableResource(
    "drawable:input_mr130_forced",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/input_mr130_forced.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = -535019354)
internal val Res.drawable.input_mr130_inverted: DrawableResource by lazy {
      DrawableResource(
    "drawable:input_mr130_inverted",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/input_mr130_inverted.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = 451520736)
internal val Res.drawable.linux: DrawableResource by lazy {
      DrawableResource(
    "drawable:linux",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/linux.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = 434070846)
internal val Res.drawable.logo_blaxtair: DrawableResource by lazy {
      DrawableResource(
    "drawable:logo_blaxtair",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_blaxtair.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = -595195616)
internal val Res.drawable.mac: DrawableResource by lazy {
      DrawableResource(
    "drawable:mac",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/mac.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = -586972559)
internal val Res.drawable.main: DrawableResource by lazy {
      DrawableResource(
    "drawable:main",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/main.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = -274681110)
internal val Res.drawable.mode_fake: DrawableResource by lazy {
      DrawableResource(
    "drawable:mode_fake",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/mode_fake.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = -1346900441)
internal val Res.drawable.output_areas: DrawableResource by lazy {
      DrawableResource(
    "drawable:output_areas",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/output_areas.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = 1005615800)
internal val Res.drawable.output_buzzer: DrawableResource by lazy {
      DrawableResource(
    "drawable:output_buzzer",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/output_buzzer.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = 1318867976)
internal val Res.drawable.output_default: DrawableResource by lazy {
      DrawableResource(
    "drawable:output_default",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/output_default.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = -1125765053)
internal val Res.drawable.output_mode5: DrawableResource by lazy {
      DrawableResource(
    "drawable:output_mode5",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/output_mode5.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = 1916880459)
internal val Res.drawable.output_warning: DrawableResource by lazy {
      DrawableResource(
    "drawable:output_warning",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/output_warning.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = 1462391006)
internal val Res.drawable.overscan_bg: DrawableResource by lazy {
      DrawableResource(
    "drawable:overscan_bg",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/overscan_bg.webp", -1, -1),
    )
)
}

@ResourceContentHash(hash = 1471104606)
internal val Res.drawable.scan_area: DrawableResource by lazy {
      DrawableResource(
    "drawable:scan_area",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/scan_area.xml", -1, -1),
    )
)
}

@ResourceContentHash(hash = -1186252881)
internal val Res.drawable.settings_alert: DrawableResource by lazy {
      DrawableResource(
    "drawable:settings_alert",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/settings_alert.xml", -1, -1),
    )
)
}

@ResourceContentHash(hash = -846915173)
internal val Res.drawable.windows: DrawableResource by lazy {
      DrawableResource(
    "drawable:windows",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/windows.png", -1, -1),
    )
)
}

@ResourceContentHash(hash = 497930305)
internal val Res.drawable.wiring_charts: DrawableResource by lazy {
      DrawableResource(
    "drawable:wiring_charts",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wiring_charts.png", -1, -1),
    )
)
}

/**
 * The opt-in marker means any caller must opt in to InternalResourceApi before it can call this
 * function.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each put reads its property, so one call to this function forces every lazy initializer above
  // to run; a key already present in the map is overwritten with the value stored here.
  map.put("bg_home", Res.drawable.bg_home)
  map.put("bg_init", Res.drawable.bg_init)
  map.put("blaxtair", Res.drawable.blaxtair)
  map.put("cta", Res.drawable.cta)
  map.put("empty", Res.drawable.empty)
  map.put("home_bottom", Res.drawable.home_bottom)
  map.put("home_logo_slogan", Res.drawable.home_logo_slogan)
  map.put("home_middle", Res.drawable.home_middle)
  map.put("input_mr130_default", Res.drawable.input_mr130_default)
  map.put("input_mr130_forced", Res.drawable.input_mr130_forced)
  map.put("input_mr130_inverted", Res.drawable.input_mr130_inverted)
  map.put("linux", Res.drawable.linux)
  map.put("logo_blaxtair", Res.drawable.logo_blaxtair)
  map.put("mac", Res.drawable.mac)
  map.put("main", Res.drawable.main)
  map.put("mode_fake", Res.drawable.mode_fake)
  map.put("output_areas", Res.drawable.output_areas)
  map.put("output_buzzer", Res.drawable.output_buzzer)
  map.put("output_default", Res.drawable.output_default)
  map.put("output_mode5", Res.drawable.output_mode5)
  map.put("output_warning", Res.drawable.output_warning)
  map.put("overscan_bg", Res.drawable.overscan_bg)
  map.put("scan_area", Res.drawable.scan_area)
  map.put("settings_alert", Res.drawable.settings_alert)
  map.put("windows", Res.drawable.windows)
  // Keys must stay unique and match the property names; a drawable left out of this list stays
  // reachable through its property but not by name lookup in the map.
  map.put("wiring_charts", Res.drawable.wiring_charts)
}
