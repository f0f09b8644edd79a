/*
 * Reconciles existing launcher rows with desired content ids through caller-supplied write and
 * delete callbacks, returning the number of successful writes.
 */
package com.daldeno

internal object LauncherProgramSync {
  data class Row(val id: Long, val contentId: String)

  fun sync(
    existing: List<Row>,
    desired: List<String>,
    allowPrune: Boolean,
    write: (existingId: Long?, contentId: String) -> Long?,
    delete: (Long) -> Unit,
  ): Int {
    if (desired.isEmpty()) return 0
    val retained = LinkedHashSet<Long>()
    var synced = 0
    var completeResponse = true
    desired.distinct().forEach { contentId ->
      val programId = write(existing.firstOrNull { it.contentId == contentId }?.id, contentId)
      if (programId == null) completeResponse = false
      else {
        retained += programId
        synced++
      }
    }
    /**
     * Rows not returned by any write are deleted only if every write succeeded and pruning is
     * allowed; an empty desired list never prunes.
     */
    if (completeResponse && allowPrune) existing.filterNot { it.id in retained }.forEach { delete(it.id) }
    return synced
  }
}
