/*
 * Phases of the junk scan and clean, posted by CleanViewModel.
 */
package scan

enum class ScanState { IDLE, Scanning, ScanFinished, Cleaning, CleanFinished }
