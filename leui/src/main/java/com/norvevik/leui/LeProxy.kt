/*
 * Wraps a bound BleService behind one process-wide instance so screens can connect, read, write
 * and subscribe by device address. setService must run first: it takes the service from its binder
 * and hands over a single internal callback. Until then every service call is skipped and the
 * Boolean queries return false. The internal callback logs each BLE event and forwards it, in
 * registration order, to every callback added through addCallback, so several listeners share one
 * service connection. Characteristic UUIDs arrive as strings and are parsed on each call, and
 * empty strings select the service's default characteristic for sends and notifications.
 */
package com.norvevik.leui

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.IBinder
import android.util.Log
import com.ixreno.api.DataUtil
import com.ixreno.ble.BleCallBack
import com.ixreno.ble.BleService
import com.ixreno.ble.constants.BleUUIDS
import com.ixreno.ble.util.GattUtil
import java.util.UUID

/**
 * BleService的简单封装
 */
class LeProxy private constructor() {
  private var mBleService: BleService? = null

  /**
   * Throws ClassCastException if the binder is not a BleService.LocalBinder; calling it again
   * replaces the held service.
   */
  fun setService(service: IBinder) {
    mBleService = (service as BleService.LocalBinder).getService(mBleCallBack)
    mBleService?.setDecode(false)
    mBleService?.initialize()
  }
  val service: BleService?
    get() = mBleService

  /**
   * 使用BLE服务连接设备
   */
  fun connect(address: String): Boolean {
    // With no service the null-checked call yields null, which does not equal true, so the result
    // is false.
    if (mBleService?.connect(address, false) == true) {
      return true
    }
    return false
  }
  fun disconnect(address: String) {
    mBleService?.disconnect(address)
  }
  fun isConnected(address: String): Boolean {
    // Any other connection state, or having no service, reads as false.
    if (mBleService?.getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
      return true
    }
    return false
  }

  /**
   * 发起MTU请求
   */
  fun requestMtu(address: String, mtu: Int) {
    mBleService?.requestMtu(address, mtu)
  }

  /**
   * 开启Notification，未指定UUID时使用默认特征
   */
  fun enableNotification(address: String, serviceUuid: String = "", charUuid: String = "") {
    val servUUID: UUID
    val charUUID: UUID
    // Both defaults are used if either string is empty, so a lone service or characteristic UUID
    // is ignored. A non-empty malformed string makes UUID.fromString throw
    // IllegalArgumentException.
    if (serviceUuid == "" || charUuid == "") {
      servUUID = BleUUIDS.PRIMARY_SERVICE
      charUUID = BleUUIDS.CHARACTERS[1]
    } else {
      servUUID = UUID.fromString(serviceUuid)
      charUUID = UUID.fromString(charUuid)
    }
    val gatt = mBleService?.getBluetoothGatt(address)
    val characteristic: BluetoothGattCharacteristic? = GattUtil.getGattCharacteristic(gatt, servUUID, charUUID)
    mBleService?.setCharacteristicNotification(gatt, characteristic, true)
  }

  /**
   * 向设备发送数据
   */
  fun send(address: String, value: ByteArray, serviceUuid: String = "", charUuid: String = "") {
    // As with notifications, one empty UUID sends through the service's default path by address
    // instead of a named characteristic.
    if (serviceUuid == "" || charUuid == "") {
      mBleService?.send(address, value, false)
    } else {
      val gatt = mBleService?.getBluetoothGatt(address)
      val characteristic: BluetoothGattCharacteristic? = GattUtil.getGattCharacteristic(
        gatt,
        UUID.fromString(serviceUuid),
        UUID.fromString(charUuid)
      )
      mBleService?.send(gatt, characteristic, value, false)
    }
  }

  /**
   * 从设备读取数据
   */
  fun read(address: String, serviceUuid: String, charUuid: String) {
    // Unlike send and enableNotification there is no default characteristic here; both UUIDs must
    // be valid strings.
    val gatt = mBleService?.getBluetoothGatt(address)
    val characteristic = GattUtil.getGattCharacteristic(
      gatt,
      UUID.fromString(serviceUuid),
      UUID.fromString(charUuid)
    )
    mBleService?.read(gatt, characteristic)
  }

