/*
 * Runs the device screen end to end under Robolectric. A tap on the single scanned row starts
 * DeviceActivity for the Thermo peripheral, which shows a connecting tip, connects, and exposes
 * its link state through the options menu. The menu helper rebuilds the menu on each call, so
 * polling it with Host.runUntil follows state changes. The test then toggles the link from the
 * menu, recreates the activity, and checks that destroying it drops the connection.
 */
package com.norvevik.leui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.ble.scan.LeScanner;
import com.norvevik.leui.widget.AnimTips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;
import stubs.ble.BlePeripheral;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    /**
     * Only one peripheral is powered, so the scan list settles at exactly one row.
     */
    private final BlePeripheral device = new BlePeripheral("00:00:00:00:00:0A", "Thermo", -60);

    @Before
    public void setUp() throws Exception {
        AppHost.prepareHost();
        AppHost.bindableService();
        device.powerOn();
    }

    @After
    public void tearDown() {
        // Stops the scan begun by launching the scan screen so it does not carry into the next
        // test; LeScanner is reached statically, not through an activity.
        LeScanner.stopScan();
    }

    /**
     * The visible items of the menu that the activity makes now.
     */
    private static String menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Hidden items add nothing to the string, so comparing the result with one title also
        // checks that the other items are hidden.
        StringBuilder visible = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            visible.append(menu.getItem(i).isVisible() ? menu.getItem(i).getTitle() : "");
        }
        return visible.toString();
    }

    @Test
    public void tapOpensDeviceScreenWhichConnectsShowsStateInMenuAndDisconnectsOnLeave() throws Exception {
        Activity scan = AppHost.launch();
        RecyclerView list = scan.findViewById(R.id.deviceListView);
        // Waits up to 3000 ms for the peripheral's row; runUntil returns whether the condition
        // became true in time.
        assertTrue(Host.runUntil(() -> list.getChildCount() == 1, 3000));
        list.getChildAt(0).findViewById(R.id.itemLayout).performClick();
        // Under Robolectric the click only records the started intent; the test checks its target
        // and builds DeviceActivity from it.
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        DeviceActivity activity = controller.get();
        // The action bar title comes from the advertised name Thermo.
        assertEquals("Thermo", activity.getSupportActionBar().getTitle());
        AnimTips tips = activity.findViewById(R.id.animTipsView);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(activity.getString(R.string.connecting), tips.getText().toString());
        // Once connected, the menu offers only Disconnect, and the peripheral's own isConnected
        // confirms the link from its side.
        assertTrue(Host.runUntil(() -> menu(activity).equals("Disconnect"), 2000));
        assertTrue(device.isConnected());

        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        assertTrue(Host.runUntil(() -> menu(activity).equals("Connect"), 2000));
        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        assertTrue(Host.runUntil(() -> menu(activity).equals("Disconnect"), 2000));

        // a recreated screen (a rotation) keeps its one restored fragment
        controller.recreate();
        // After recreate the fragment manager holds one fragment, the restored one, rather than a
        // restored fragment plus a new one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        controller.pause().stop().destroy();
        // Destroying the screen must leave the peripheral disconnected within 2000 ms.
        assertTrue(Host.runUntil(() -> !device.isConnected(), 2000));
    }
}
