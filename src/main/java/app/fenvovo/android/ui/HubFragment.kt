/*
 * Shows the hub screen: a list of apps, a self-update card for the hub itself, a notification
 * switch and pull-to-refresh. onViewCreated connects the list adapter's callbacks to HubViewModel
 * and observes its LiveData streams. Items go to the adapter, self-update state to bindSelfUpdate,
 * loading to the swipe spinner, a notice resource to a banner, and one-shot events to handle,
 * which opens dialogs, system screens, apps or a snackbar. The switch saves its state in HubPrefs
 * and enables or disables UpdateScheduler, asking for POST_NOTIFICATIONS first where needed. The
 * binding exists only between onCreateView and onDestroyView, so every binding access must happen
 * inside that window.
 */
package app.fenvovo.android.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.fenvovo.android.R
import app.fenvovo.android.databinding.FragmentHubBinding
import app.fenvovo.android.update.HubPrefs
import app.fenvovo.android.update.Notifier
import app.fenvovo.android.update.UpdateScheduler
import app.fenvovo.android.viewmodel.AppRow
import app.fenvovo.android.viewmodel.HubViewModel
import app.fenvovo.android.viewmodel.Progress
import app.fenvovo.android.viewmodel.SelfUpdate
import app.fenvovo.android.viewmodel.UiEvent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

class HubFragment : Fragment() {

    /**
     * Scoped to this fragment, so list and progress state outlive configuration changes while the
     * view is rebuilt.
     */
    private val viewModel: HubViewModel by viewModels()

    private var _binding: FragmentHubBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * the view's lifetime.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHubBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callbacks are passed by position, so their order must match AppAdapter's constructor
        // parameters.
        val adapter = AppAdapter(
            viewModel::onPrimary,
            viewModel::cancel,
            ::showDetails,
            ::showMenu,
        )

        binding.title.text = Brand.style(getString(R.string.app_name), brandColor())
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter

        binding.swipe.setColorSchemeResources(R.color.primary)
        binding.swipe.setProgressBackgroundColorSchemeResource(R.color.surface)
        binding.swipe.setOnRefreshListener { viewModel.refresh() }

        // The switch starts from the saved preference; bindNotifySwitch sets it without firing the
        // listener, so opening the screen never re-runs the enable or disable path.
        bindNotifySwitch(HubPrefs.notifyUpdates(requireContext()))

