/*
 * Runs a simulated battery-cleaning screen and publishes its progress through LiveData.
 * loadBatteryData replaces the item list, refreshLevel publishes the charge level and a random
 * estimate, and startClean marks each item cleaned on an IO coroutine, adding that item's
 * processTime to savedTime. The state moves from Cleaning to CleanFinished, and the final item
 * waits until 12 s have passed since the start, or 3 s when isEarlyStop is set.
 */
package battery

import android.content.Context
import android.os.BatteryManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cleaner.smart.secure.tool.CleanApp
import cleaner.smart.secure.tool.data.entity.BatteryData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import scan.ScanState
import app.ads.BatteryUsage
import app.ads.DateUtils

class BatteryViewModel : ViewModel() {
    val level: MutableLiveData<Int> = MutableLiveData(0)
    val estimate: MutableLiveData<Int> = MutableLiveData(0)
    val savedTime: MutableLiveData<Int> = MutableLiveData(0)

    val state: MutableLiveData<ScanState> = MutableLiveData(ScanState.IDLE)

    private var batteries: MutableList<BatteryData> = DateUtils.batteryList()
    val batteryList: MutableLiveData<MutableList<BatteryData>> = MutableLiveData(batteries)

    /**
     * Sets the item's state to true on the shared list instance and posts that same list again.
     * The !! depends on savedTime starting at 0 rather than null.
     */
    private fun markItemCleaned(list: MutableList<BatteryData>, index: Int) {
        val item = list[index]
        item.state = true

        batteryList.postValue(list)

        val addTime = item.processTime
        savedTime.postValue(savedTime.value!! + addTime)
    }

    fun loadBatteryData() {
        viewModelScope.launch {
            val result = BatteryUsage.getBatteryData()
            if (!result.isNullOrEmpty()) {
                // A null or empty result keeps the previous list.
                batteries = result.toMutableList()
                batteryList.postValue(batteries)
            }
        }
    }

    fun refreshLevel() {
        val bm = CleanApp.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        level.postValue(battery)

        // Integer math: at 80% charge with time 1300, 80 * 1300 / 100 = 1040.
        val time = (1200..1500).random()
        estimate.postValue(battery * time / 100)
    }

    private var startTime: Long = 0
    fun getStartTime(): Long = startTime
    /**
     * The wait loop in startClean polls this flag every 100 ms, so setting it after 3 s ends the
     * wait on the next poll.
     */
    var isEarlyStop: Boolean = false
    fun startClean() {
        CleanApp.splashOpen = false
        isEarlyStop = false

        startTime = System.currentTimeMillis()
        // The run marks the list it started with; a load that lands meanwhile does not swap it.
        val list = batteries
        viewModelScope.launch(Dispatchers.IO) {
            state.postValue(ScanState.Cleaning)

            if (list.isEmpty()) {
                state.postValue(ScanState.CleanFinished)
                return@launch
            }

            // The last item is only marked once the minimum cleaning time has passed.
            var index = 0
            // This marks indices 0 to size-2 and leaves index at size-1 for the final mark. With a
            // single item the loop body never runs.
            while (index < list.size - 1) {
                val delayTime = (500L..1000L).random()
                delay(delayTime)
                markItemCleaned(list, index)
                index++
            }
            // Run for 12 s, or for at least 3 s when stopping early.
            while (true) {
                val current = System.currentTimeMillis()
                if (current - startTime >= 12000 || (isEarlyStop && current - startTime >= 3000)) {
                    break
                }
                delay(100)
            }
            markItemCleaned(list, index)
            state.postValue(ScanState.CleanFinished)
        }
    }
}
