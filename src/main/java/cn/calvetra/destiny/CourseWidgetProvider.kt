/*
 * Renders a home-screen widget that shows up to four courses for one day, which is today shifted
 * by a stored page offset. On each update it schedules a repeating broadcast every ten minutes and
 * wires the root view to open MainActivity. It also wires the two page buttons to home_widget
 * background broadcasts, then reads that day's serialized record from the widget's
 * SharedPreferences. The record is split into a weekday label and a course string, and
 * parseCourses turns the course string into CourseItem objects that fill four fixed layout slots.
 * The page offset and the per-day records are written elsewhere into the same preferences; this
 * class only reads them.
 */
package cn.calvetra.destiny

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetBackgroundIntent
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Extends home_widget's provider, which hands onUpdate the plugin's preferences as widgetData, so
 * every key read here must already have been written there by the app side.
 */
class CourseWidgetProvider : HomeWidgetProvider() {

    companion object {
        /**
         * Offset used when CoursePageOffset has never been stored, which means today's date is
         * shown.
         */
        private const val DEFAULT_PAGE = 0
    }

    /**
     * Builds one RemoteViews per widget id from the same preferences and the same offset, so every
     * placed instance shows the same day; nothing below is keyed by widget id.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // 设置定时任务，每10分钟触发一次
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = HomeWidgetBackgroundIntent.getBroadcast(context, Uri.parse("homeWidgetExample://reset"))
        // Repeats every 600000 ms, which is ten minutes, and first fires ten minutes after now on
        // the elapsed-realtime clock. Being non-wakeup, the alarm is delivered only once the
        // device is awake. Every update call registers it again with a broadcast of the same reset
        // URI.
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 600000,
            600000,
            intent
        )

        for (widgetId in appWidgetIds) {
            // A fresh RemoteViews for each widget id; the text and visibility of all four slots
            // are set on every pass, whatever the course count.
            val views = RemoteViews(context.packageName, R.layout.widget_course)

            // 设置根布局点击事件
            val rootPendingIntent = HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java
            )
            views.setOnClickPendingIntent(R.id.widget_root, rootPendingIntent)

            // 设置“上一页”点击事件
            val lastClickIntent = HomeWidgetBackgroundIntent.getBroadcast(context, Uri.parse("homeWidgetExample://lastclicked"))
            // Nothing in this class changes CoursePageOffset. These buttons only broadcast the
            // lastclicked or nextclicked URI through home_widget, so the shown day moves only when
            // that offset is written and the widget is updated again.
            views.setOnClickPendingIntent(R.id.btn_last, lastClickIntent)

            // 设置“下一页”点击事件
            val nextClickIntent = HomeWidgetBackgroundIntent.getBroadcast(context, Uri.parse("homeWidgetExample://nextclicked"))
            views.setOnClickPendingIntent(R.id.btn_next, nextClickIntent)

            // 获取当前日期偏移量
            val currentPage = widgetData.getInt("CoursePageOffset", DEFAULT_PAGE)
            val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            // Both branches shift today by the offset. A negative offset such as -2 becomes
            // minusDays(2), two days back, and a positive 3 becomes plusDays(3). The yyyy-MM-dd
            // string serves both as part of the preference key and as the source of the MM-dd
            // label below.
            val targetDate = if (currentPage < 0) {
                LocalDate.now().minusDays(-currentPage.toLong()).format(dateFormatter)
            } else {
                LocalDate.now().plusDays(currentPage.toLong()).format(dateFormatter)
            }

            // 获取课程数据
            val dayCourseData = widgetData.getString("DayCourse:$targetDate", "")
            println("courseListAndWeekDayStr")
            println(dayCourseData)
            
            val weekDayStr: String
            val courseListStr: String
            
            // A missing or empty record puts the prompt to open the app in the weekday field and
            // leaves the course string empty, so no slot is filled.
            if (dayCourseData.isNullOrEmpty()) {
                weekDayStr = "请进入APP刷新课表"
                courseListStr = ""
            } else {
                // The record holds the course string before the ^%^%^%^%^ separator and the
                // weekday label after it, so index 0 feeds parseCourses and index 1 goes to
                // tv_week.
                val split = dayCourseData.split("^%^%^%^%^")
                if (split.size > 1) {
                    weekDayStr = split[1]
                    courseListStr = split[0]
                } else {
                    weekDayStr = "星期日"
                    courseListStr = ""
                }
            }

            val courseList = parseCourses(courseListStr)
            views.setTextViewText(R.id.tv_week, weekDayStr)
            // The count shows the full list size even past four, while only the first four courses
            // get slots below; with six courses the label reads 6门课 and courses five and six are
            // not drawn.
            views.setTextViewText(R.id.tv_course_count, "${courseList.size}门课")
            
            // 设置日期显示（格式为 MM-dd）
            views.setTextViewText(R.id.tv_date, targetDate.substring(5))

            // Exactly one of the size branches below runs, since their counts never overlap. Each
            // fills slots 1 through n with name, section range, location and time range, then
            // blanks the rest. INVISIBLE, unlike GONE, keeps the empty slots' space in the layout,
            // so filled slots stay in place.
            if (courseList.isNotEmpty()) {
                if (courseList.size == 1) {
                    val course = courseList[0]
                    views.setTextViewText(R.id.course1_name, course.courseName)
                    // The section shows as beginCourse-endCourse, so sections 1 and 2 give 1-2;
                    // the time line joins beginTime and endTime the same way.
                    views.setTextViewText(R.id.course1_section, "${course.beginCourse}-${course.endCourse}")
                    views.setTextViewText(R.id.course1_location, course.location)
                    views.setTextViewText(R.id.course1_time, "${course.beginTime}-${course.endTime}")
                    views.setViewVisibility(R.id.course1_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course1_divider, View.VISIBLE)

                    // 清空其他课程
                    views.setTextViewText(R.id.course2_name, "")
                    views.setTextViewText(R.id.course2_section, "")
                    views.setTextViewText(R.id.course2_location, "")
                    views.setTextViewText(R.id.course2_time, "")
                    views.setViewVisibility(R.id.course2_container, View.INVISIBLE)
                    views.setViewVisibility(R.id.course2_divider, View.INVISIBLE)

                    views.setTextViewText(R.id.course3_name, "")
                    views.setTextViewText(R.id.course3_section, "")
                    views.setTextViewText(R.id.course3_location, "")
                    views.setTextViewText(R.id.course3_time, "")
                    views.setViewVisibility(R.id.course3_container, View.INVISIBLE)
                    views.setViewVisibility(R.id.course3_divider, View.INVISIBLE)

                    views.setTextViewText(R.id.course4_name, "")
                    views.setTextViewText(R.id.course4_section, "")
                    views.setTextViewText(R.id.course4_location, "")
                    views.setTextViewText(R.id.course4_time, "")
                    views.setViewVisibility(R.id.course4_container, View.INVISIBLE)
                    views.setViewVisibility(R.id.course4_divider, View.INVISIBLE)
                }
                if (courseList.size == 2) {
                    val course1 = courseList[0]
                    val course2 = courseList[1]
                    views.setTextViewText(R.id.course1_name, course1.courseName)
                    views.setTextViewText(R.id.course1_section, "${course1.beginCourse}-${course1.endCourse}")
                    views.setTextViewText(R.id.course1_location, course1.location)
                    views.setTextViewText(R.id.course1_time, "${course1.beginTime}-${course1.endTime}")
                    views.setViewVisibility(R.id.course1_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course1_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course2_name, course2.courseName)
                    views.setTextViewText(R.id.course2_section, "${course2.beginCourse}-${course2.endCourse}")
                    views.setTextViewText(R.id.course2_location, course2.location)
                    views.setTextViewText(R.id.course2_time, "${course2.beginTime}-${course2.endTime}")
                    views.setViewVisibility(R.id.course2_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course2_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course3_name, "")
                    views.setTextViewText(R.id.course3_section, "")
                    views.setTextViewText(R.id.course3_location, "")
                    views.setTextViewText(R.id.course3_time, "")
                    views.setViewVisibility(R.id.course3_container, View.INVISIBLE)
                    views.setViewVisibility(R.id.course3_divider, View.INVISIBLE)

                    views.setTextViewText(R.id.course4_name, "")
                    views.setTextViewText(R.id.course4_section, "")
                    views.setTextViewText(R.id.course4_location, "")
                    views.setTextViewText(R.id.course4_time, "")
                    views.setViewVisibility(R.id.course4_container, View.INVISIBLE)
                    views.setViewVisibility(R.id.course4_divider, View.INVISIBLE)
                }
                if (courseList.size == 3) {
                    val course1 = courseList[0]
                    val course2 = courseList[1]
                    val course3 = courseList[2]
                    views.setTextViewText(R.id.course1_name, course1.courseName)
                    views.setTextViewText(R.id.course1_section, "${course1.beginCourse}-${course1.endCourse}")
                    views.setTextViewText(R.id.course1_location, course1.location)
                    views.setTextViewText(R.id.course1_time, "${course1.beginTime}-${course1.endTime}")
                    views.setViewVisibility(R.id.course1_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course1_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course2_name, course2.courseName)
                    views.setTextViewText(R.id.course2_section, "${course2.beginCourse}-${course2.endCourse}")
                    views.setTextViewText(R.id.course2_location, course2.location)
                    views.setTextViewText(R.id.course2_time, "${course2.beginTime}-${course2.endTime}")
                    views.setViewVisibility(R.id.course2_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course2_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course3_name, course3.courseName)
                    views.setTextViewText(R.id.course3_section, "${course3.beginCourse}-${course3.endCourse}")
                    views.setTextViewText(R.id.course3_location, course3.location)
                    views.setTextViewText(R.id.course3_time, "${course3.beginTime}-${course3.endTime}")
                    views.setViewVisibility(R.id.course3_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course3_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course4_name, "")
                    views.setTextViewText(R.id.course4_section, "")
                    views.setTextViewText(R.id.course4_location, "")
                    views.setTextViewText(R.id.course4_time, "")
                    views.setViewVisibility(R.id.course4_container, View.INVISIBLE)
                    views.setViewVisibility(R.id.course4_divider, View.INVISIBLE)
                }
                // The check is >= 4 rather than == 4, so longer lists still render their first
                // four courses and silently drop the others.
                if (courseList.size >= 4) {
                    val course1 = courseList[0]
                    val course2 = courseList[1]
                    val course3 = courseList[2]
                    val course4 = courseList[3]
                    views.setTextViewText(R.id.course1_name, course1.courseName)
                    views.setTextViewText(R.id.course1_section, "${course1.beginCourse}-${course1.endCourse}")
                    views.setTextViewText(R.id.course1_location, course1.location)
                    views.setTextViewText(R.id.course1_time, "${course1.beginTime}-${course1.endTime}")
                    views.setViewVisibility(R.id.course1_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course1_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course2_name, course2.courseName)
                    views.setTextViewText(R.id.course2_section, "${course2.beginCourse}-${course2.endCourse}")
                    views.setTextViewText(R.id.course2_location, course2.location)
                    views.setTextViewText(R.id.course2_time, "${course2.beginTime}-${course2.endTime}")
                    views.setViewVisibility(R.id.course2_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course2_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course3_name, course3.courseName)
                    views.setTextViewText(R.id.course3_section, "${course3.beginCourse}-${course3.endCourse}")
                    views.setTextViewText(R.id.course3_location, course3.location)
                    views.setTextViewText(R.id.course3_time, "${course3.beginTime}-${course3.endTime}")
                    views.setViewVisibility(R.id.course3_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course3_divider, View.VISIBLE)

                    views.setTextViewText(R.id.course4_name, course4.courseName)
                    views.setTextViewText(R.id.course4_section, "${course4.beginCourse}-${course4.endCourse}")
                    views.setTextViewText(R.id.course4_location, course4.location)
                    views.setTextViewText(R.id.course4_time, "${course4.beginTime}-${course4.endTime}")
                    views.setViewVisibility(R.id.course4_container, View.VISIBLE)
                    views.setViewVisibility(R.id.course4_divider, View.VISIBLE)
                }
            } else {
                // 处理无课程情况
                views.setTextViewText(R.id.course1_name, "")
                views.setTextViewText(R.id.course1_section, "")
                views.setTextViewText(R.id.course1_location, "")
                views.setTextViewText(R.id.course1_time, "")
                // With no courses all four containers and dividers are hidden and their text
                // cleared, so an empty day shows just the weekday, the date and 0门课.
                views.setViewVisibility(R.id.course1_container, View.INVISIBLE)
                views.setViewVisibility(R.id.course1_divider, View.INVISIBLE)

                views.setTextViewText(R.id.course2_name, "")
                views.setTextViewText(R.id.course2_section, "")
                views.setTextViewText(R.id.course2_location, "")
                views.setTextViewText(R.id.course2_time, "")
                views.setViewVisibility(R.id.course2_container, View.INVISIBLE)
                views.setViewVisibility(R.id.course2_divider, View.INVISIBLE)

                views.setTextViewText(R.id.course3_name, "")
                views.setTextViewText(R.id.course3_section, "")
                views.setTextViewText(R.id.course3_location, "")
                views.setTextViewText(R.id.course3_time, "")
                views.setViewVisibility(R.id.course3_container, View.INVISIBLE)
                views.setViewVisibility(R.id.course3_divider, View.INVISIBLE)

                views.setTextViewText(R.id.course4_name, "")
                views.setTextViewText(R.id.course4_section, "")
                views.setTextViewText(R.id.course4_location, "")
                views.setTextViewText(R.id.course4_time, "")
                views.setViewVisibility(R.id.course4_container, View.INVISIBLE)
                views.setViewVisibility(R.id.course4_divider, View.INVISIBLE)
            }

            // Pushes the finished views for this id; none of the setters above reach the screen
            // until this call.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Courses are joined by ^&^&^&^&^& and each course's fields by &^_^&. The fields come in the
     * order name, begin section, end section, teacher, location, begin time, end time, which is
     * why index 0 maps to courseName. An empty input returns early because splitting an empty
     * string in Kotlin yields one empty element rather than none.
     */
    fun parseCourses(courseStr: String): List<CourseItem> {
        if (courseStr.isEmpty()) return emptyList()

        val courses = mutableListOf<CourseItem>()
        val courseList = courseStr.split("^&^&^&^&^&")

        for (courseInfo in courseList) {
            // Each part is taken as-is with no trimming, so any spaces around a field appear in
            // the widget text; teacher is stored on the item but never shown by onUpdate.
            val parts = courseInfo.split("&^_^&")
            val course = CourseItem().apply {
                dayOfWeek = 1
                beginCourse = parts[1]
                endCourse = parts[2]
                courseName = parts[0]
                teacher = parts[3]
                location = parts[4]
                beginTime = parts[5]
                endTime = parts[6]
            }
            courses.add(course)
        }
        return courses
    }

    /**
     * Every field has a default, so parseCourses can build an item with no arguments and fill it
     * inside apply. Being an inner class, each instance holds a reference to the provider that
     * created it.
     */
    inner class CourseItem(
        var dayOfWeek: Int = 0,
        var beginCourse: String = "",
        var endCourse: String = "",
        var courseName: String = "",
        var teacher: String = "",
        var location: String = "",
        var beginTime: String = "",
        var endTime: String = ""
    )
}
