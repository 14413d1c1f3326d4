/*
 * Enumerates six network conditions, from none required to temporarily unmetered.
 */
package o

enum class q15 {
    NOT_REQUIRED,
    CONNECTED,
    UNMETERED,
    NOT_ROAMING,
    METERED,
    TEMPORARILY_UNMETERED,
    ;
}
