/*
 * Robolectric tests for the VPN page (SecureActivity). Nodes are picked through NodeListActivity;
 * connecting ends on a result page with FUNCTION_VPN_S, and disconnecting ends on one with
 * FUNCTION_VPN_N. While the state is Connecting, touches and back presses are ignored. Picking the
 * auto row clears the current node, and a refused VPN permission shows a toast.
 * NodeDataRepository, the Core stub, the remote.config.file property and CleanApp flags are
 * static, so tearDown restores them.
 */
package cleaner.smart.secure.tool.ui.page.secure

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.DateUtils
import app.ads.NodeDataRepository
import cleaner.smart.secure.tool.AppDriver
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.R
import cleaner.smart.secure.tool.ui.page.list.NodeListActivity
import cleaner.smart.secure.tool.ui.page.main.MainActivity
import cleaner.smart.secure.tool.ui.page.result.CleanResultActivity
import com.github.shadowsocks.Core
import l2.ConnectState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import storage.Prefs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SecureActivityTest {
    private val driver = AppDriver()
    /**
     * A getter, so every use reads NodeDataRepository.nodes as it is at that moment.
     */
    private val nodes get() = NodeDataRepository.nodes

    private fun name(page: Activity) = page.findViewById<TextView>(R.id.text_node_name).text.toString()

    /**
     * A negative row clicks the auto-node entry instead of a list row. The helper returns only
     * once the given page is on top again.
     */
    private fun pickRow(page: SecureActivity, row: Int) {
        page.nodeClicked(page.window.decorView)
        val list = driver.runUntilTop(NodeListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.nodeList)
        // Waits until the list has one laid-out child per node, so getChildAt(row) exists.
        assertTrue(driver.run(1000) { rv.childCount == nodes.size })
        (if (row < 0) list.findViewById(R.id.autoNodeLayout) else rv.getChildAt(row)).performClick()
        assertTrue(driver.run(1000) { driver.top === page })
    }

    @After
    fun tearDown() {
        driver.close()
        // stopService in the stub does nothing when no host is connected, so it is safe to call
        // here even after a test that never connected.
        Core.stopService()
        NodeDataRepository.connectState.value = ConnectState.Idle
        NodeDataRepository.currentNode = null
        System.clearProperty("remote.config.file")
        CleanApp.splashOpen = true
        CleanApp.connectFlowFinished = true
    }

    @Test
    fun pickNodeConnectsThenDisconnectsFromHome() {
        // The Firebase Remote Config stub reads its values from this JSON file; the test expects
        // it to yield two nodes.
        System.setProperty("remote.config.file", File("stubs/remote_config.json").absolutePath)
        CleanApp.splashOpen = false
        Prefs.putString("v_guide_time", DateUtils.today())
        // With prepare giving no intent, permission counts as granted and the StartService
        // contract answers at once without launching anything.
        ShadowVpnService.setPrepareResult(null)
        val main = driver.launch(Intent(driver.app, MainActivity::class.java)) as MainActivity
        assertTrue(driver.run(2000) { nodes.size == 2 })
        assertEquals(listOf("United States", "Germany"), nodes.map { it.nodeName })

        main.vpn(main.window.decorView)
        val secure = driver.runUntilTop(SecureActivity::class.java) as SecureActivity
        assertEquals(secure.getString(R.string.node_def), name(secure))
        // Picking row 1 selects only the second node and makes it current. Connecting then
        // proceeds with no permission prompt.
        pickRow(secure, 1)
        assertEquals(listOf(false, true), nodes.map { it.selected })
        assertSame(nodes[1], NodeDataRepository.currentNode)
        assertEquals("Germany", name(secure))

        val connected = driver.runUntilTop(CleanResultActivity::class.java)
        assertEquals("FUNCTION_VPN_S", connected.intent.getStringExtra("FUNCTION_TYPE"))
        // The Core stub dispatches Connecting and then Connected synchronously in startService.
        assertEquals(ConnectState.Connected, NodeDataRepository.connectState.value)
        connected.finish()
        driver.runUntilTop(MainActivity::class.java)

        main.vpn(main.window.decorView)
        val again = driver.runUntilTop(SecureActivity::class.java) as SecureActivity
        val label = again.findViewById<TextView>(R.id.text_connect)
        // The label may update after the page opens, so the test waits for the connected text
        // before tapping to disconnect.
        assertTrue(driver.run(1000) { label.text == again.getString(R.string.connected) })
        again.connectBtnClicked(label)
        val idle = driver.runUntilTop(CleanResultActivity::class.java)
        assertEquals("FUNCTION_VPN_N", idle.intent.getStringExtra("FUNCTION_TYPE"))
        assertEquals(ConnectState.Idle, NodeDataRepository.connectState.value)
    }

    @Test
    fun busyIgnoresTouchesAutoClearsNodeRefusedPermissionToasts() {
        // Nodes are set from inline JSON here, so no remote config file is needed; A is selected.
        NodeDataRepository.setNodes("""[{"nodeName":"A"},{"nodeName":"B"}]""")
        NodeDataRepository.selectNode(nodes[0]) {}
        // A non-null prepare intent means the permission must be requested, which driver.external
        // records.
        ShadowVpnService.setPrepareResult(Intent("vpn.prepare"))
        CleanApp.splashOpen = false
        val secure = driver.launch(Intent(driver.app, SecureActivity::class.java)) as SecureActivity
        assertEquals("A", name(secure))
        // the busy animation would keep the looper running, so check before it idles
        NodeDataRepository.connectState.value = ConnectState.Connecting
        // false means the touch was not consumed.
        assertFalse(secure.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        secure.onBackPressed()
        assertFalse(secure.isFinishing)
        NodeDataRepository.connectState.value = ConnectState.Idle

        // The auto row clears the current node and every selection flag, and restores the default
        // name.
        pickRow(secure, -1)
        assertNull(NodeDataRepository.currentNode)
        assertEquals(listOf(false, false), nodes.map { it.selected })
        assertEquals(secure.getString(R.string.node_def), name(secure))
        assertTrue(driver.run(500) { driver.external.isNotEmpty() })
        // The stub StartService reports a cancelled answer as not granted, so the page shows the
        // vpn_permission toast and the state stays Idle.
        driver.answer(Activity.RESULT_CANCELED)
        assertEquals(secure.getString(R.string.vpn_permission), ShadowToast.getTextOfLatestToast())
        driver.run(300)
        assertEquals(ConnectState.Idle, NodeDataRepository.connectState.value)
        assertSame(secure, driver.top)
    }
}
