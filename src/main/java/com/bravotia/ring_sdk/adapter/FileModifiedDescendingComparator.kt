/*
 * Sorts files newest first by last-modified time; equal times compare as 0.
 */
package com.bravotia.ring_sdk.adapter

import java.io.File

internal class FileModifiedDescendingComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = o2.lastModified().compareTo(o1.lastModified())
}
