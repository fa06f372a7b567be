package com.solvivel.strawberry.video.util

/**
 * end comes before start: ("时长", 15, 5) gives "时长10秒". It is negative when start is after end.
 */
object StringUtils {
	/** The prefix and the length of the slice from start to end, in seconds. */
	fun formatDuration(prefix: String, end: Int, start: Int) = "$prefix${end - start}秒"
}
