package eu.landeren.wormhole

object ProgressMath {
    /** A percentage's share of max; one below 0 or above 100 gives 0 or max. */
    fun scale(progress: Int, max: Int): Int = progress.coerceIn(0, 100) * max / 100
}
