package com.example.user.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
    static MainActivity launch(Intent intent) {
        MainActivity activity = build(intent, 0x20000).setup().get();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view(), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        renderer.onDrawFrame(null);
        return activity;
    }

    static GLSurfaceView view() {
        return ReflectionHelpers.getStaticField(MainActivity.class, "glSurfaceView");
    }

    static void frame() {
        ((GLSurfaceView.Renderer) ReflectionHelpers.getField(view(), "mRenderer")).onDrawFrame(null);
    }
}
