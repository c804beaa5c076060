package app.download

import app.account.ui.InstallAppDialog
import com.ralvivo.pad.android.download.DownloadActivity

/** Confirming downloads over mobile data pauses or resumes them all on the downloads screen. */
class WifiConfirmListener(private val activity: DownloadActivity) : InstallAppDialog.InstallAppListener {
    override fun onConfirm() {
        activity.togglePauseAll()
    }
}
