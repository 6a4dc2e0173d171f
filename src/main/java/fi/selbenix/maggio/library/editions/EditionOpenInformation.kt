/*
 * Names an edition to open and, optionally, the page to start at.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

data class EditionOpenInformation(val edition: Edition, val pageToOpen: Int? = null)
