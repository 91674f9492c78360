package com.example.user.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Plays the device's part for the start and the tests under Robolectric: the map content on
 * external storage, the OpenGL ES version, the location permission, and the GL thread that calls
 * the renderer.
 */
final class Device {
    static final int WIDTH = 1080, HEIGHT = 1920;

    /** Copies the folder content (holding KMZViewerContent) into external storage. */
    static Path putContent(Path content) throws IOException {
        Path root = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(content)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(content.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return root.resolve(MainActivity.DIR_SD + "/resources");
    }

    /** The sample content that ships with the tests. */
    static Path sample() throws Exception {
        return Paths.get(Device.class.getResource("/" + MainActivity.DIR_SD).toURI()).getParent();
    }

    static Intent intent(double gx, double gy) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, MainActivity.class).putExtra("gx", gx).putExtra("gy", gy);
    }

    /** Reports OpenGL ES glEsVersion and grants location; the controller is not yet created. */
    static ActivityController<MainActivity> build(Intent intent, int glEsVersion) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** Starts MainActivity as a device with OpenGL ES 2.0 would and plays the GL thread's part. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = build(intent, 0x20000).setup();
        GLSurfaceView.Renderer renderer = renderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        renderer.onDrawFrame(null);
        return controller;
    }

    static GLSurfaceView view() {
        return ReflectionHelpers.getStaticField(MainActivity.class, "glSurfaceView");
    }

    /** The renderer MainActivity handed to its GLSurfaceView. */
    static GLSurfaceView.Renderer renderer() {
        return ReflectionHelpers.getField(view(), "mRenderer");
    }

    static void frame() {
        renderer().onDrawFrame(null);
    }

    /** A GPS fix from the given provider, as the device's location service sends it. */
    static void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // the app asks for a fix at most every 2 s
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(LocationManager.GPS_PROVIDER, location);
        ShadowLooper.idleMainLooper();
    }

    /** A touch event at the given x, y pairs, one pair a finger; action may carry a pointer index. */
    static MotionEvent event(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Sends the events to the map view. */
    static void touch(MotionEvent... events) {
        for (MotionEvent e : events) view().dispatchTouchEvent(e);
    }

    /** One finger down and up at x, y on the map. */
    static void tap(float x, float y) {
        touch(event(MotionEvent.ACTION_DOWN, x, y), event(MotionEvent.ACTION_UP, x, y));
    }
}