  /**
   * 所有BLE回调在这里记录日志，并转发给已注册的回调
   */
  private val mBleCallBack = object : BleCallBack() {
    // Each override below logs the event under TAG, then forwards the same arguments unchanged to
    // every registered callback.
    override fun onConnected(address: String) {
      Log.i(TAG, "onConnected() - $address")
      for (cb in mCallbacks) {
        cb.onConnected(address)
      }
    }

    override fun onConnectTimeout(address: String) {
      Log.w(TAG, "onConnectTimeout() - $address")
      for (cb in mCallbacks) {
        cb.onConnectTimeout(address)
      }
    }

    override fun onConnectionError(address: String, error: Int, newState: Int) {
      Log.e(TAG, "onConnectionError() - $address error=$error, newState=$newState")
      for (cb in mCallbacks) {
        cb.onConnectionError(address, error, newState)
      }
    }

    override fun onDisconnected(address: String) {
      Log.e(TAG, "onDisconnected() - $address")
      for (cb in mCallbacks) {
        cb.onDisconnected(address)
      }
    }

    override fun onServicesDiscovered(address: String) {
      Log.i(TAG, "onServicesDiscovered() - $address")
      for (cb in mCallbacks) {
        cb.onServicesDiscovered(address)
      }
    }

    override fun onCharacteristicChanged(address: String, c: BluetoothGattCharacteristic) {
      val uuid = c.uuid.toString();
      val hexValue = DataUtil.byteArrayToHex(c.value)
      Log.i(TAG, "onCharacteristicChanged() - $address <<< $uuid [$hexValue]")
      for (cb in mCallbacks) {
        cb.onCharacteristicChanged(address, c)
      }
    }

    override fun onCharacteristicRead(address: String, c: BluetoothGattCharacteristic, status: Int) {
      val uuid = c.uuid.toString();
      // The value is logged both as hex and decoded as UTF-8, so text reads plainly while binary
      // bytes still show in hex.
      val strValue = String(c.value, Charsets.UTF_8)
      val hexValue = DataUtil.byteArrayToHex(c.value)
      Log.i(TAG, "onCharacteristicRead() - $address, status=$status <<< $uuid [$hexValue] / $strValue")
      for (cb in mCallbacks) {
        cb.onCharacteristicRead(address, c, status)
      }
    }

    override fun onCharacteristicWrite(address: String, c: BluetoothGattCharacteristic, status: Int) {
      val uuid = c.uuid.toString();
      val hexValue = DataUtil.byteArrayToHex(c.value)
      Log.i(TAG, "onCharacteristicWrite() - $address, status=$status >>> $uuid [$hexValue]")
      for (cb in mCallbacks) {
        cb.onCharacteristicWrite(address, c, status)
      }
    }

    override fun onDescriptorWrite(address: String, d: BluetoothGattDescriptor, status: Int) {
      val uuid = d.uuid.toString();
      val hexValue = DataUtil.byteArrayToHex(d.value)
      Log.i(TAG, "onDescriptorWrite() - $address, status=$status >>> $uuid [$hexValue]")
      for (cb in mCallbacks) {
        cb.onDescriptorWrite(address, d, status)
      }
    }

    override fun onMtuChanged(address: String, mtu: Int, status: Int) {
      Log.i(TAG, "onMtuChanged() - $address, mtu=$mtu, status=$status")
      for (cb in mCallbacks) {
        cb.onMtuChanged(address, mtu, status)
      }
    }

    override fun onConnectionUpdated(address: String, interval: Int, latency: Int, timeout: Int, status: Int) {
      Log.i(TAG, "onConnectionUpdated() - $address, interval=$interval, latency=$latency, timeout=$timeout, status=$status")
      for (cb in mCallbacks) {
        cb.onConnectionUpdated(address, interval, latency, timeout, status)
      }
    }
  }

  /**
   * Declared after mBleCallBack, but it is read only when an event fires, by which point it is
   * initialized.
   */
  private val mCallbacks: ArrayList<BleCallBack> = ArrayList()
  /**
   * contains compares with equals, so adding the same callback twice keeps one entry and it is
   * notified once per event.
   */
  fun addCallback(callback: BleCallBack) {
    if (!mCallbacks.contains(callback)) {
      mCallbacks.add(callback)
    }
  }

  /**
   * Does nothing when the callback was never added.
   */
  fun removeCallback(callback: BleCallBack) {
    mCallbacks.remove(callback)
  }

  companion object {
    private const val TAG = "LeProxy"

    /**
     * Created eagerly with the companion object; the private constructor makes this the only
     * instance.
     */
    val instance: LeProxy = LeProxy()
  }
}
