/*
 * The start: runs the app as its user would, under Robolectric (the host). A phone with Bluetooth
 * on and BLE present, a stand-in alarm clock (StandInAlarmClock) powered on nearby; it launches the
 * launcher named by the system property start.launcher (default tcl_alarm's DeviceListActivity),
 * prints the text the screen shows and saves a screenshot to target/start-<package>-<activity>.png.
 * Run with: mvn -q -B test -Pstart [-Dstart.launcher=com.selvarel.android.alarmbox.DeviceListActivity]
 */
package com.selvarel.android.standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String launcher = System.getProperty("start.launcher", "com.selvarel.android.tcl_alarm.DeviceListActivity");
        Application app = RuntimeEnvironment.getApplication();

        // The phone: Bluetooth on, BLE present, the app's permissions granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        bindServices(app);

        // A BLE Alarm Clock, firmware 2.1.0, nearby and switched on.
        StandInAlarmClock clock = new StandInAlarmClock("C4:BE:84:5A:87:01", 2, 2, 1, 0, false);
        clock.setBatteryLevel(80);
        clock.setConditions(21.5, 45);
        clock.powerOn();

        Class<? extends Activity> cls = Class.forName(launcher).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + launcher + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("title: " + activity.getTitle());
        printTexts(decor);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String pkg = cls.getPackage().getName();
        File png = new File(System.getProperty("basedir", "."),
                "target/start-" + pkg.substring(pkg.lastIndexOf('.') + 1) + "-" + cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** As the system does: each service of the manifest is created once and handed to whoever binds it. */
    private static void bindServices(Application app) throws Exception {
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        if (services == null) return;
        for (ServiceInfo info : services) {
            try {
                Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
                Intent intent = new Intent(app, cls);
                Service service = Robolectric.buildService(cls, intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                System.out.println("service not built yet: " + info.name);
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
