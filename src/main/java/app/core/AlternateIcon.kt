package app.core

/** An alternate launcher icon: its label and the image uri. */
data class AlternateIcon(val name: String, val uri: String)
