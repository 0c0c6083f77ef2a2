/*
 * Circular control that stretches a centre bitmap over the whole view and can shade one 72-degree
 * wedge of a five-way ring on top of it. onDrawWing chooses the wedge and redraws. onTouchEvent
 * turns a press inside the circle into a wedge index, or -1 for the central disc sized by
 * setWidthCircle, and passes it to the listener set through setOnCircularItemClickListener.
 */
package jp.co.zalralor.iot.droom.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import jp.co.zalralor.iot.droom.R
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow

class CircleLayout(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {
    private var mClickListener: OnCircularItemClickListener? = null
    /**
     * Decoded on first draw and then reused.
     */
    private val mCenterIcon: Bitmap by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.ic_circle_air_condition)
    }
    private var mIsPaintWing = false
    /**
     * Wedge to shade; stays 1 until onDrawWing is called.
     */
    private var mPosition = 1
    /**
     * Diameter of the central area; while it is 0 no press is reported as the centre.
     */
    private var mWidthCircleCenter: Int = 0

    private var mOuterRadius = 0
    // Five segments around the circle
    private val mSweepAngle: Int
        get() {
            return 72
        }

    private var mOvalRect: RectF? = null
    private var mRectF: RectF? = null
    private lateinit var mContext: Context

    init {
        this.mContext = context
    }

    private val mPaint: Paint by lazy {
        Paint().apply {
            color = ContextCompat.getColor(mContext,R.color.colorDimGrayTrans)
            style = Paint.Style.FILL
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        // The radius comes from the width alone; the height does not affect it.
        mOuterRadius = width / 2
        // Both rectangles are built on the first draw only and keep that size afterwards.
        if (mRectF == null) {
            mRectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        }

        if (mOvalRect == null) {
            mOvalRect = RectF(
                (width / 2.0 - mOuterRadius).toFloat(),
                (height / 2.0 - mOuterRadius).toFloat(),
                (width / 2.0 + mOuterRadius).toFloat(),
                (height / 2.0 + mOuterRadius).toFloat()
            )
        }

        if (mIsPaintWing) {
            mRectF?.let { canvas.drawBitmap(mCenterIcon, null, it, null) }

            // Canvas angles grow clockwise from 3 o'clock, so the -90 puts position 0 at 12
            // o'clock; position 1 spans -18 to 54 degrees.
            val startAngle = mPosition * mSweepAngle - 90

            mOvalRect?.let { canvas.drawArc(it, startAngle.toFloat(), mSweepAngle.toFloat(), true, mPaint) }

        } else {
            canvas.drawColor(Color.TRANSPARENT)
            mRectF?.let { canvas.drawBitmap(mCenterIcon, null, it, null) }

        }

        super.onDraw(canvas)
    }

    fun onDrawWing(position: Int, isPaintWing: Boolean = true) {
        mIsPaintWing = isPaintWing
        mPosition = position

        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val padding = mOuterRadius
        val m = mWidthCircleCenter / 2.0

        if (event.action == MotionEvent.ACTION_DOWN) {
            when {
                (event.x - width / 2.0).pow(2.0) + (event.y - height / 2.0).pow(2.0) <= padding * padding -> {
                    if ((event.x - width / 2.0).pow(2.0) + (event.y - height / 2.0).pow(2.0) < m * m) {
                        mClickListener?.also { it.onCircularItemClick(-1) }
                    } else {
                        // atan2 with the y difference flipped gives a counter-clockwise angle from
                        // 3 o'clock; shifting by 17 and wrapping negatives keeps it in 0 to 360,
                        // so index is 0 to 4.
                        val degree = (Math.toDegrees(atan2(height / 2.0 - event.y, event.x - width / 2.0)) - 17).let { if (it < 0) it + 360 else it }
                        val index = degree.toInt() / mSweepAngle
                        // abs(index - 5) % 5 turns the counter-clockwise order into the clockwise
                        // order of the drawn wedges: 0 stays 0, 1 becomes 4, 4 becomes 1. A press
                        // right of centre gives 343 degrees, index 4, reported as 1.
                        mClickListener?.also { it.onCircularItemClick(abs(index - 5) % 5) }
                    }
                }
            }
        }

        // The listener has already run for the press; the return value comes from the base View.
        return super.onTouchEvent(event)
    }

    fun setOnCircularItemClickListener(listener: (Int) -> Unit) {
        // Wraps the lambda in the interface so touch handling calls one type.
        mClickListener = object : OnCircularItemClickListener {
            override fun onCircularItemClick(index: Int) {
                listener(index)
            }
        }
    }

    fun setWidthCircle(width: Int) {
        this.mWidthCircleCenter = width
    }

    interface OnCircularItemClickListener {
        fun onCircularItemClick(index: Int)
    }

    companion object {
    }
}
