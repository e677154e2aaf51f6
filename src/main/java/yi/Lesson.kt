package yi

import net.veldanor.hustappwidgets.WidgetLesson

/** The lesson that the list service reads: WidgetLesson under the name it uses. */
typealias Lesson = WidgetLesson
