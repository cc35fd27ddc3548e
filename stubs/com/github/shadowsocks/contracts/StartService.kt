// Stand-in for the shadowsocks VPN core (not served here): asks for the VPN permission; the result is true when it was NOT granted.
package com.github.shadowsocks.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract

class StartService : ActivityResultContract<Void?, Boolean>() {
    private var request: Intent? = null

    /** Already granted (VpnService.prepare gives no intent): false at once, nothing is launched. */
    override fun getSynchronousResult(
        context: Context,
        input: Void?
    ): ActivityResultContract.SynchronousResult<Boolean>? {
        request = VpnService.prepare(context)
        return if (request == null) ActivityResultContract.SynchronousResult(false) else null
    }

    override fun createIntent(context: Context, input: Void?): Intent =
        request ?: VpnService.prepare(context) ?: error("VPN permission already granted")

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode != Activity.RESULT_OK
}
