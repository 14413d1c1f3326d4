package com.dorletec.generator.ui

// Same value as ViewGroup.LayoutParams.MATCH_PARENT.
internal val MATCH = -1
