/*
 * Exercises the course home-screen widget under Robolectric. Each test writes day records into the
 * HomeWidgetPreferences store, creates a widget through the shadow AppWidgetManager and reads the
 * rendered views back. A record joins courses with one separator and appends the weekday after
 * another. saveDay must run before place(), because the provider reads preferences when the widget
 * is created. Further tests check the click intents, the update broadcast with its refresh alarm,
 * and parseCourses called directly.
 */
package cn.calvetra.destiny

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class CourseWidgetProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgetData = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /**
     * Builds one course of seven fields joined by &^_^&: name, begin and end section, teacher,
     * location, and begin and end time. For example, course(2) gives sections 3 and 4 and times
     * 02:00 to 02:45, and a single-digit n keeps the hours two digits.
     */
    private fun course(n: Int) = "课$n&^_^&${2 * n - 1}&^_^&${2 * n}&^_^&师$n&^_^&楼$n&^_^&0$n:00&^_^&0$n:45"

    private fun day(offset: Long, pattern: String) =
        LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern))

    private fun saveDay(offset: Int, record: String) {
        // Stores the page offset together with the record under the key for that offset's date, so
        // offset -2 with today the 10th writes the key for the 8th. commit() writes before
        // returning.
        widgetData.edit().putInt("CoursePageOffset", offset)
            .putString("DayCourse:${day(offset.toLong(), "yyyy-MM-dd")}", record).commit()
    }

    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Creating the widget runs the provider's update, so getViewFor returns a view already filled
     * from the saved preferences.
     */
    private fun place() = manager.getViewFor(manager.createWidget(CourseWidgetProvider::class.java, R.layout.widget_course))

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun View.visibility(id: Int) = findViewById<View>(id)!!.visibility

    @Test
    fun showsTheOffsetDaysCourses() {
        saveDay(-2, course(1) + "^&^&^&^&^&" + course(2) + "^%^%^%^%^星期三")
        val widget = place()

        assertEquals("星期三", widget.text(R.id.tv_week))
        assertEquals("2门课", widget.text(R.id.tv_course_count))
        assertEquals(day(-2, "MM-dd"), widget.text(R.id.tv_date))
        assertEquals("课1", widget.text(R.id.course1_name))
        assertEquals("1-2", widget.text(R.id.course1_section))
        assertEquals("楼1", widget.text(R.id.course1_location))
        assertEquals("01:00-01:45", widget.text(R.id.course1_time))
        assertEquals("课2", widget.text(R.id.course2_name))
        assertEquals(View.VISIBLE, widget.visibility(R.id.course2_container))
        // Slots past the course count are expected to be blank and invisible, and with two courses
        // the divider before slot four stays hidden.
        assertEquals("", widget.text(R.id.course3_name))
        assertEquals(View.INVISIBLE, widget.visibility(R.id.course3_container))
        assertEquals(View.INVISIBLE, widget.visibility(R.id.course4_divider))
    }

    @Test
    fun countsEveryCourseButFillsFourSlots() {
        saveDay(3, (1..6).joinToString("^&^&^&^&^&") { course(it) } + "^%^%^%^%^星期五")
        val widget = place()

        // The count reflects all six courses while only the first four fill slots, which makes the
        // fourth divider visible.
        assertEquals("6门课", widget.text(R.id.tv_course_count))
        assertEquals(day(3, "MM-dd"), widget.text(R.id.tv_date))
        assertEquals("课4", widget.text(R.id.course4_name))
        assertEquals(View.VISIBLE, widget.visibility(R.id.course4_divider))
    }

    @Test
    fun recordWithoutCoursesShowsNoSlot() {
        // With no record saved, the widget is expected to show a prompt in the week field, zero
        // courses and today's date.
        var widget = place()
        assertEquals("请进入APP刷新课表", widget.text(R.id.tv_week))
        assertEquals("0门课", widget.text(R.id.tv_course_count))
        assertEquals(day(0, "MM-dd"), widget.text(R.id.tv_date))
        assertEquals(View.INVISIBLE, widget.visibility(R.id.course1_container))

        // A record without the weekday separator yields zero courses and an invisible first slot.
        saveDay(0, course(1))
        widget = place()
        assertEquals("星期日", widget.text(R.id.tv_week))
        assertEquals("0门课", widget.text(R.id.tv_course_count))
        assertEquals(View.INVISIBLE, widget.visibility(R.id.course1_container))
    }

    @Test
    fun tappingTheWidgetOpensMainActivity() {
        place().findViewById<View>(R.id.widget_root)!!.performClick()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Building an activity from the started intent confirms that MainActivity launches without
        // finishing at once.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, started).setup().get().isFinishing)
    }

    @Test
    fun pageButtonsSendBackgroundBroadcasts() {
        val widget = place()
        widget.findViewById<View>(R.id.btn_last)!!.performClick()
        widget.findViewById<View>(R.id.btn_next)!!.performClick()

        // Both buttons broadcast their URI as intent data, and the broadcasts are recorded in
        // click order.
        assertEquals(
            listOf("homeWidgetExample://lastclicked", "homeWidgetExample://nextclicked"),
            shadowOf(app).broadcastIntents.map { it.data.toString() }
        )
    }

    @Test
    fun updateBroadcastRendersAndSetsTheRefreshAlarm() {
        val id = manager.createWidget(CourseWidgetProvider::class.java, R.layout.widget_course)
        saveDay(0, "^%^%^%^%^星期一")
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // Idling the main looper delivers the broadcast before the view and the alarms are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("星期一", manager.getViewFor(id).text(R.id.tv_week))

        // single() fails unless exactly one alarm was scheduled.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType())
        // The repeating alarm first fires 600000 ms, ten minutes, after the current elapsed time
        // and then every ten minutes.
        assertEquals(SystemClock.elapsedRealtime() + 600000, alarm.getTriggerAtMs())
        assertEquals(600000L, alarm.getIntervalMs())
        assertEquals("homeWidgetExample://reset", shadowOf(alarm.operation).savedIntent.data.toString())
    }

    @Test
    fun parseCoursesReadsEachField() {
        val provider = CourseWidgetProvider()
        // An empty string parses to no courses.
        assertEquals(0, provider.parseCourses("").size)

        val courses = provider.parseCourses(course(1) + "^&^&^&^&^&" + course(2))
        assertEquals(2, courses.size)
        // The second course's fields come back in record order, matching what course(2) wrote.
        with(courses[1]) {
            assertEquals(
                listOf("课2", "3", "4", "师2", "楼2", "02:00", "02:45"),
                listOf(courseName, beginCourse, endCourse, teacher, location, beginTime, endTime)
            )
        }
    }
}
