/*
 * Base page: onCreate sets the layout from getLayoutId and only then calls initView with the saved
 * state, so subclasses can look up their views there.
 */
package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView(savedInstanceState)
    }

    // Ads are shown only while the page is resumed.
    fun canShowAd(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
}
