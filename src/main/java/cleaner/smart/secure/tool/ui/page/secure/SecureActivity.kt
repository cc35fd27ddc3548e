/*
 * Runs a VPN connect and disconnect screen. A connect tap, a node picked from the list, or an
 * auto_connect intent asks for VPN permission, and the view model's prepareAction then starts or
 * stops the service, or reverts the state. Every state posted to NodeDataRepository.connectState
 * comes back through onVpnStateChanged, which recolors the screen. Connected and Idle end the
 * flow: an ad runs, then the result page opens. NodeDataRepository.isBusy blocks back presses and
 * new touches, and viewModel.selectedNode compared with NodeDataRepository.currentNode decides
 * whether to reconnect after a node change.
 */
package cleaner.smart.secure.tool.ui.page.secure

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.github.shadowsocks.Core

import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.list.NodeListActivity
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity

import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile

import ui.ViewIds

import h3.CleanViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import adconfig.AdIds
import l2.ConnectState

import app.ads.AdsManager
import app.ads.Analytics
import app.ads.NodeDataRepository
import app.ads.DateUtils

import com.github.shadowsocks.contracts.StartService

import base.BaseActivity

class SecureActivity : BaseActivity() {

    /**
     * Holds selectedNode, showResult and the ad-loaded flags for this activity; it is obtained
     * through viewModels(), so it outlives configuration changes.
     */
    private val viewModel: CleanViewModel by viewModels()

    override fun getLayoutId(): Int {
        return R.layout.activity_secure
    }

    override fun initView(savedInstanceState: Bundle?) {
        Analytics.logEvent("v", "show")
        updateNodeInfo()
        observeViewModel()
        handleAutoConnect(intent)
    }

    fun nodeClicked(view: View) {
        nodeListLauncher.launch(Intent(this, NodeListActivity::class.java))
    }

    override fun onBackPressed() {
        // Back is ignored while a connect or disconnect is in progress; otherwise the page-out ad
        // is requested after the activity starts finishing.
        if (NodeDataRepository.isBusy) return
        Analytics.logEvent("v", "clk_back")
        super.onBackPressed()
        AdsManager.showAd(this, AdIds.page_out_full) {}
    }

    private fun handleAutoConnect(intent: Intent?) {
        // A null intent returns before anything is launched; a missing extra gives false, and the
        // coroutine below then does nothing.
        val enable = intent?.getBooleanExtra("auto_connect", false) ?: return
        // The tap is deferred until the activity is resumed, so an intent that arrives through
        // onNewIntent connects only once the screen is in front.
        lifecycleScope.launchWhenResumed {
            if (enable) connectBtnClicked(findViewById<LinearLayout>(ViewIds.button_connect))
        }
    }

    private fun observeViewModel() {
        NodeDataRepository.connectState.observe(this) {
            onVpnStateChanged(it)
        }
        // A missing liveStates entry yields null, and no observer is registered for that ad.
        AdsManager.liveStates[AdIds.vpn_native]?.observe(this) {
                onNativeAdState(it)
            }
        AdsManager.liveStates[AdIds.vpn_connect]?.observe(this) {
                onConnectEvent(it)
            }
        AdsManager.liveStates[AdIds.vpn_disconnect]?.observe(this) {
                onDisconnectEvent(it)
            }
    }

