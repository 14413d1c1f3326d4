/*
 * Orders files by bare name only, which keeps the repair loop's directory listings in a stable
 * order.
 */
package com.dorletec.generator.sandbox

import java.io.File

class FileNameComparator : Comparator<File> {
    /**
     * Plain case-sensitive String order, so "Zed.tsx" sorts before "app.tsx".
     */
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
