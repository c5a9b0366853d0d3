package cyou.alrira.alrira.models

/** A row of a game's menu: string resources for its title and its description. */
data class GameMenuItem(val title: Int, val text: Int)