    private fun onVpnStateChanged(state: ConnectState?) {
        when (state) {
            ConnectState.Connected -> {
                // Set back to false by connectBtnClicked, so it is false only between a tap and
                // the next Connected or Idle state.
                CleanApp.connectFlowFinished = true
                showResultAndFinish(true)
                // The label switches to connected 300 ms later; connectBtnClicked compares this
                // label, so a tap inside that window matches neither of its branches.
                Handler(Looper.getMainLooper()).postDelayed({
                    showConnectedUi()
                }, 300)
            }

            ConnectState.Connecting -> {
                findViewById<ImageView>(ViewIds.image_dots).setImageResource(R.mipmap.dots_grey)
                findViewById<ImageView>(
                    ViewIds.image_rocket).setImageResource(R.mipmap.rocket_grey)
                findViewById<TextView>(ViewIds.text_connect).setText(R.string.connecting)
            }

            ConnectState.Disconnecting -> {
                findViewById<ImageView>(ViewIds.image_dots).setImageResource(R.mipmap.dots_blue)
                findViewById<ImageView>(
                    ViewIds.image_rocket).setImageResource(R.mipmap.rocket_colorful)
                findViewById<TextView>(ViewIds.text_connect).setText(R.string.disconnecting)
            }

            ConnectState.Idle -> {
                CleanApp.connectFlowFinished = true
                showResultAndFinish(false)
                // After onNodeSelected stops a running connection for a new node, the Idle that
                // follows finds selectedNode different from currentNode and reconnects with the
                // new node.
                if (viewModel.selectedNode != NodeDataRepository.currentNode) {
                    updateNodeInfo()
                    vpnPermissionLauncher.launch(null)
                }
                Handler(Looper.getMainLooper()).postDelayed({
                    showIdleUi()
                }, 300)
            }

            else -> {}
        }
        // Runs after every state, including ones the when ignores, so the spinner and disabled
        // look always follow isBusy.
        if (NodeDataRepository.isBusy) {
            val rotate = findViewById<ImageView>(ViewIds.image_dots)
            val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim)
            // Overrides whatever duration the animation resource sets.
            rotateAnimation.duration = 4000L
            rotate.startAnimation(rotateAnimation)
            findViewById<LinearLayout>(ViewIds.button_connect).setBackgroundResource(R.drawable.bac_btn_unenable)
            findViewById<ImageView>(ViewIds.image_connect_icon).visibility = View.GONE
            findViewById<TextView>(ViewIds.text_connect).setTextColor(
                ContextCompat.getColor(
                    this@SecureActivity,
                    R.color.line_blue
                )
            )
        } else {
            findViewById<ImageView>(ViewIds.image_dots).clearAnimation()
            findViewById<LinearLayout>(ViewIds.button_connect).setBackgroundResource(R.drawable.bac_btn_clickable)
            findViewById<ImageView>(ViewIds.image_connect_icon).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.text_connect).setTextColor(Color.WHITE)
        }
    }

    private fun showResultAndFinish(isConnectEvent: Boolean) {
        val adId = if (isConnectEvent) AdIds.vpn_connect else AdIds.vpn_disconnect
        // The callback reads the connect state when it runs, not isConnectEvent: for example,
        // Connected gives FUNCTION_VPN_S and any other state gives FUNCTION_VPN_N.
        if (viewModel.showResult && canShowAd()) {
            AdsManager.showAd(this, adId) {
            startActivity(
                Intent(this@SecureActivity, CleanResultActivity::class.java).apply {
                    putExtra(
                        "FUNCTION_TYPE",
                        if (ConnectState.Connected == NodeDataRepository.connectState.value) "FUNCTION_VPN_S" else "FUNCTION_VPN_N"
                    )
                })
            finish()
                }
        }
        // Cleared on every call, so a later Connected or Idle opens no result page unless the view
        // model sets showResult again.
        viewModel.showResult = false
    }

    private fun onNativeAdState(state: Int?) {
        // A value of 10 fills frame_layout with the native ad, 12 empties it, and any other value,
        // null included, is ignored.
        if (state == 10) {
            if (canShowAd()) {
                AdsManager.showNativeAd(findViewById(ViewIds.frame_layout), R.layout.layout_ad_secure, AdIds.vpn_native)
            }
        } else if (state == 12) {
            findViewById<FrameLayout>(ViewIds.frame_layout).removeAllViews()
        }
    }

    private fun onConnectEvent(state: Int?) {
        // Any value other than 12, null included, sets the flag and posts 12; that post returns
        // here and is skipped, so each new value is handled once.
        if (state != 12) {
            viewModel.connectAdLoaded = true
            AdsManager.liveStates[AdIds.vpn_connect]?.postValue(12)
        }
    }

    private fun onDisconnectEvent(state: Int?) {
        if (state != 12) {
            viewModel.disconnectAdLoaded = true
            AdsManager.liveStates[AdIds.vpn_disconnect]?.postValue(12)
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires; the callback receives true when starting failed.
     */
    private val vpnPermissionLauncher = registerForActivityResult(StartService()) { failed ->
        onVpnPermissionResult(failed)
    }

    private fun onVpnPermissionResult(failed: Boolean) {
        if (failed) Toast.makeText(
            this@SecureActivity,
            getString(R.string.vpn_permission),
            Toast.LENGTH_SHORT
        ).show()
        else connectVpn()
    }

    /**
     * Both the state and the visible label must agree: for example, state Connected while the
     * label still reads connecting does nothing except reset the flag and load the result ad.
     */
    fun connectBtnClicked(view: View) {
        CleanApp.connectFlowFinished = false
        AdsManager.loadAd(AdIds.vpn_result_native, true)
        if (ConnectState.Connected == NodeDataRepository.connectState.value && getString(R.string.connected) == findViewById<TextView>(
                ViewIds.text_connect
            )?.text?.toString()
        ) {
            Analytics.logEvent("v", "clk_discon")
            disconnectVpn()
        } else if (ConnectState.Idle == NodeDataRepository.connectState.value && getString(R.string.connect) == findViewById<TextView>(
                ViewIds.text_connect
            )?.text?.toString()
        ) {
            Analytics.logEvent("v", "clk_con")
            updateNodeInfo()
            vpnPermissionLauncher.launch(null)
        }
    }

    private fun connectVpn() {
        // Posting Connecting first gives the grey connecting look at once; if prepareAction's
        // callback finds canShowAd false, the state goes back to Idle, which runs the Idle path in
        // onVpnStateChanged.
        NodeDataRepository.connectState.postValue(ConnectState.Connecting)
        viewModel.prepareAction(true) {
            if (canShowAd()) saveNodeAndConnect()
            else NodeDataRepository.connectState.postValue(ConnectState.Idle)
        }
        // The load result reaches onConnectEvent through the vpn_connect live state.
        AdsManager.loadAd(AdIds.vpn_connect)
    }

    private fun disconnectVpn() {
        NodeDataRepository.connectState.postValue(ConnectState.Disconnecting)
        viewModel.prepareAction(false) {
            // On failure the state returns to Connected and the service is left running.
            if (canShowAd()) Core.stopService()
            else NodeDataRepository.connectState.postValue(ConnectState.Connected)
        }
        AdsManager.loadAd(AdIds.vpn_disconnect)
    }

    private val nodeListLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onNodeSelected(result)
        }

    private fun onNodeSelected(result: ActivityResult) {
        // Result code returned by the node list when a node was chosen
        if (result.resultCode == 2457) {
            Analytics.logEvent("v", "clk_con")
            // While connected, a different node only stops the service, and the Idle state
            // reconnects; the same node leaves everything as it is. Otherwise the chosen node is
            // connected directly.
            if (ConnectState.Connected == NodeDataRepository.connectState.value) {
                if (viewModel.selectedNode != NodeDataRepository.currentNode) {
                    Core.stopService()
                }
            } else {
                updateNodeInfo()
                vpnPermissionLauncher.launch(null)
            }
        }
    }

    private fun updateNodeInfo() {
        // A snapshot of currentNode; later comparisons with currentNode detect that the user
        // picked another node.
        viewModel.selectedNode = NodeDataRepository.currentNode
        findViewById<ImageView>(
            ViewIds.image_node_logo
        ).setImageResource(DateUtils.getLogoRes(viewModel.selectedNode?.nodeLogo))
        findViewById<TextView>(ViewIds.text_node_name).text =
            viewModel.selectedNode?.nodeName ?: getString(R.string.node_def)
    }

    private fun showConnectedUi() {
        findViewById<ImageView>(ViewIds.image_dots).setImageResource(R.mipmap.dots_blue)
        findViewById<ImageView>(
            ViewIds.image_rocket
        ).setImageResource(R.mipmap.rocket_colorful)
        findViewById<ImageView>(ViewIds.image_connect_icon).setImageResource(R.mipmap.white_check)
        findViewById<TextView>(ViewIds.text_connect).setText(R.string.connected)
    }

    private fun showIdleUi() {
        findViewById<ImageView>(ViewIds.image_dots).setImageResource(R.mipmap.dots_grey)
        findViewById<ImageView>(
            ViewIds.image_rocket
        ).setImageResource(R.mipmap.rocket_grey)
        findViewById<ImageView>(ViewIds.image_connect_icon).setImageResource(R.mipmap.rocket_white)
        findViewById<TextView>(ViewIds.text_connect).setText(R.string.connect)
    }

    private fun saveNodeAndConnect() {
        // With no selected node, a random node is picked. random() throws if nodes is empty.
        val node = viewModel.selectedNode ?: NodeDataRepository.nodes.random()
        // Every connect builds a profile with id 1, so switchProfile always selects that id.
        val profile = Profile().apply {
            id = 1L;name = node.nodeName;host =
                node.nodeAddress
        }
        // The profile is stored before it is passed to Core.
        PrivateDatabase.profileDao.create(profile)
        // switchProfile runs before startService so the service starts with the profile just
        // stored.
        Core.also {
            it.switchProfile(profile.id)
            it.startService()
        }
    }

    // Block touches while a connect or disconnect is in progress
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only ACTION_DOWN is dropped, so new gestures are blocked while the later events of a
        // gesture already under way still pass.
        return if (ev?.action == MotionEvent.ACTION_DOWN && NodeDataRepository.isBusy) false
        else super.dispatchTouchEvent(ev)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An auto_connect extra on a reused activity takes the same path as in initView.
        handleAutoConnect(intent)
    }

    override fun onResume() {
        super.onResume()
        // The native ad loads 200 ms after each resume; the coroutine belongs to lifecycleScope
        // and is cancelled with the activity.
        lifecycleScope.launch {
            delay(200)
            if (canShowAd()) AdsManager.loadAd(AdIds.vpn_native, true)
        }
    }
}
