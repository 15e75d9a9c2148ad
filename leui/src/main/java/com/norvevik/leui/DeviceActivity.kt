/*
 * Shows one BLE device, named and addressed by the launching intent, and drives its connection
 * through the shared LeProxy instance. onCreate stores the address, starts a connection, hosts a
 * DeviceFragment that gets the same address, and registers a callback. That callback's connect and
 * disconnect events invalidate the options menu. Rebuilding the menu asks LeProxy for the current
 * state, so either the connect or the disconnect item is shown. onDestroy unregisters the callback
 * and then drops the connection.
 */
package com.norvevik.leui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.ixreno.ble.BleCallBack
import com.norvevik.leui.entity.LEDevice
import com.norvevik.leui.widget.AnimTips

open class DeviceActivity : AppCompatActivity() {

    /**
     * Stays empty when the intent carries no address. No connection is then attempted at creation,
     * but the fragment still receives the empty value.
     */
    private var mAddress = ""

    // 连接状态变化时刷新连接/断开菜单
    private val mBleCallBack = object : BleCallBack() {
        // runOnUiThread makes the menu rebuild run on the main thread, whichever thread delivers
        // the event.
        override fun onConnected(address: String) {
            runOnUiThread { invalidateOptionsMenu() }
        }

        override fun onDisconnected(address: String) {
            runOnUiThread { invalidateOptionsMenu() }
        }
    }

    /**
     * Subclasses override this to host their own DeviceFragment; whatever it returns gets the
     * address in its arguments under LEDevice.EXTRA_ADDRESS.
     */
    open fun createFragment(): DeviceFragment {
        return DeviceFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)

        val name = intent.getStringExtra(LEDevice.EXTRA_NAME)
        val address = intent.getStringExtra(LEDevice.EXTRA_ADDRESS)
        supportActionBar?.title = name
        supportActionBar?.subtitle = address
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        address?.let {
            mAddress = it
            connect()
        }

        val args = Bundle()
        args.putString(LEDevice.EXTRA_ADDRESS, mAddress)
        val fragment: DeviceFragment = createFragment()
        fragment.arguments = args
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.frame_content, fragment).commit()
        }

        LeProxy.instance.addCallback(mBleCallBack)
    }

    fun connect() {
        // LeProxy returns false when it holds no service, so the connecting tip appears only after
        // a request was actually handed to the service.
        if (LeProxy.instance.connect(mAddress)) {
            findViewById<AnimTips>(R.id.animTipsView)?.setOnClickListener(null)
            findViewById<AnimTips>(R.id.animTipsView)?.show(R.string.connecting, true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.device, menu)

        val connected = LeProxy.instance.isConnected(mAddress)
        menu?.findItem(R.id.menu_connect)?.isVisible = !connected
        menu?.findItem(R.id.menu_disconnect)?.isVisible = connected
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        if (item.itemId == R.id.menu_connect) {
            connect()
            return true
        }

        if (item.itemId == R.id.menu_disconnect) {
            LeProxy.instance.disconnect(mAddress)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback before disconnecting means this destroyed activity gets no further
        // connection events.
        LeProxy.instance.removeCallback(mBleCallBack)
        LeProxy.instance.disconnect(mAddress)
    }
}
