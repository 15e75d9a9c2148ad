/*
 * Holds the LiveData state for a programming screen: the chosen file path and its derived name,
 * progress and its percent text, elapsed time formatted by TimeUtil, connection and programming
 * flags, and a reset command string. The path and time are written with postValue, so they can be
 * set from any thread.
 */
package com.norvevik.leui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.ixreno.utils.TimeUtil
import java.io.File

class TTCOADViewModel : ViewModel() {

    private val _filepath = MutableLiveData<String?>(null)
    val filepath: LiveData<String?> = _filepath

    /**
     * Takes the text after the last '/': "/sdcard/a.bin" gives "a.bin". A path without '/' gives
     * lastIndexOf -1 and so the whole string, and null stays null.
     */
    val filename: LiveData<String?> = _filepath.map { it?.substring(it.lastIndexOf('/') + 1) }

    val progress = MutableLiveData(0)

    val resetCmd = MutableLiveData("CC333CC30001")

    val isContainsResetService = MutableLiveData(false)

    val isProgramming = MutableLiveData(false)

    /**
     * 升级完成耗时，单位毫秒
     */
    private val _milliseconds = MutableLiveData(0L)
    val time: LiveData<String> = _milliseconds.map { TimeUtil.msToDuration(it) }

    val progressPercent = progress.map {
        "$it%"
    }

    val isConnected = MutableLiveData(false)

    fun isFileExists(): Boolean {
        val filepath = filepath.value ?: return false

        return File(filepath).exists()
    }

    fun updateFilePath(path: String?) {
        // postValue applies the path later on the main thread, so isFileExists called right after
        // may still see the previous path.
        _filepath.postValue(path)
    }

    fun updateTime(milliseconds: Long) {
        _milliseconds.postValue(milliseconds)
    }
}
