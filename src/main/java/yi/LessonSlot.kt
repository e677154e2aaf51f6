package yi

/** A lesson drawn in a day column; overlapCount counts the overlapping lessons merged into it. */
class LessonSlot(val lesson: Lesson) {
    var overlapCount = 0
}
