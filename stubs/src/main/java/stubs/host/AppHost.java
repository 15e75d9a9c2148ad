/*
 * STAND-IN for the Android device that hosts the app: starts the app in Robolectric as Android
 * would. It creates the launcher activity that the app's manifest names, binds the manifest's service
 * for the app, with Bluetooth on, permissions granted and two BLE peripheral stand-ins advertising,
 * lets the scan run, then prints the texts of the visible views and writes a screenshot PNG (path in
 * the system property "screenshot"). Run by the README's start command, through JUnitCore.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import stubs.Host;
import stubs.ble.PhyOtaPeripheral;
import stubs.ble.TiOadPeripheral;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Bluetooth on and the app's permissions granted.
     */
    public static void prepareHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Creates the service that the manifest names, for the app's bindService to get its binder.
     */
    @SuppressWarnings("unchecked")
    public static Service bindableService() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services[0].name;
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
        Service service = Robolectric.buildService(serviceClass).create().get();
        ComponentName component = new ComponentName(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent().setComponent(component)));
        return service;
    }

    /**
     * Creates, starts and resumes the launcher activity, as a tap on the app's icon does.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        prepareHost();
        new TiOadPeripheral("C4:BE:84:12:34:56", "CC2640R2 OAD", -58, "CC26x2R1").powerOn();
        new PhyOtaPeripheral("A4:C1:38:00:00:10", "PHY6202", -73).powerOn();
        bindableService();
        Activity activity = launch();
        Host.runUntil(() -> false, 6000);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName() + ":");
        printTexts(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            System.out.println("No screenshot: " + e);
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
