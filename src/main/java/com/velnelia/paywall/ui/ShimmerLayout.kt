/*
 * Loading placeholder: a FrameLayout that sweeps a light band across its children, over and over,
 * while it is attached. The band's width, bright centre and colour are the shimmer_* resources.
 */
package com.velnelia.paywall.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.velnelia.paywall.core.R
import kotlin.math.hypot

class ShimmerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val bandWidth = resources.getDimension(R.dimen.shimmer_width_default)
    private val centerWidth = resources.getDimension(R.dimen.shimmer_width_center_default)
    private val color = ContextCompat.getColor(context, R.color.default_foreground_color)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var offset = 0f
    private var animator: ValueAnimator? = null

    init {
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startShimmer()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private fun startShimmer() {
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                offset = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (width == 0 || height == 0) return
        // The band travels from fully left of the view to fully right of it.
        val x = -bandWidth + (width + 2 * bandWidth) * offset
        val edge = (bandWidth - centerWidth) / 2 / bandWidth
        val transparent = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))
        paint.shader = LinearGradient(
            x, 0f, x + bandWidth, 0f,
            intArrayOf(transparent, color, color, transparent),
            floatArrayOf(0f, edge, 1f - edge, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.save()
        canvas.rotate(ANGLE, width / 2f, height / 2f)
        // Drawn oversized so the rotated band still covers the corners.
        val diagonal = hypot(width.toFloat(), height.toFloat())
        canvas.drawRect(-diagonal, -diagonal, width + diagonal, height + diagonal, paint)
        canvas.restore()
    }

    companion object {
        private const val ANGLE = 20f
        private const val DURATION_MS = 1500L

        /** The loading view a paywall shows until its page is ready. */
        fun create(context: Context): View =
            LayoutInflater.from(context).inflate(R.layout.helium_loading, null)
    }
}
