/*
 * Renders a composable in a hidden, zero-size subcomposition slot, records its drawing into a
 * GraphicsLayer during the draw pass, and converts that layer into a bitmap-backed Painter. The
 * draw callback sets a shared flag once real content has been recorded. A launched effect keyed on
 * that flag and on captureKey then waits one frame and converts the layer. Callers get null until
 * the first conversion succeeds, and afterwards the latest painter.
 */
package com.brirato.dataviz.func

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset

/**
 * Composable を画面外のスロットで組成し、その描画結果を [GraphicsLayer] に記録して
 * ビットマップ化した [Painter] として返す。キャプチャ前は null。
 *
 * スロットには制約を伝播せず(上限なしの [Constraints])、幅/高さは content 自身が決める。
 *
 * @param modifier    content を包む Box へ渡す修飾子。
 * @param captureKey  変化したら撮影し直す。
 * @param content     キャプチャする描画。
 */
@Composable
public fun <T> rememberPainterFromComposable(
    modifier: Modifier = Modifier,
    captureKey: T? = null,
    content: @Composable () -> Unit,
): Painter? {
    val graphicsLayer: GraphicsLayer = rememberGraphicsLayer()
    var captured by remember { mutableStateOf<Painter?>(null) }
    // Flips to true on the first non-empty draw; because it is a LaunchedEffect key, that change
    // starts the first capture.
    var layerHasContent by remember { mutableStateOf(false) }
    var captureTick by remember { mutableStateOf(0) }

    // content をサイズが確定した時点で GraphicsLayer に記録する(画面には描画しない)。
    SubcomposeLayout(Modifier) { constraints ->
        val offscreen = Constraints()
        val measurables = subcompose("captureSlot") {
            Box(
                modifier = modifier
                    .drawWithContent {
                        // Zero-width or zero-height content is never recorded, so an empty layer
                        // cannot trigger a capture.
                        if (size.width > 0f && size.height > 0f) {
                            graphicsLayer.record { this@drawWithContent.drawContent() }
                            // The guard means the state is written once rather than on every
                            // redraw.
                            if (!layerHasContent) {
                                layerHasContent = true
                            }
                            captureTick++
                        }
                    },
            ) {
                content()
            }
        }
        val placeables = measurables.map { child ->
            child.measure(offscreen)
        }
        // Report zero size so this slot never occupies layout; children are placed far off-screen.
        layout(0, 0) {
            // The children must be placed for their draw pass to run; the large negative offset
            // keeps their pixels off-screen.
            placeables.forEach { placeable ->
                placeable.place(IntOffset(-1_000_000, -1_000_000))
            }
        }
    }

    // captureKey またはレイヤー内容の有無が変化したとき、レイヤーをビットマップ化する。
    LaunchedEffect(graphicsLayer, captureKey, layerHasContent) {
        // The effect exits early until content exists and restarts once the flag turns true.
        if (!layerHasContent) return@LaunchedEffect
        // 記録済みの内容が反映されるよう 1 フレーム待つ。
        withFrameNanos { }
        // If bitmap conversion fails, the exception is swallowed and the previous painter (or
        // null) stays in place.
        runCatching {
            val bmp = graphicsLayer.toImageBitmap()
            captured = BitmapPainter(bmp)
        }
    }

    return captured
}
