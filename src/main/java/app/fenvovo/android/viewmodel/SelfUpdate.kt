/*
 * Pairs an Android release with an installed version code and its current install progress.
 */
package app.fenvovo.android.viewmodel

import app.fenvovo.android.data.AndroidRelease

data class SelfUpdate(
    val release: AndroidRelease,
    val installedCode: Long,
    val progress: Progress,
)
