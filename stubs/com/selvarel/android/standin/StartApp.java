/*
 * The start: runs the app as its user would, under Robolectric (the host). A phone with Bluetooth
 * on and BLE present, a stand-in alarm clock (StandInAlarmClock) powered on nearby; it launches the
 * launcher named by the system property start.launcher (default tcl_alarm's DeviceListActivity),
 * pairs the clock through the screens as a user does, and for the list, the pairing popup and the
 * box screen prints the text shown and saves a screenshot to target/start-<package>-<screen>.png.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

        // A BLE Alarm Clock with a sensor nearby and switched on: firmware 2.1.0 for tcl_alarm,
        // 1.2.0 (the record layout the older generation reads) for alarmbox.
        boolean alarmbox = launcher.startsWith("com.selvarel.android.alarmbox.");
        StandInAlarmClock clock = new StandInAlarmClock("C4:BE:84:5A:87:01", 2, alarmbox ? 1 : 2, alarmbox ? 2 : 1, 0, false);
        clock.setBatteryLevel(80);
        clock.setConditions(21.5, 45);
        clock.powerOn();

        Class<? extends Activity> cls = Class.forName(launcher).asSubclass(Activity.class);
        ActivityController<? extends Activity> listScreen = Robolectric.buildActivity(cls).setup();
        Activity list = listScreen.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        show(list, "list");

        // The user pairs the clock: tcl_alarm lists it in the popup of its last row, alarmbox in
        // its own list.
        ListView rows = list.findViewById(list.getResources().getIdentifier("list", "id", list.getPackageName()));
        tap(rows, rows.getAdapter().getCount() - 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            show(list, "popup");
            tap(popup.getContentView().findViewById(
                    list.getResources().getIdentifier("popup_scanner_listView", "id", list.getPackageName())), 0);
        }
        Intent next = shadowOf(list).getNextStartedActivity();
        listScreen.pause();
        Activity box = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        listScreen.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        show(box, "box");
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Prints the screen's texts and saves it to target/start-<package>-<name>.png. */
    private static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("title: " + activity.getTitle());
        printTexts(decor);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            decor = popup.getContentView();
            printTexts(decor);
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        int w = activity.getResources().getDisplayMetrics().widthPixels, h = activity.getResources().getDisplayMetrics().heightPixels;
        if (decor.getWidth() == 0 || decor.getHeight() == 0 || decor.getHeight() > h) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String pkg = activity.getClass().getPackage().getName();
        File png = new File(System.getProperty("basedir", "."),
                "target/start-" + pkg.substring(pkg.lastIndexOf('.') + 1) + "-" + name + ".png");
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
