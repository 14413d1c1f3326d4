package app.core

import java.util.logging.Logger

/** The logger a metrics callback registration reports its problems through. */
class LogWrapper(val logger: Logger)
