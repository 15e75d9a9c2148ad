/*
 * Looks up the OAD screen's views once from root and wires them to a TTCOADViewModel. Observation
 * starts only when vm and lifecycleOwner are both non-null, and since each setter calls bind,
 * whichever is assigned last starts it. From then on the view model's LiveData flows one way into
 * the state label, file name, progress bar, percent and time labels, the start button and the
 * reset section. The reset command flows both ways between edtResetCMD and vm.resetCmd.
 */
package com.norvevik.leui.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import com.norvevik.leui.R
import com.norvevik.leui.TTCOADViewModel
import com.norvevik.leui.widget.LogView

/**
 * The binding of layout activity_ttc_oad: its views show vm's data once both vm and
 * lifecycleOwner are set, and the reset command is bound both ways.
 */
class ActivityTtcOadBinding(val root: View) {
    val tvState: TextView = root.findViewById(R.id.tvState)
    val ivSelectFile: ImageView = root.findViewById(R.id.ivSelectFile)
    val tvFileName: TextView = root.findViewById(R.id.tvFileName)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val tvPercent: TextView = root.findViewById(R.id.tvPercent)
    val tvTime: TextView = root.findViewById(R.id.tvTime)
    val btnStart: Button = root.findViewById(R.id.btnStart)
    val layoutReset: View = root.findViewById(R.id.layoutReset)
    val edtResetCMD: EditText = root.findViewById(R.id.edtResetCMD)
    val btnReset: Button = root.findViewById(R.id.btnReset)
    val logView: LogView = root.findViewById(R.id.logView)

    var vm: TTCOADViewModel? = null
        set(value) {
            field = value
            bind()
        }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind()
        }

    private fun bind() {
        val vm = vm ?: return
        val owner = lifecycleOwner ?: return
        vm.isConnected.observe(owner) { tvState.setText(if (it) R.string.connected else R.string.disconnected) }
        vm.filename.observe(owner) { tvFileName.text = it }
        vm.progress.observe(owner) { progressBar.progress = it }
        vm.progressPercent.observe(owner) { tvPercent.text = it }
        vm.time.observe(owner) { tvTime.text = it }
        // While programming, the same button shows the stop label and the file picker icon is
        // disabled; both revert when programming ends.
        vm.isProgramming.observe(owner) {
            btnStart.setText(if (it) R.string.oad_stop else R.string.oad_start)
            ivSelectFile.isEnabled = !it
        }
        // GONE rather than INVISIBLE, so the reset row takes no space on devices without the reset
        // service.
        vm.isContainsResetService.observe(owner) { layoutReset.visibility = if (it) View.VISIBLE else View.GONE }
        vm.resetCmd.observe(owner) {
            // Sets the text only when it differs, with a null command compared as empty. setText
            // fires the doAfterTextChanged listener below, which sets resetCmd again and re-runs
            // this observer, so without the check each update would loop.
            if (edtResetCMD.text.toString() != (it ?: "")) {
                edtResetCMD.setText(it)
            }
        }
        // Every edit, including one made by the observer above, is pushed into resetCmd; a null
        // Editable gives a null command.
        edtResetCMD.doAfterTextChanged { vm.resetCmd.value = it?.toString() }
    }
}
