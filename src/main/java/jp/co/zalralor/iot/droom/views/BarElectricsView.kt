/*
 * Draws a bar chart of Electric values in one of three layouts chosen through setData: days of a
 * week, days of a month, or months. setData replaces the list, picks the spacing ratio, records
 * the largest integratedValue and triggers a redraw. onDraw then scales every bar against that
 * maximum, colours it by whether its date lies after the current date, and writes a label and a
 * title under it. The current date is taken once, on first use of dateTime, and kept for the life
 * of the view.
 */
package jp.co.zalralor.iot.droom.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.Electric
import jp.co.zalralor.iot.droom.utils.getDay
import jp.co.zalralor.iot.droom.utils.getYear
import jp.co.zalralor.iot.droom.utils.toIntOrZero
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.util.Locale

class BarElectricsView(context: Context, attrs : AttributeSet?) : View(context, attrs) {

    private lateinit var contextView: Context
    /**
     * Largest integratedValue from the last non-null list; a bar with this value reaches the top
     * of the view.
     */
    private var highMost = 0f
    // 0: days of a week, 1: days of a month (labelled every third bar), 2: months
    private var typeChart = 0

    private val data = mutableListOf<Electric>()
    /**
     * Horizontal step per bar, in bar widths: 3 leaves a gap two bars wide, 2 leaves a gap one bar
     * wide.
     */
    private var totalRatio = 3f
    private val paintData = Paint()
    private val paintBottomLine = Paint()
    private val paintText = Paint()
    private val dateTime by lazy { DateTime() }

    init {
        init(context)
    }

    fun getMonthOfYear(date: String): String {
        // Takes the last two characters, so a value ending in 04 gives 04.
        return date.takeLast(2)
    }

    /**
     * Sets up the paints once from the init block and stores the context used for colour lookups
     * in onDraw.
     */
    fun init(context: Context) {

        paintData.style = Paint.Style.FILL
        paintData.color = Color.WHITE

        paintBottomLine.style = Paint.Style.FILL
        paintBottomLine.color = Color.GRAY

        paintText.style = Paint.Style.FILL_AND_STROKE
        paintText.color = Color.WHITE

        paintText.textAlign = Paint.Align.CENTER
        paintText.textSize = resources.getDimensionPixelSize(R.dimen.sp_13).toFloat()

        contextView = context
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var myPos = 0
        val chartHeight = this.height / 10f
        // For a height of 500: chartHeight is 50, the baseline rectHeight is 295, day labels sit
        // at 395 and titles at 495 (baseline plus paddingTitle of 200).
        val rectHeight = this.height.toFloat() - 2 * chartHeight * 2 - 5f
        // factor times 100 equals rectHeight, so a bar's height works out to integratedValue /
        // highMost * rectHeight.
        val factor = rectHeight / 100
        val paddingTitle = 2 * chartHeight * 2
        var eachChartWidth = this.width.toFloat()

        when (typeChart) {
            // Width is divided by at least the layout's fixed slot count, so a short list keeps
            // full-size bars. For a 1080 px view in layout 0 with 5 items: 1080 / (7 * 3) ≈ 51.4
            // px per bar, the first starting at 51.4 and each next one 154.3 px further.
            0 -> eachChartWidth /= (if (data.size > 7) data.size else 7) * totalRatio
            1 -> eachChartWidth /= (if (data.size > 32) data.size else 32) * totalRatio
            2 -> eachChartWidth /= (if (data.size > 12) data.size else 12) * totalRatio
            else -> eachChartWidth = 0f
        }
        var left = eachChartWidth

        for (k in data.indices) {

            when (typeChart) {
                0, 1 -> {
                    // Plain string comparison against the yyyy-MM-dd text of LocalDate.toString:
                    // dates after today get colorBarChart, today and earlier stay white. It orders
                    // correctly only when date uses that same form.
                    paintData.color = if (dateTime.toLocalDate().toString() < data[k].date)
                        ContextCompat.getColor(contextView, R.color.colorBarChart)
                    else Color.WHITE
                }
                // White when the year is earlier, or the same and the month is not after the current
                // one; the month is the date's last two characters.
                2 -> paintData.color =
                    if (dateTime.year > data[k].date.getYear().toIntOrZero()
                        || (dateTime.year == data[k].date.getYear().toIntOrZero()
                            && dateTime.monthOfYear >= getMonthOfYear(data[k].date).toIntOrZero())
                    )
                        Color.WHITE
                    else ContextCompat.getColor(contextView, R.color.colorBarChart)
            }


            canvas.drawRect(
                left,
                rectHeight - data[k].integratedValue * 100f / highMost * factor,
                left + eachChartWidth,
                rectHeight,
                paintData
            )

            val title = when (typeChart) {
                0 -> {
                    canvas.drawText(
                        data[k].date.getDay(),
                        left + eachChartWidth / 2,
                        rectHeight + chartHeight * 2,
                        paintText
                    )
                    // Combines dateTime's time of day with the bar's date to get the weekday's
                    // short name in Japanese.
                    dateTime.withDate(LocalDate(data[k].date))
                        .dayOfWeek().getAsShortText(Locale.JAPAN)
                }
                1 -> {
                    // myPos moves ahead by three each time it matches, so bars 0, 3, 6 and so on
                    // are labelled and the rest get an empty title.
                    if (myPos == k) {
                        canvas.drawText(
                            data[k].date.getDay(),
                            left + eachChartWidth / 2,
                            rectHeight + chartHeight * 2,
                            paintText
                        )
                        myPos += 3
                        "日"
                    } else ""
                }
                2 -> {
                    canvas.drawText(
                        data[k].date.getDay(),
                        left + eachChartWidth / 2,
                        rectHeight + chartHeight * 2,
                        paintText
                    )
                    "月"
                }
                else -> ""
            }
            canvas.drawText(
                title,
                left + eachChartWidth / 2,
                rectHeight + paddingTitle,
                paintText
            )
            // Advances by one bar plus its gap, as set by totalRatio.
            left += eachChartWidth * totalRatio
        }

        // Baseline drawn across the full width after all bars.
        canvas.drawLine(0f, rectHeight, this.width.toFloat(), rectHeight, paintBottomLine)
    }

    fun setData(lists: List<Electric>?, type: Int) {
        data.clear()
        data.addAll(lists ?: listOf())

        typeChart = type
        // Layout 1 has up to 32 slots, so it uses the tighter ratio.
        totalRatio = if (type == 1) 2f else 3f
        if (lists != null) {
            // A null or empty list leaves highMost as set by the previous call.
            val firstElectric = lists.maxByOrNull { it.integratedValue }
            if (firstElectric != null)
                highMost = firstElectric.integratedValue
        }

        invalidate()
    }


    companion object
}
