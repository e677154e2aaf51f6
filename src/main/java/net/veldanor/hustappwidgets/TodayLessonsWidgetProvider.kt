package net.veldanor.hustappwidgets

/** The widget that shows today's lessons is the overview, under the name NativeWidgetsModule uses. */
typealias TodayLessonsWidgetProvider = LessonOverviewWidgetProvider
