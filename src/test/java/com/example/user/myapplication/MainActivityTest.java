/*
 * Robolectric tests that drive MainActivity through the Device helpers and check its outcome by
 * reading static fields of OpenGLRenderer and MainActivity, button images, toasts and the map
 * folder's points.txt. Before every test the sample content is copied into external storage. Each
 * test then launches the activity, which also plays one surface-created, surface-changed and
 * draw-frame pass, and feeds it GPS fixes, touches, clicks and extra frames. Because the checked
 * state lives in static fields, each assertion reads them right after the launch or event that set
 * them. A launch must come before any touch or frame, since Device.view reads the static
 * glSurfaceView that the launch fills.
 */
package com.example.user.myapplication;

import static com.example.user.myapplication.Device.event;
import static com.example.user.myapplication.Device.fix;
import static com.example.user.myapplication.Device.tap;
import static com.example.user.myapplication.Device.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resources folder returned by putContent, external storage plus DIR_SD plus "/resources";
     * points(name) reads each map's points file from it.
     */
    private Path maps;

    @Before
    public void putMaps() throws Exception {
        maps = Device.putContent(Device.sample());
    }

    /**
     * Centre 56.01, 38.02 with fl 1.0 plus namemap, the extras under which opensTheNamedMap
     * expects the named folder rather than the nearest one.
     */
    private static ActivityController<MainActivity> open(String name) {
        return Device.launch(Device.intent(56.01, 38.02).putExtra("fl", 1.0).putExtra("namemap", name));
    }

    /**
     * Resource id the button's current drawable was created from, so it can be compared with
     * R.drawable constants.
     */
    private static int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Found by position, the first child of the third child under android.R.id.content; if that
     * view order changes, the cast fails or returns another button.
     */
    private static ImageButton target(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ImageButton) ((ViewGroup) content.getChildAt(2)).getChildAt(0);
    }

    /**
     * One float per line, so each point takes two lines, x then y, as addsPointsUpToTwenty shows
     * with 40 lines for 20 points.
     */
    private List<String> points(String name) throws Exception {
        return Files.readAllLines(maps.resolve(name + ".kmz/points.txt"));
    }

    @Test
    public void opensTheNearestMapOnEveryLaunch() {
        // No fl or namemap extras, so the map is chosen from the centre alone; path is static and
        // each launch overwrites it.
        Device.launch(Device.intent(56.02, 38.04));
        assertTrue(OpenGLRenderer.path.endsWith("/north.kmz"));
        // farther from south's corner than the first centre was from north's
        Device.launch(Device.intent(50.0, 38.0));
        assertTrue(OpenGLRenderer.path.endsWith("/south.kmz"));
    }

    @Test
    public void opensTheNamedMap() {
        open("south");
        assertTrue(OpenGLRenderer.path.endsWith("/south.kmz"));
    }

    @Test
    public void showsTheTilesInColumnsAndRows() {
        open("north");
        // Four tiles laid out as 2 columns by 2 rows; lastColumn is an index, hence the +1.
        assertEquals(4, OpenGLRenderer.imgcount);
        assertEquals(2, OpenGLRenderer.lastColumn + 1);
        assertEquals(2, OpenGLRenderer.rowCount);
        // one tile is 0.02 degrees of longitude by 0.01 of latitude at 56 N
        assertEquals(1243.4, OpenGLRenderer.fdistance, 1);
        assertEquals(1111.9, OpenGLRenderer.fdistancelat, 1);
        // sorted by west edge, then north edge down: column 0 rows 0, 1, then column 1
        double[][] boxes = {{56.02, 56.01, 38.02, 38.0}, {56.01, 56.0, 38.02, 38.0},
                {56.02, 56.01, 38.04, 38.02}, {56.01, 56.0, 38.04, 38.02}};
        // Each row holds north edge, south edge, east edge, west edge of one tile.
        assertArrayEquals(boxes, OpenGLRenderer.boxes);
        // 30 floats per tile, the first two being the tile's first corner: tile i sits at column i
        // / 2 and row i % 2, e.g. i = 3 gives x = 1243.4, y = −1111.9.
        for (int i = 0; i < 4; i++) {
            assertEquals(i / 2 * OpenGLRenderer.fdistance, OpenGLRenderer.vertices[i * 30], 0.01);
            assertEquals(-(i % 2) * OpenGLRenderer.fdistancelat, OpenGLRenderer.vertices[i * 30 + 1], 0.01);
        }
        int[] textures = ReflectionHelpers.getField(Device.renderer(), "texture");
        assertEquals(7, textures.length);
        for (int t : textures) assertTrue(t != 0);
        // The camera starts on the corner shared by all four tiles, the middle of the 2 × 2 grid.
        assertEquals(OpenGLRenderer.fdistance, OpenGLRenderer.eyeX, 0.01);
        assertEquals(-OpenGLRenderer.fdistancelat, OpenGLRenderer.eyeY, 0.01);
    }

    @Test
    public void tracksThePositionAndTheHeading() {
        open("north");
        fix(LocationManager.GPS_PROVIDER, 56.01, 38.02);
        // A first GPS fix inside the map sets fgeo to 1.
        assertEquals(1, OpenGLRenderer.fgeo);
        // The fix is one tile east and one tile south of the north-west corner, so xf = fdistance
        // and yf = fdistancelat, with yf kept positive.
        assertEquals(OpenGLRenderer.fdistance, OpenGLRenderer.xf, 0.1);
        assertEquals(OpenGLRenderer.fdistancelat, OpenGLRenderer.yf, 3);
        // south-east: about 111 m south and 19 m east a fix
        Device.frame();
        float previous = 0;
        // previous keeps xf as it was before the last of the three fixes.
        for (int k = 1; k <= 3; k++) {
            previous = OpenGLRenderer.xf;
            fix(LocationManager.GPS_PROVIDER, 56.01 - 0.001 * k, 38.02 + 0.0003 * k);
        }
        assertEquals(189f, OpenGLRenderer.anglef, 0);
        // the next frame moves the mark one step from the previous fix toward this one
        Device.frame();
        assertTrue(OpenGLRenderer.bufxf > previous && OpenGLRenderer.bufxf < OpenGLRenderer.xf);
        // a steep move, less than one step east: the mark ends on the fix
        fix(LocationManager.GPS_PROVIDER, 56.006, 38.02091);
        // Sixty frames are enough for the mark to finish its steps; bufx must then equal x
        // exactly.
        for (int k = 0; k < 60; k++) Device.frame();
        assertEquals(OpenGLRenderer.x, OpenGLRenderer.bufx, 0);
    }

    @Test
    public void ignoresAFirstFixOffTheMapAndOtherProviders() {
        open("north");
        // A NETWORK_PROVIDER fix leaves fgeo at 0, and so does a GPS fix at 55.0, south of the
        // map's 56.0–56.02 span.
        fix(LocationManager.NETWORK_PROVIDER, 56.01, 38.02);
        assertEquals(0, OpenGLRenderer.fgeo);
        fix(LocationManager.GPS_PROVIDER, 55.0, 38.02);
        assertEquals(0, OpenGLRenderer.fgeo);
    }

    @Test
    public void centresOnTheMarkUntilTheMapIsTouched() {
        MainActivity activity = open("north").get();
        fix(LocationManager.GPS_PROVIDER, 56.015, 38.01);
        Device.frame();
        // The target click centres the camera on the mark: eyeX = xf and eyeY = −yf after the next
        // frame.
        target(activity).performClick();
        Device.frame();
        assertEquals(OpenGLRenderer.xf, OpenGLRenderer.eyeX, 0.01);
        assertEquals(-OpenGLRenderer.yf, OpenGLRenderer.eyeY, 0.01);
        // After a tap on the map the camera no longer follows; the new fix is 0.02° east, about
        // 1243 m, so eyeX stays far from xf.
        tap(540, 960);
        fix(LocationManager.GPS_PROVIDER, 56.012, 38.03);
        Device.frame();
        assertTrue(Math.abs(OpenGLRenderer.xf - OpenGLRenderer.eyeX) > 100);
    }

    @Test
    public void aDragPansTheCamera() {
        open("north");
        // Half of the 1080-pixel width spans right, so one pixel is right / 540 units.
        float x = OpenGLRenderer.eyeX, y = OpenGLRenderer.eyeY, perPixel = OpenGLRenderer.right / 540;
        touch(event(MotionEvent.ACTION_DOWN, 500, 500), event(MotionEvent.ACTION_MOVE, 400, 700),
                event(MotionEvent.ACTION_UP, 400, 700));
        // The finger moved 100 px left and 200 px down, so eyeX grows by 100 px and eyeY by 200 px
        // worth of units.
        assertEquals(x + 100 * perPixel, OpenGLRenderer.eyeX, 0.01);
        assertEquals(y + 200 * perPixel, OpenGLRenderer.eyeY, 0.01);
    }

    private static void pinch(float from, float to) {
        // Pointer index 1 in the action bits makes this ACTION_POINTER_DOWN for the second finger;
        // both fingers sit on y = 960, symmetric about x = 540, first from and then to pixels
        // apart.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(event(second, 540 - from / 2, 960, 540 + from / 2, 960),
                event(MotionEvent.ACTION_MOVE, 540 - from / 2, 960, 540 + from / 2, 960),
                event(MotionEvent.ACTION_MOVE, 540 - to / 2, 960, 540 + to / 2, 960));
    }

    @Test
    public void aPinchZoomsWithinItsLimits() {
        open("north");
        // The first finger goes down here so that pinch's pointer-down event is the second finger.
        touch(event(MotionEvent.ACTION_DOWN, 440, 960));
        float right = OpenGLRenderer.right;
        pinch(200, 400);
        // Spreading 200 px wider shrinks right by 200 px worth: right − right / 540 × 200; the
        // scale text shows the full width, 2 × (int) right metres.
        assertEquals(right - right / 540 * 200, OpenGLRenderer.right, 0.01);
        assertEquals(2 * (int) OpenGLRenderer.right + " m", MainActivity.scaleText.getText().toString());
        // Ten narrowing pinches stop at the upper limit, right = 10000, shown as "20000 m"; one
        // wide pinch then stops at the lower limit of 25, "50 m".
        for (int i = 0; i < 10; i++) pinch(400, 2);
        assertEquals(10000f, OpenGLRenderer.right, 0);
        assertEquals("20000 m", MainActivity.scaleText.getText().toString());
        pinch(2, 1000);
        assertEquals(25f, OpenGLRenderer.right, 0);
        assertEquals("50 m", MainActivity.scaleText.getText().toString());
    }

    @Test
    public void theRulerMeasuresFromTheMarkAfterTheFirstFix() {
        open("north");
        MainActivity.rulerButton.performClick();
        assertEquals(R.drawable.rul1, image(MainActivity.rulerButton));
        // Before any fix the ruler click only changes the image to rul1 and leaves checkdtm at 0.
        assertEquals(0, OpenGLRenderer.checkdtm);
        fix(LocationManager.GPS_PROVIDER, 56.015, 38.01);
        MainActivity.rulerButton.performClick();
        assertEquals(R.drawable.rul3, image(MainActivity.rulerButton));
        // After a fix the tap ends the measurement at the screen centre; the text is the truncated
        // distance from (xf, −yf) to that centre.
        tap(540, 960);
        float centreX = OpenGLRenderer.centerX, centreY = OpenGLRenderer.centerY;
        int metres = (int) Math.hypot(OpenGLRenderer.xf - centreX, -OpenGLRenderer.yf - centreY);
        assertTrue(metres > 500);
        assertEquals(metres + " m", MainActivity.distanceText.getText().toString());
        assertEquals(R.drawable.rul4, image(MainActivity.rulerButton));
        assertEquals(1, OpenGLRenderer.checkdtmdraw);
        // The ruler's vertex data follows the tile floats; offset 35 past them holds centreX.
        assertEquals(centreX, OpenGLRenderer.vertices[OpenGLRenderer.imgcount * 30 + 35], 0.01);
        // A third click clears the text, resets the image to rul1 and stops the ruler drawing.
        MainActivity.rulerButton.performClick();
        assertEquals("", MainActivity.distanceText.getText().toString());
        assertEquals(R.drawable.rul1, image(MainActivity.rulerButton));
        assertEquals(0, OpenGLRenderer.checkdtmdraw);
    }

    private static void addPoint(float x, float y) {
        // One click selects adding (image point3); removePoint clicks twice for removing (point4),
        // matching buttonsShowTheirPressedAndModeImages.
        MainActivity.pointButton.performClick();
        tap(x, y);
    }

    @Test
    public void addsPointsUpToTwenty() throws Exception {
        open("north");
        addPoint(540, 960);
        assertEquals(1, OpenGLRenderer.pointcount);
        assertEquals(1, OpenGLRenderer.checkpointdraw);
        assertEquals(Arrays.asList(Float.toString(OpenGLRenderer.centerX), Float.toString(OpenGLRenderer.centerY)),
                points("north"));
        // Point vertex data starts 40 floats after the tiles, its first x being centerX − 40.
        assertEquals(OpenGLRenderer.centerX - 40, OpenGLRenderer.vertices[OpenGLRenderer.imgcount * 30 + 40], 0.01);
        // Nineteen more points at x = 50 … 950 make 20; the next tap is refused with a toast, and
        // both the count and the file stay at 20 points.
        for (int i = 1; i < 20; i++) addPoint(50 * i, 960);
        assertEquals(20, OpenGLRenderer.pointcount);
        addPoint(100, 100);
        assertEquals("20 штук вполне достаточно", ShadowToast.getTextOfLatestToast());
        assertEquals(20, OpenGLRenderer.pointcount);
        assertEquals(40, points("north").size());
    }

    private static void removePoint(float x, float y) {
        MainActivity.pointButton.performClick();
        MainActivity.pointButton.performClick();
        tap(x, y);
    }

    @Test
    public void removesOnlyTheNearestPointNearTheTouch() throws Exception {
        open("north");
        addPoint(540, 960);
        addPoint(100, 200);
        List<String> second = points("north").subList(2, 4);
        // A tap 10 px from the first point removes it; the file and pointArr[0] then hold only the
        // second point.
        removePoint(530, 950);
        assertEquals(1, OpenGLRenderer.pointcount);
        assertEquals(second, points("north"));
        float[][] kept = ReflectionHelpers.getStaticField(OpenGLRenderer.class, "pointArr");
        assertEquals(second.get(0), Float.toString(kept[0][0]));
        assertEquals(kept[0][0] - 40, OpenGLRenderer.vertices[OpenGLRenderer.imgcount * 30 + 40], 0.01);
        // A tap far from the remaining point removes nothing.
        removePoint(1000, 1800);
        assertEquals(1, OpenGLRenderer.pointcount);
        assertEquals(second, points("north"));
    }

    @Test
    public void opensTheFolderWithItsPointsOrAnEmptyPointsFile() throws Exception {
        Files.write(maps.resolve("north.kmz/points.txt"), Arrays.asList("100.0", "-200.0", "300.0", "-400.0"));
        open("north");
        assertEquals(2, OpenGLRenderer.pointcount);
        assertEquals(1, OpenGLRenderer.checkpointdraw);
        // The second point's vertex data starts 30 floats later, at offset 70: 300 − 40 = 260 and
        // −400 + 40 = −360.
        assertEquals(260f, OpenGLRenderer.vertices[OpenGLRenderer.imgcount * 30 + 70], 0);
        assertEquals(-360f, OpenGLRenderer.vertices[OpenGLRenderer.imgcount * 30 + 71], 0);
        // Opening south leaves an empty points.txt, which readAllLines reads as zero lines.
        open("south");
        assertEquals(0, OpenGLRenderer.pointcount);
        assertEquals(0, points("south").size());
    }

    @Test
    public void buttonsShowTheirPressedAndModeImages() {
        MainActivity activity = open("north").get();
        ImageButton target = target(activity);
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals(R.drawable.targ2, image(target));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(R.drawable.targ1, image(target));
        MainActivity.rulerButton.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals(R.drawable.rul2, image(MainActivity.rulerButton));
        MainActivity.rulerButton.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(R.drawable.rul1, image(MainActivity.rulerButton));
        MainActivity.pointButton.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals(R.drawable.point2, image(MainActivity.pointButton));
        MainActivity.pointButton.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.point3, image(MainActivity.pointButton));
        MainActivity.pointButton.performClick();
        assertEquals(R.drawable.point4, image(MainActivity.pointButton));
        MainActivity.pointButton.performClick();
        assertEquals(R.drawable.point1, image(MainActivity.pointButton));
    }

    @Test
    public void withoutOpenGlEs2ItFinishesBeforeAnyGlView() {
        // 0x10000 reports OpenGL ES 1.0; only create runs, and the activity must finish with a
        // toast before adding any view.
        MainActivity activity = Device.build(Device.intent(56.01, 38.02), 0x10000).create().get();
        assertEquals("OpenGL ES 2.0 is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void pauseStopsLocationUpdatesAndResumeRestartsThem() {
        ActivityController<MainActivity> controller = open("north");
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Pausing removes every location listener; resuming registers one GPS listener again
        // without finishing.
        controller.pause();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertFalse(controller.get().isFinishing());
    }
}
