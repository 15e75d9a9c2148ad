/*
 * Exercises firmware updates through TTCOADActivity against two peripherals: a TI device built to
 * accept the image ID CC26x2R1, and a PHY device that switches to an OTA mode at a new address.
 * openOad walks from the scan list through the device screen to the update screen for a given
 * OADType, and pickFile answers the document picker with a named in-memory file. Tests then start
 * programming and read the outcome from the log view, the percent label, the start button's text,
 * and the writes each peripheral recorded. Extra BleCallBack instances registered on LeProxy let
 * tests act at exact points in a transfer, and each is removed before the test ends.
 */
package com.norvevik.leui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.oad.OADType;
import com.ixreno.ble.scan.LeScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import stubs.Host;
import stubs.ble.PhyOtaPeripheral;
import stubs.ble.TiOadPeripheral;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TTCOADActivityTest {
    private static final String TI = "C4:BE:84:12:34:56";
    private static final String PHY = "A4:C1:38:00:00:10";
    /**
     * The last argument is the image ID this device accepts; tiImage builds matching or
     * mismatching headers against it.
     */
    private final TiOadPeripheral ti = new TiOadPeripheral(TI, "CC2640R2 OAD", -58, "CC26x2R1");
    private final PhyOtaPeripheral phy = new PhyOtaPeripheral(PHY, "PHY6202", -73);

    @Before
    public void setUp() throws Exception {
        AppHost.prepareHost();
        AppHost.bindableService();
    }

    @After
    public void tearDown() {
        LeScanner.stopScan();
    }

    /**
     * From the scan list to the device screen, then its button for the OAD type.
     */
    static TTCOADActivity openOad(String address, OADType type) throws Exception {
        Activity scan = AppHost.launch();
        RecyclerView list = scan.findViewById(R.id.deviceListView);
        // Only one peripheral is powered in each test, so row 0 is the device at address.
        assertTrue(Host.runUntil(() -> list.getChildCount() > 0, 3000));
        list.getChildAt(0).findViewById(R.id.itemLayout).performClick();
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        // The update screen is opened only after the connection is up.
        assertTrue(Host.runUntil(() -> LeProxy.Companion.getInstance().isConnected(address), 2000));
        ((ViewGroup) ((ViewGroup) device.findViewById(R.id.frame_content)).getChildAt(0)).getChildAt(type.ordinal()).performClick();
        // As in the first step, the started intent is only recorded, and the activity is built
        // from it.
        return Robolectric.buildActivity(TTCOADActivity.class, shadowOf(device).getNextStartedActivity()).setup().get();
    }

    /**
     * The user picks a document with this name and content.
     */
    static void pickFile(Activity activity, String name, byte[] content) {
        Uri uri = Uri.parse("content://documents/" + name);
        // Both a stream and a cursor are registered for the uri: the stream supplies the content,
        // and the cursor supplies the display name.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                // Only DISPLAY_NAME is answered, at index 0; any other column reports -1, and
                // getString returns name for any index.
                return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
            }

            public String getString(int column) {
                return name;
            }

            public void close() {
            }
        });
        activity.findViewById(R.id.ivSelectFile).performClick();
        // Tapping the file icon must start ACTION_OPEN_DOCUMENT for a result, which the test
        // answers with the uri.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        // 50 ms lets the activity read the file and show its name.
        Host.runUntil(() -> false, 50);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A TI OAD image: the 44-byte header (image ID, length at 24) and a payload.
     */
    private static byte[] tiImage(String imageId, int length) {
        byte[] image = new byte[length];
        // Payload bytes from offset 44 on are i*7 truncated to a byte, so byte 44 is 308 mod 256 =
        // 52; header bytes not set below stay zero.
        for (int i = 44; i < length; i++) {
            image[i] = (byte) (i * 7);
        }
        // Copies exactly 8 ASCII bytes to offset 0, so imageId needs at least 8 characters;
        // "PHY62x2 " reaches 8 with its trailing space.
        System.arraycopy(imageId.getBytes(StandardCharsets.US_ASCII), 0, image, 0, 8);
        // The length is stored as two bytes, low byte first: 1000 gives 0xE8 at offset 24 and 0x03
        // at 25, and a length above 65535 would lose its high bits.
        image[24] = (byte) length;
        image[25] = (byte) (length >> 8);
        return image;
    }

    @Test
    public void largeMtuOadProgramsTheImageToTheEnd() throws Exception {
        ti.powerOn();
        TTCOADActivity activity = openOad(TI, OADType.large_mtu_oad);
        assertEquals("large_mtu_oad", activity.getSupportActionBar().getTitle());
        activity.findViewById(R.id.btnStart).performClick();
        // Pressing Start with no file picked only shows the select-file toast.
        assertEquals(activity.getString(R.string.oad_please_select_file), ShadowToast.getTextOfLatestToast());

        pickFile(activity, "app.bin", tiImage("CC26x2R1", 1000));
        assertEquals("app.bin", text(activity, R.id.tvFileName));
        activity.findViewById(R.id.btnStart).performClick();
        // The whole image must go within 5000 ms and end in OAD succeeded.
        assertTrue(Host.runUntil(() -> text(activity, R.id.logView).contains("OAD succeeded"), 5000));
        assertEquals("100%", text(activity, R.id.tvPercent));
        // The button's return to oad_start shows that isProgramming is false again.
        assertEquals(activity.getString(R.string.oad_start), text(activity, R.id.btnStart));
        String log = text(activity, R.id.logView);
        // 5 blocks of 240 bytes after their 4-byte block numbers
        assertEquals(5, log.split("TX ").length - 1);
        // 04 00 00 00 is the last of the five block numbers, 0 to 4, with its low byte first.
        assertTrue(log.contains("TX 04 00 00 00 "));
        // The payload-complete message must come before the success message.
        assertTrue(log.indexOf("OAD image payload download complete") < log.indexOf("OAD succeeded"));
    }

    @Test
    public void stopInterruptsProgramming() throws Exception {
        ti.powerOn();
        TTCOADActivity activity = openOad(TI, OADType.large_mtu_oad);
        // 2400 bytes make 10 blocks of 240, so fewer than 10 TX lines below shows that the
        // transfer was cut short.
        pickFile(activity, "app.bin", tiImage("CC26x2R1", 2400));
        // the user presses Stop once the third block is written
        int[] blocks = {0};
        BleCallBack stopper = new BleCallBack() {
            public void onCharacteristicWrite(String address, BluetoothGattCharacteristic c, int status) {
                if (TiOadPeripheral.IMAGE_BLOCK.equals(c.getUuid()) && ++blocks[0] == 3) {
                    // While programming, btnStart acts as Stop, so this click interrupts the
                    // transfer.
                    activity.findViewById(R.id.btnStart).performClick();
                }
            }
        };
        LeProxy.Companion.getInstance().addCallback(stopper);
        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(Host.runUntil(() -> text(activity, R.id.logView).contains("Interrupted"), 5000));
        // A further 200 ms lets any block already under way show up in the log before counting.
        Host.runUntil(() -> false, 200);
        LeProxy.Companion.getInstance().removeCallback(stopper);
        assertTrue(text(activity, R.id.logView).split("TX ").length - 1 < 10);
        assertTrue(!text(activity, R.id.logView).contains("payload download complete"));
        // The button's return to oad_start means programming has ended.
        assertEquals(activity.getString(R.string.oad_start), text(activity, R.id.btnStart));
    }

    @Test
    public void imageOfAnotherDeviceShowsTheIdentifyError() throws Exception {
        ti.powerOn();
        TTCOADActivity activity = openOad(TI, OADType.large_mtu_oad);
        // CC13x2R1 differs from the ID the device was built with, so the device refuses the header
        // and no block is sent.
        pickFile(activity, "other.bin", tiImage("CC13x2R1", 1000));
        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(Host.runUntil(() -> text(activity, R.id.logView).contains("Invalid image ID received"), 5000));
        assertTrue(!text(activity, R.id.logView).contains("TX "));
        // the refused header ends preparation, so Start with a good image prepares again
        pickFile(activity, "app.bin", tiImage("CC26x2R1", 2000));
        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(Host.runUntil(() -> text(activity, R.id.logView).contains("OAD succeeded"), 5000));
        assertEquals("100%", text(activity, R.id.tvPercent));
    }

    @Test
    public void resetCommandIsWrittenAsHexOrTextAndRememberedWithTheFile() throws Exception {
        ti.powerOn();
        TTCOADActivity activity = openOad(TI, OADType.large_mtu_oad);
        // The reset row is visible because this device offers the reset service.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutReset).getVisibility());
        pickFile(activity, "app.bin", tiImage("CC26x2R1", 100));
        EditText command = activity.findViewById(R.id.edtResetCMD);
        command.setText("01 02");
        // 01 02 is taken as hex and logged as the bytes 01 02.
        activity.findViewById(R.id.btnReset).performClick();
        assertTrue(Host.runUntil(() -> text(activity, R.id.logView).contains("Write reset command: 01 02"), 2000));
        command.setText("go!");
        activity.findViewById(R.id.btnReset).performClick();
        // go! is not hex, so its text is sent as bytes: g, o and ! are 67, 6F and 21.
        assertTrue(Host.runUntil(() -> text(activity, R.id.logView).contains("Write reset command: 67 6F 21"), 2000));
        assertTrue(ti.received.contains(TiOadPeripheral.RESET + ":676F21"));

        // A new activity built from the same intent must restore the last reset command and file
        // name.
        TTCOADActivity again = Robolectric.buildActivity(TTCOADActivity.class, activity.getIntent()).setup().get();
        Host.runUntil(() -> false, 50);
        assertEquals("go!", text(again, R.id.edtResetCMD));
        assertEquals("app.bin", text(again, R.id.tvFileName));
    }

    private static int blockWrites(PhyOtaPeripheral device) {
        // Counts the writes the device recorded on its BLOCK characteristic, matched by the UUID
        // prefix of each characteristic:hex entry.
        return (int) device.received.stream().filter(w -> w.startsWith(PhyOtaPeripheral.BLOCK.toString())).count();
    }

    @Test
    public void phyOtaSwitchesTheDeviceToOtaModeAndProgramsTheImage() throws Exception {
        phy.powerOn();
        TTCOADActivity activity = openOad(PHY, OADType.phy6202_oad);
        pickFile(activity, "phy.bin", tiImage("PHY62x2 ", 1000));
        activity.findViewById(R.id.btnStart).performClick();
        // otaMode gives the peripheral as it appears after the switch, at an address one higher
        // than PHY.
        PhyOtaPeripheral ota = phy.otaMode();
        assertEquals("A4:C1:38:00:00:11", ota.getAddress());
        // the reboot command ends the update, once the device has checked the image's CRC
        assertTrue(Host.runUntil(() -> ota.received.contains(PhyOtaPeripheral.COMMAND + ":04"), 10000));
        // The 1000-byte image arrives in exactly 50 block writes.
        assertEquals(50, blockWrites(ota));
        // The first write to the OTA device is the 013200 command, and the switch command 0102
        // went to the original address.
        assertEquals(PhyOtaPeripheral.COMMAND + ":013200", ota.received.get(0));
        assertTrue(phy.received.contains(PhyOtaPeripheral.COMMAND + ":0102"));
        assertEquals("100%", text(activity, R.id.tvPercent));
        assertEquals(activity.getString(R.string.oad_start), text(activity, R.id.btnStart));
    }

    @Test
    public void phyBlockRequestDuringTheHeaderWriteIsAnsweredOnceItCompletes() throws Exception {
        phy.powerOn();
        TTCOADActivity activity = openOad(PHY, OADType.phy6202_oad);
        pickFile(activity, "phy.bin", tiImage("PHY62x2 ", 1000));
        PhyOtaPeripheral ota = phy.otaMode();
        // the device asks for the first block before the header's write has completed
        BleCallBack earlyRequest = new BleCallBack() {
            public void onCharacteristicChanged(String address, BluetoothGattCharacteristic c) {
                // When a NOTIFY value starting with 0x81 reaches the callbacks, the device is made
                // to send 0x84 at once, from inside the callback.
                if (PhyOtaPeripheral.NOTIFY.equals(c.getUuid()) && c.getValue()[0] == (byte) 0x81) {
                    ota.respond((byte) 0x84);
                }
            }
        };
        LeProxy.Companion.getInstance().addCallback(earlyRequest);
        activity.findViewById(R.id.btnStart).performClick();
        // The result is kept so the callback can be removed before asserting.
        boolean rebooted = Host.runUntil(() -> ota.received.contains(PhyOtaPeripheral.COMMAND + ":04"), 10000);
        LeProxy.Companion.getInstance().removeCallback(earlyRequest);
        assertTrue(rebooted);
        // The early request must be answered once only: still exactly 50 block writes, none
        // doubled or missed.
        assertEquals(50, blockWrites(ota));
    }

    @Test
    public void unknownPhyResponseStopsProgramming() throws Exception {
        phy.powerOn();
        TTCOADActivity activity = openOad(PHY, OADType.phy6202_oad);
        pickFile(activity, "phy.bin", tiImage("PHY62x2 ", 1000));
        PhyOtaPeripheral ota = phy.otaMode();
        BleCallBack errorOnThirdBlock = new BleCallBack() {
            public void onCharacteristicWrite(String address, BluetoothGattCharacteristic c, int status) {
                // When the third block write completes, the device sends 0x7F, a response the
                // updater does not recognise.
                if (PhyOtaPeripheral.BLOCK.equals(c.getUuid()) && blockWrites(ota) == 3) {
                    ota.respond((byte) 0x7F);
                }
            }
        };
        LeProxy.Companion.getInstance().addCallback(errorOnThirdBlock);
        activity.findViewById(R.id.btnStart).performClick();
        // Waits for the third block, then 500 ms more so that any later writes would be counted.
        assertTrue(Host.runUntil(() -> blockWrites(ota) >= 3, 10000));
        Host.runUntil(() -> false, 500);
        LeProxy.Companion.getInstance().removeCallback(errorOnThirdBlock);
        // Fewer than 6 block writes shows that programming stopped soon after the error, and no
        // reboot command was sent.
        assertTrue(blockWrites(ota) < 6);
        assertTrue(!ota.received.contains(PhyOtaPeripheral.COMMAND + ":04"));
    }
}