        viewModel.items.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.selfUpdate.observe(viewLifecycleOwner) { bindSelfUpdate(it) }
        viewModel.loading.observe(viewLifecycleOwner) { binding.swipe.isRefreshing = it }
        viewModel.notice.observe(viewLifecycleOwner) { res ->
            binding.notice.isVisible = res != null
            if (res != null) binding.notice.setText(res)
        }
        // A null wrapper or a null result from take() is ignored, and only a taken event reaches
        // handle.
        viewModel.events.observe(viewLifecycleOwner) { shot ->
            shot?.take()?.let(::handle)
        }
    }

    override fun onResume() {
        super.onResume()
        // Installed versions are re-read on every resume, so changes made in the uninstall or
        // settings screens this fragment launches show up on return.
        viewModel.refreshInstalled()
        Notifier.cancel(requireContext())
    }

    /** Sets the notification switch without triggering its listener, then re-attaches it. */
    private fun bindNotifySwitch(on: Boolean) {
        binding.notifySwitch.setOnCheckedChangeListener(null)
        binding.notifySwitch.isChecked = on
        binding.notifySwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) requestNotifications() else turnOffNotifications()
        }
    }

    /** Android 13+ requires asking before an app may post notifications. */
    private fun requestNotifications() {
        val needsAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        // When the prompt is launched, notifyPermission's callback decides the outcome. Below
        // Android 13 the && short-circuits, the permission is never checked, and notifications are
        // enabled at once.
        if (needsAsk) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        else turnOnNotifications()
    }

    private fun turnOnNotifications() {
        HubPrefs.setNotifyUpdates(requireContext(), true)
        UpdateScheduler.enable(requireContext())
    }

    private fun turnOffNotifications() {
        HubPrefs.setNotifyUpdates(requireContext(), false)
        UpdateScheduler.disable(requireContext())
        Notifier.cancel(requireContext())
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, before it is created. That order is required for registerForActivityResult.
     */
    private val notifyPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                turnOnNotifications()
            } else {
                // On denial the switch is put back off through bindNotifySwitch, which keeps
                // turnOffNotifications from running. The preference was never set to true on this
                // path.
                bindNotifySwitch(false)
                message(getString(R.string.notify_denied))
            }
        }

    /** Renders or hides the hub's self-update card. */
    private fun bindSelfUpdate(update: SelfUpdate?) {
        val b = binding
        if (update == null) {
            b.selfUpdate.isVisible = false
            return
        }
        b.selfUpdate.isVisible = true

        val progress = update.progress
        // Only these three states count as busy; Failed and any other state leave the action
        // button enabled and the bar hidden.
        val busy = progress is Progress.Downloading ||
            progress is Progress.Verifying ||
            progress is Progress.Installing

        b.selfTitle.text = Brand.style(
            getString(R.string.self_title, update.release.versionName, update.release.versionCode),
            brandColor(),
        )

        // Downloading is matched by type because it carries a percent, while Verifying and
        // Installing are matched as single values.
        b.selfStatus.text = when (progress) {
            is Progress.Downloading -> getString(R.string.status_downloading, progress.percent)
            Progress.Verifying -> getString(R.string.status_verifying)
            Progress.Installing -> getString(R.string.status_installing)
            else -> getString(R.string.self_status, update.installedCode)
        }

        // A percent is known only while downloading. The other busy states switch to
        // indeterminate, with the bar hidden while it switches, and when not busy the bar is
        // simply hidden.
        if (progress is Progress.Downloading) {
            b.selfProgress.isIndeterminate = false
            b.selfProgress.setProgressCompat(progress.percent, false)
        } else if (busy) {
            b.selfProgress.isVisible = false
            b.selfProgress.isIndeterminate = true
        }
        // For example, Downloading at 40 percent shows a determinate bar at 40 with Cancel
        // visible, while Verifying shows an indeterminate bar with no Cancel.
        b.selfProgress.isVisible = busy
        b.selfCancel.isVisible = progress is Progress.Downloading
        // Listeners are reattached on every bind, so each click uses the most recent update
        // instead of a stale one.
        b.selfCancel.setOnClickListener { viewModel.cancelSelfUpdate(update) }

        if (progress is Progress.Failed) {
            b.selfMessage.isVisible = true
            b.selfMessage.text = progress.message
        } else {
            b.selfMessage.isVisible = false
        }

        b.selfAction.setText(
            when {
                // needsUninstall is tested before the general Failed case, because both branches
                // match a failure.
                progress is Progress.Failed && progress.needsUninstall -> R.string.btn_uninstall_first
                progress is Progress.Failed -> R.string.btn_retry
                else -> R.string.btn_update_hub
            },
        )
        // Disabled while busy so no second update can start; during a download, Cancel is the only
        // control.
        b.selfAction.isEnabled = !busy
        b.selfAction.setOnClickListener { viewModel.onSelfUpdate(update) }
    }

    private fun handle(event: UiEvent) {
        when (event) {
            UiEvent.NeedInstallPermission -> {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_message)
                    .setPositiveButton(R.string.btn_allow) { _, _ ->
                        startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${requireContext().packageName}".toUri()),
                        )
                    }
                    .setNegativeButton(R.string.btn_not_now, null)
                    .show()
            }
            is UiEvent.OpenApp -> {
                val intent = requireContext().packageManager
                    .getLaunchIntentForPackage(event.packageName)
                // The package manager gives null when the package has no launchable activity, so a
                // message appears instead of a crash.
                if (intent == null) {
                    message(getString(R.string.msg_not_launchable, event.name))
                } else {
                    startActivity(intent)
                }
            }
            is UiEvent.Uninstall -> {
                // ACTION_DELETE hands the removal to the system's uninstall prompt, which asks the
                // user again.
                startActivity(Intent(Intent.ACTION_DELETE, "package:${event.packageName}".toUri()))
            }
            is UiEvent.Message -> message(event.text)
        }
    }

    /** Colour used for brand styling. */
    private fun brandColor(): Int =
        ContextCompat.getColor(requireContext(), R.color.primary)

    /** Overflow menu for a row. */
    fun showMenu(row: AppRow, anchor: View) {
        // Open and uninstall apply only to installed apps other than the hub itself.
        val installed = row.installed != null && !row.isSelf

        val menu = PopupMenu(requireContext(), anchor)
        menu.menu.add(0, MENU_OPEN, 0, R.string.menu_open).isEnabled = installed
        // Only https pages are enabled, which is the same test showDetails uses before it offers
        // its open-page button.
        menu.menu.add(0, MENU_PAGE, 1, R.string.menu_page).isEnabled = row.app.page.startsWith("https://")
        menu.menu.add(0, MENU_NOTES, 2, R.string.menu_notes)
        menu.menu.add(0, MENU_UNINSTALL, 3, R.string.menu_uninstall).isEnabled = installed

        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_OPEN -> viewModel.onOpenInstalled(row)
                MENU_PAGE -> openPage(row.app.page)
                MENU_NOTES -> showDetails(row)
                MENU_UNINSTALL -> confirmUninstall(row)
            }
            // Returning true marks every click as handled, including ids not listed above.
            true
        }
        menu.show()
    }

    private fun confirmUninstall(row: AppRow) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(Brand.style(getString(R.string.uninstall_title, row.app.name), brandColor()))
            .setMessage(R.string.uninstall_message)
            .setPositiveButton(R.string.btn_uninstall) { _, _ -> viewModel.onUninstall(row) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun openPage(url: String) {
        try {
            // If no app can handle the URI, the exception is caught and nothing is shown to the
            // user.
            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        } catch (_: ActivityNotFoundException) {
            // No app can open the link.
        }
    }

    fun showDetails(row: AppRow) {
        val release = row.app.android
        // Missing notes fall back to a placeholder string. The byte size is formatted with a unit,
        // so 1,500,000 bytes shows as about 1.5 MB.
        val notes = release.notes ?: getString(R.string.details_no_notes)
        val size = Formatter.formatShortFileSize(requireContext(), release.size)

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(Brand.style(getString(R.string.details_title, row.app.name), brandColor()))
            .setMessage(
                getString(
                    R.string.details_body,
                    release.versionName,
                    release.versionCode,
                    release.date,
                    size,
                    notes,
                ),
            )
            .setNegativeButton(R.string.btn_close, null)
        // The positive button is added only for https pages, so the dialog may have only Close.
        if (row.app.page.startsWith("https://")) {
            dialog.setPositiveButton(R.string.btn_open_page) { _, _ -> openPage(row.app.page) }
        }
        dialog.show()
    }

    private fun message(text: String) {
        // Anchored to the root view, so the call is valid only while the binding exists.
        Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view be collected while the fragment itself may
        // live on, for example on the back stack.
        _binding = null
    }

    /**
     * Item ids that tell showMenu's click listener which entry was chosen; each must be unique
     * within the menu.
     */
    private companion object {
        const val MENU_OPEN = 1
        const val MENU_PAGE = 2
        const val MENU_NOTES = 3
        const val MENU_UNINSTALL = 4
    }
}
