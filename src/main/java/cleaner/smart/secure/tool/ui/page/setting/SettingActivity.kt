/*
 * Settings page: initView reads the app's own versionName from the package manager into the
 * version text and makes the back text close the page.
 */
package cleaner.smart.secure.tool.ui.page.setting

import android.os.Bundle
import android.widget.TextView
import base.BaseActivity
import cleaner.smart.secure.tool.R

// Shows the app name and version.
class SettingActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun initView(savedInstanceState: Bundle?) {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_setting_version).text = getString(R.string.setting_version, version)
        findViewById<TextView>(R.id.tv_setting_back).setOnClickListener { finish() }
    }
}
