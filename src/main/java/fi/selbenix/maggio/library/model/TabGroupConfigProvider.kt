package fi.selbenix.maggio.library.model

/**
 * Looks up a bottom tab group's configuration by its name; AppConfig implements it.
 */
interface TabGroupConfigProvider {
    /**
     * Takes the same nullable name as groupIdOrDefault; null when no config exists for that group.
     */
    fun getGroupConfig(groupName: String?): TabGroupConfig?
}

/**
 * The identifier a tab group registers under: its name, or the library's default group id when
 * the tabs are not in a named group.
 */
fun groupIdOrDefault(groupName: String?): String = groupName ?: "_richie_library_"
