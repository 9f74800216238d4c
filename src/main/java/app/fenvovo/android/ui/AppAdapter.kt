/*
 * Binds a mixed list of section headers and app cards to a RecyclerView through a diffing
 * ListAdapter. Each card's status line, progress bar, cancel button, error message and primary
 * button are derived from the row's install state and its current Progress. Every click is
 * forwarded to the constructor callbacks with the bound row. Items are matched by header title or
 * app id, and a card is rebound when its item is no longer equal.
 */
package app.fenvovo.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.fenvovo.android.R
import app.fenvovo.android.databinding.ItemAppBinding
import app.fenvovo.android.viewmodel.AppRow
import app.fenvovo.android.viewmodel.AppState
import app.fenvovo.android.viewmodel.ListItem
import app.fenvovo.android.viewmodel.Progress
import java.util.Locale

/** Renders the list as section headers plus one card per app. */
class AppAdapter(
    private val onPrimary: (AppRow) -> Unit,
    private val onCancel: (AppRow) -> Unit,
    private val onDetails: (AppRow) -> Unit,
    private val onMenu: (AppRow, View) -> Unit,
) : ListAdapter<ListItem, RecyclerView.ViewHolder>(Diff) {

    /**
     * The when covers both ListItem subtypes, so it needs no else branch; onBindViewHolder's casts
     * depend on this mapping.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ListItem.Header -> TYPE_HEADER
        is ListItem.App -> TYPE_APP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            // The header layout's root must be a TextView, or this cast throws.
            HeaderHolder(inflater.inflate(R.layout.item_header, parent, false) as TextView)
        } else {
            AppHolder(ItemAppBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is ListItem.Header -> (holder as HeaderHolder).view.setText(item.title)
            is ListItem.App -> (holder as AppHolder).bind(item.row)
        }
    }

    private inner class AppHolder(private val b: ItemAppBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(row: AppRow) {
            val ctx = b.root.context
            val release = row.app.android
            val p = row.progress

            // The tile shows the first character uppercased with root-locale rules, so "notes"
            // gives "N" on every device; an empty name leaves the tile blank.
            b.tile.text = row.app.name.take(1).uppercase(Locale.ROOT)
            b.name.text = Brand.style(row.app.name, ContextCompat.getColor(ctx, R.color.primary))
            b.summary.text = row.app.summary

            // Listeners are set again on every bind because holders are recycled, and each lambda
            // captures the row being bound now.
            b.card.setOnClickListener { onDetails(row) }
            b.card.setOnLongClickListener { onMenu(row, b.card); true }

            // ── progress / status ────────────────────────────────────────
            val busy = p is Progress.Downloading || p == Progress.Verifying || p == Progress.Installing
            // Progress states take precedence over install state. When no installed info exists,
            // an empty name and version 0 are shown.
            b.status.text = when {
                p is Progress.Downloading -> ctx.getString(R.string.status_downloading, p.percent)
                p == Progress.Verifying -> ctx.getString(R.string.status_verifying)
                p == Progress.Installing -> ctx.getString(R.string.status_installing)
                else -> {
                    val have = row.installed
                    when {
                        // isSelf is checked first, so this app's own card always shows the
                        // this-app text whatever its state.
                        row.isSelf -> ctx.getString(R.string.status_this_app, have?.versionName ?: "", have?.versionCode ?: 0L)
                        row.state == AppState.NOT_INSTALLED ->
                            ctx.getString(R.string.status_not_installed, release.versionName, release.versionCode)
                        row.state == AppState.UPDATE_AVAILABLE ->
                            ctx.getString(R.string.status_update, have?.versionName ?: "", have?.versionCode ?: 0L, release.versionCode)
                        else -> ctx.getString(R.string.status_installed, have?.versionName ?: "", have?.versionCode ?: 0L)
                    }
                }
            }

            // Only downloading has a percent. Verifying and installing show an indeterminate bar
            // instead; a shown bar refuses that switch, so it is hidden while it switches.
            if (p is Progress.Downloading) {
                b.progress.isIndeterminate = false
                // Not animating makes a recycled card jump straight to the new value, for example
                // 40 percent, instead of sliding from the previous row's value.
                b.progress.setProgressCompat(p.percent, false)
            } else if (busy) {
                b.progress.visibility = View.GONE
                b.progress.isIndeterminate = true
            }
            // Failed and idle rows hide the bar; only the three busy states show it.
            b.progress.visibility = if (busy) View.VISIBLE else View.GONE

            // Only downloading can be cancelled from the card.
            b.cancel.visibility = if (p is Progress.Downloading) View.VISIBLE else View.GONE
            b.cancel.setOnClickListener { onCancel(row) }

            // The message is hidden again in every other state so a recycled card keeps no stale
            // error.
            if (p is Progress.Failed) {
                b.message.visibility = View.VISIBLE
                b.message.text = p.message
            } else {
                b.message.visibility = View.GONE
            }

            // ── primary action ───────────────────────────────────────────
            b.action.setText(
                when {
                    // needsUninstall is tested before the plain failure case, or it would never be
                    // reached.
                    p is Progress.Failed && p.needsUninstall -> R.string.btn_uninstall_first
                    p is Progress.Failed -> R.string.btn_retry
                    row.state == AppState.NOT_INSTALLED -> R.string.btn_install
                    row.state == AppState.UPDATE_AVAILABLE -> R.string.btn_update
                    else -> R.string.btn_open
                },
            )
            // While busy, the button stays visible but is disabled.
            b.action.isEnabled = !busy
            // The button is hidden only for this app when it is up to date and not failed; a
            // failed self-row still shows Retry.
            b.action.visibility = if (row.isSelf && row.state == AppState.UP_TO_DATE && p !is Progress.Failed) View.GONE else View.VISIBLE
            b.action.setOnClickListener { onPrimary(row) }
        }
    }

    private class HeaderHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    private object Diff : DiffUtil.ItemCallback<ListItem>() {
        override fun areItemsTheSame(a: ListItem, b: ListItem) = when {
            // Headers are keyed by their title's string resource.
            a is ListItem.Header && b is ListItem.Header -> a.title == b.title
            // Apps are matched by id, so a row whose progress changes is updated in place rather
            // than removed and re-added.
            a is ListItem.App && b is ListItem.App -> a.row.app.id == b.row.app.id
            else -> false
        }

        /**
         * Any change that ListItem equality detects, such as a new percent, rebinds the card.
         */
        override fun areContentsTheSame(a: ListItem, b: ListItem) = a == b
    }

    private companion object {
        /**
         * The view-type constants only have to differ from each other.
         */
        const val TYPE_HEADER = 0
        const val TYPE_APP = 1
    }
}
