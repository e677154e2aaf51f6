package schedule

import net.veldanor.hustappwidgets.WidgetLesson

/** The lesson that the overview and card widgets read: WidgetLesson under the name they use. */
typealias Lesson = WidgetLesson
