/*
 * Outcome of importing one book, each case carrying its title; only Failure adds a reason.
 */
package com.brirovex.reader.data.repo

sealed interface ImportResult {
    data class Success(val title: String) : ImportResult
    data class Duplicate(val title: String) : ImportResult
    data class Failure(val title: String, val reason: String) : ImportResult
}
