/*
 * Draws a chart of forecast values as a yellow polyline over evenly spaced slots, with an optional
 * dashed red horizontal line at a limit. `setData` stores the list, the limit and the chart type,
 * and derives the baseline and value range from them. It then resets both paths and calls
 * `invalidate`. `onDraw` maps each value onto the view height using that baseline and range.
 */
package jp.co.zalralor.iot.droom.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import jp.co.zalralor.iot.droom.data.Electric

class LineElectricsView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {
    companion object {

    }

    private val data = mutableListOf<Electric>()
    private var limit: Int? = null
    private var typeChart: Int = 0

    private val paintData = Paint()
    private val paintLimit = Paint()
    private val pathLimit = Path()
    private val paintYellow = Paint()
    private val pathYellow = Path()

    private var minYellow = 0f
    private var highMost = 0f
    /**
     * The added 1 keeps the divisor above zero when every value equals the minimum and there is no
     * higher limit.
     */
    private fun getHighMost(): Float {
        return highMost + 1f
    }

    /**
     * Each slot step is this many times the slot width, so points sit a third of a step apart from
     * the slot edge.
     */
    private var totalRatio = 3f

    init {
        init()
    }

    fun init() {
        paintData.style = Paint.Style.FILL
        paintData.color = Color.WHITE

        paintLimit.style = Paint.Style.STROKE
        paintLimit.color = Color.RED
        paintLimit.strokeWidth = 5f
        paintLimit.pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)

        paintYellow.style = Paint.Style.STROKE
        paintYellow.color = Color.YELLOW
        paintYellow.strokeWidth = 8f
        paintYellow.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var totalChart = when (typeChart) {
            0 -> 7
            1 -> 32
            2 -> 12
            else -> 0
        }

        // A list longer than the preset slot count widens the chart to one slot per entry.
        if (totalChart != 0 && data.size > totalChart)
            totalChart = data.size

        // Unknown chart types get a zero slot width
        val chartRatioWith = if (totalChart == 0) 0f else width / (totalChart * totalRatio)
        var position = chartRatioWith

        val limitAxisY = height
        val limitAxisYWithoutMainText = limitAxisY - 5f

        val oneRatioAxisY = limitAxisYWithoutMainText / 100f

        var currentY: Float

        val totalData = data.size
        pathYellow.reset()
        for (i in 0 until totalData) {
            // The minimum value maps to the bottom, `height - 5`. A value `highMost` above the
            // minimum sits just short of the top, because the divisor is `highMost + 1`.
            currentY =
                limitAxisYWithoutMainText - ((data[i].forecastValue - minYellow) * 100f / getHighMost()) * oneRatioAxisY
            if (i == 0) {
                pathYellow.moveTo(position + chartRatioWith / 2, currentY)
            } else {
                pathYellow.lineTo(position + chartRatioWith / 2, currentY)
            }
            position += (chartRatioWith * totalRatio)
        }
        canvas.drawPath(pathYellow, paintYellow)

        if (limit != null) {
            val limitPosition = limit!!.toFloat()
            pathLimit.reset()
            pathLimit.moveTo(
                0f,
                limitAxisYWithoutMainText - ((limitPosition - minYellow) * 100f / getHighMost()) * oneRatioAxisY
            )
            pathLimit.lineTo(
                width.toFloat(),
                limitAxisYWithoutMainText - ((limitPosition - minYellow) * 100f / getHighMost()) * oneRatioAxisY
            )
            pathLimit.close()
            canvas.drawPath(pathLimit, paintLimit)
        }
    }

    fun setData(forecastValue: List<Electric>?, limit: Int?, typeChart: Int) {
        data.clear()
        data.addAll(forecastValue ?: arrayListOf())
        this.limit = limit
        this.typeChart = typeChart

        // The minimum must be set before the range below, which subtracts it; a null or empty list
        // leaves both from the previous call.
        forecastValue?.minByOrNull { it.forecastValue }.let {
            if (it != null)
                minYellow = it.forecastValue
        }
        forecastValue?.maxByOrNull { it.forecastValue }.let {
            if (it != null)
                highMost = maxOf(it.forecastValue, limit?.toFloat() ?: 0f) - minYellow
        }
        pathLimit.reset()
        pathYellow.reset()
        invalidate()
    }
}
