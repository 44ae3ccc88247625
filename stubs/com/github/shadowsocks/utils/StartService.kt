// Stand-in for the shadowsocks core library's StartService: asks for the VPN permission, then
// starts the in-process service; the result is true when the permission was refused.
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.github.shadowsocks.Core

class StartService : ActivityResultContract<Void?, Boolean>() {
    override fun getSynchronousResult(context: Context, input: Void?) =
        if (VpnService.prepare(context) == null) SynchronousResult(false).also { Core.startService() } else null

    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?) =
        (resultCode != Activity.RESULT_OK).also { if (!it) Core.startService() }
}
