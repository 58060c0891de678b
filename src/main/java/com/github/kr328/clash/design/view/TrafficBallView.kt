/*
 * A round gauge that fills with animated water up to a percentage and draws up to three centred
 * text lines, each coloured by whether it sits above or below the water level. Setting percent
 * runs a short animator that moves displayPercent toward the target, while a separate endless
 * animator advances wavePhase; both call invalidate so onDraw repaints. The wave animator runs
 * while the view is attached and visible. Detaching or hiding cancels it and ends any percent
 * animation. onDraw clips to the circle and paints the background, two sine waves and then the
 * text, all with one shared Paint whose colour and text settings are reassigned before each draw.
 */
package com.github.kr328.clash.design.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.sin

class TrafficBallView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Values are clamped to 0..100, so 150 becomes 100, and a value equal to the stored one does
     * nothing. The animation starts from displayPercent rather than the old field, so a change
     * made mid-animation continues from the level currently shown.
     */
    var percent: Int = 0
        set(value) {
            val clamped = value.coerceIn(0, 100)
            if (field == clamped) {
                return
            }
            field = clamped
            percentAnimator?.cancel()
            percentAnimator = ValueAnimator.ofFloat(displayPercent, clamped.toFloat()).apply {
                duration = 350L
                interpolator = DecelerateInterpolator(1.5f)
                addUpdateListener {
                    displayPercent = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

    /**
     * An empty string hides this line and removes its height from the layout in onDraw; the same
     * holds for the other two texts.
     */
    var primaryText: String = ""
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var secondaryText: String = ""
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var tertiaryText: String = ""
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var emptyColor: Int = 0xFFEEEEEE.toInt()
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var waterColor: Int = 0xFF1976D2.toInt()
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Radians in 0 to 2π, written only by the wave animator's update listener.
     */
    private var wavePhase: Float = 0f

    var textColorAbove: Int = 0xDD000000.toInt()
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var textColorBelow: Int = 0xFFFFFFFF.toInt()
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * The level onDraw and pickTextColor actually read; it trails percent while the percent
     * animator runs.
     */
    private var displayPercent: Float = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The paths are reset and refilled on each frame rather than allocated inside onDraw.
     */
    private val clipPath = Path()
    private val wavePath = Path()
    private val wavePathBack = Path()
    private var waveAnimator: ValueAnimator? = null
    private var percentAnimator: ValueAnimator? = null

    init {
        isClickable = true
        isFocusable = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startWaveAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        waveAnimator?.cancel()
        waveAnimator = null
        // Ending jumps the fill to the set percent, so a shown ball never stays part way.
        percentAnimator?.end()
        percentAnimator = null
    }

    /**
     * Hiding also ends the percent animation, so the fill is already at its target when the view
     * is shown again.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            startWaveAnimation()
        } else {
            waveAnimator?.cancel()
            waveAnimator = null
            percentAnimator?.end()
            percentAnimator = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Measure-spec modes are ignored. For example, 300x200 gives 200x200, 0x250 gives 250x250,
        // and two zero sizes give 0x0.
        val size = if (widthSize > 0 && heightSize > 0) {
            minOf(widthSize, heightSize)
        } else {
            maxOf(widthSize, heightSize)
        }
        setMeasuredDimension(size, size)
    }

    private fun startWaveAnimation() {
        // Both attaching and becoming visible call this, so the guard keeps a second endless
        // animator from stacking on the first.
        if (waveAnimator?.isRunning == true) {
            return
        }

        // One pass covers a full sine period of both waves, so RESTART wraps from 2π back to 0
        // without a visible jump.
        waveAnimator = ValueAnimator.ofFloat(0f, (2 * Math.PI).toFloat()).apply {
            duration = 2400L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener {
                wavePhase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun pickTextColor(y: Float, h: Float): Int {
        // At zero no water is drawn, so every line uses the above colour.
        if (displayPercent <= 0f) return textColorAbove
        val waterY = h * (1.0f - displayPercent / 100f)
        // This compares against the flat level, not the wave crest. With h=200 and displayPercent
        // 25, waterY is 150, so a line centred at y=160 gets textColorBelow.
        return if (y > waterY) textColorBelow else textColorAbove
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val cx = w / 2f
        val cy = h / 2f
        // The radius comes from the shorter side, so the circle still fits if layout gives a
        // non-square size.
        val r = minOf(w, h) / 2f

        clipPath.reset()
        clipPath.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.save()
        // The wave paths fill rectangles down to (w, h); the clip trims them to the circle. It is
        // restored before the text is drawn, so the text is not clipped.
        canvas.clipPath(clipPath)

        // Draw empty background
        paint.style = Paint.Style.FILL
        paint.color = emptyColor
        canvas.drawCircle(cx, cy, r, paint)

        // Calculate water fill level
        // displayPercent: 0=empty (waterY=h, fully below view), 50=half, 100=full (waterY=0)
        if (displayPercent > 0f) {
            val waterY = h * (1.0f - displayPercent / 100f)
            val frequency = 1.4f
            val waveAmplitude = r * 0.04f
            // The amplitude is 4% of the radius, capped at 8 px. For example, r=100 gives 4, and
            // r=300 gives 12, capped to 8.
            val cappedAmplitude = minOf(waveAmplitude, 8f)

            // Back wave (lighter, offset)
            wavePathBack.reset()
            wavePathBack.moveTo(0f, waterY)
            var x = 0f
            // Points are sampled every 4 px. When w is not a multiple of 4, the last sample falls
            // short of w, and lineTo(w, h) closes the gap.
            while (x <= w) {
                val y = waterY + cappedAmplitude * 0.6f *
                    sin(2.0 * Math.PI * x / (w / frequency * 0.7f) - wavePhase).toFloat()
                wavePathBack.lineTo(x, y)
                x += 4f
            }
            wavePathBack.lineTo(w, h)
            wavePathBack.lineTo(0f, h)
            wavePathBack.close()

            // Only the alpha is scaled and the RGB is kept. For example, an opaque 255 becomes
            // 140.
            val backAlpha = (Color.alpha(waterColor) * 0.55f).toInt().coerceIn(0, 255)
            paint.color = (backAlpha shl 24) or (waterColor and 0x00FFFFFF)
            canvas.drawPath(wavePathBack, paint)

            // Front wave (full color, main)
            wavePath.reset()
            wavePath.moveTo(0f, waterY)
            x = 0f
            while (x <= w) {
                val y = waterY + cappedAmplitude *
                    sin(2.0 * Math.PI * x / (w / frequency) + wavePhase).toFloat()
                wavePath.lineTo(x, y)
                x += 4f
            }
            wavePath.lineTo(w, h)
            wavePath.lineTo(0f, h)
            wavePath.close()

            paint.color = waterColor
            canvas.drawPath(wavePath, paint)
        }

        canvas.restore()

        // Draw text block vertically centered
        if (primaryText.isNotEmpty() || secondaryText.isNotEmpty() || tertiaryText.isNotEmpty()) {
            // Sizes scale with height. For example, h=280 gives 40 for the primary line and about
            // 21.5 for the others.
            val primarySize = h / 7f
            val secondarySize = h / 13f
            val tertiarySize = h / 13f

            // Total text height, position from center
            val totalHeight = (if (primaryText.isNotEmpty()) primarySize else 0f) +
                (if (secondaryText.isNotEmpty()) secondarySize * 1.4f else 0f) +
                (if (tertiaryText.isNotEmpty()) tertiarySize * 1.4f else 0f)
            var ty = cy - totalHeight / 2f

            paint.textAlign = Paint.Align.CENTER

            if (primaryText.isNotEmpty()) {
                paint.textSize = primarySize
                paint.isFakeBoldText = true
                // Colour is picked at the line's vertical middle, before ty advances to the
                // baseline. A whole line gets one colour even if the water crosses it.
                paint.color = pickTextColor(ty + primarySize * 0.5f, h)
                ty += primarySize
                // The baseline is raised by 40% of the descent so the glyphs sit slightly higher
                // in their slot.
                canvas.drawText(primaryText, cx, ty - paint.descent() * 0.4f, paint)
            }

            if (secondaryText.isNotEmpty()) {
                paint.textSize = secondarySize
                paint.isFakeBoldText = false
                ty += secondarySize * 0.4f
                paint.color = pickTextColor(ty + secondarySize * 0.5f, h)
                ty += secondarySize
                canvas.drawText(secondaryText, cx, ty - paint.descent() * 0.4f, paint)
            }

            if (tertiaryText.isNotEmpty()) {
                paint.textSize = tertiarySize
                paint.isFakeBoldText = false
                ty += tertiarySize * 0.4f
                paint.color = pickTextColor(ty + tertiarySize * 0.5f, h)
                ty += tertiarySize
                canvas.drawText(tertiaryText, cx, ty - paint.descent() * 0.4f, paint)
            }
        }
    }
}
