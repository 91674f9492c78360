package com.example.user.myapplication;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * The start: mvn test -Dtest=Start [-Dcontent=DIR] -Dgx=LAT -Dgy=LON [-Dfl=1 -Dnamemap=NAME].
 * Puts the map content into external storage, starts MainActivity and prints what it opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String content = System.getProperty("content");
        Device.putContent(content == null ? Device.sample() : Paths.get(content).toAbsolutePath());
        Intent intent = Device.intent(Double.parseDouble(System.getProperty("gx", "1")),
                Double.parseDouble(System.getProperty("gy", "1")))
                .putExtra("fl", Double.parseDouble(System.getProperty("fl", "0")))
                .putExtra("namemap", System.getProperty("namemap"));
        Device.launch(intent);
        System.out.println("map folder: " + OpenGLRenderer.path);
        System.out.println("tiles: " + OpenGLRenderer.imgcount + ", columns: " + (OpenGLRenderer.lastColumn + 1)
                + ", rows: " + OpenGLRenderer.rowCount);
        System.out.println("scale: " + MainActivity.scaleText.getText());
    }
}
