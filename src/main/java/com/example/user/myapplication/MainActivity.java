/*
 * Displays a map in a GLSurfaceView drawn by OpenGLRenderer, with overlay controls for
 * recentering, a distance ruler and placing points, plus scale and distance labels. The map path
 * comes from the intent, as a named .kmz when extra fl is nonzero. Otherwise selectnearestmap
 * picks the .kml folder nearest the intent's center. One-finger drags pan and two-finger pinches
 * zoom through OpenGLRenderer's static matrix methods. Ruler and point modes are handshakes over
 * static flags shared by the button listeners, onTouch and the renderer. GPS fixes, requested in
 * onResume and dropped in onPause, are passed to OpenGLRenderer.getxy.
 */
package com.example.user.myapplication;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnTouchListener {
    /**
     * Static so godrawframe can request frames without an instance; it is set in onCreate, so
     * godrawframe needs onCreate to have run.
     */
    private static GLSurfaceView glSurfaceView;
    View.OnClickListener centrmark;
    /**
     * Shared by the button listeners and onTouch, which each swap its drawable to show the current
     * point mode.
     */
    static ImageButton pointButton;
    static ImageButton rulerButton;
    /**
     * Change in finger spacing between two pinch samples, passed to createProjectionMatrix.
     */
    float res;
    /**
     * Index of the pointer lifted in the last ACTION_POINTER_UP; 0 or 1 decides which finger's
     * position becomes the pan origin.
     */
    int pointerUpIndex = 0;
    int downPI = 0;
    /**
     * Path handed to the renderer: a .kmz file built from the intent's map name, or the folder of
     * the nearest .kml chosen by selectnearestmap. It stays empty if neither sets it.
     */
    static String mapPath="";
    /**
     * Center coordinates read from intent extras gx and gy, default 1; selectnearestmap measures
     * distances from them.
     */
    static double centerLatitude;
    static double centerLongitude;
    float down2x, down2y;
    /**
     * Last position of the second pointer during a pinch, reused as the pan origin when the first
     * pointer lifts.
     */
    float move2x, move2y;
    static TextView scaleText;
    static TextView distanceText;
    /**
     * Intent extra fl; 0, also the default, means pick the nearest map automatically.
     */
    static double flag;
    /**
     * Distance in pixels between the two pinch pointers; an oldd of 0 means no previous sample
     * exists, so no zoom step is taken.
     */
    float oldd, newd;
    float movex;
    float movey;
    boolean inTouch = false;
    /**
     * Point button state: 0 idle, 1 armed, 2 reached by a second click. Clicks cycle 0, 1, 2, 0,
     * and a touch that places a point sets it back to 0.
     */
    static int pointMode;
    private LocationManager locationManager;
    /**
     * rulc is 1 while the ruler is armed. checkrul4 becomes 1 once a touch has measured a
     * distance, and the point button then leaves the ruler armed.
     */
    static int rulc=0, checkrul4;
    static String bufstr="";
    /**
     * Smallest map distance in km. Each selectnearestmap call starts it at 44000, which is above
     * any great-circle distance on Earth, so the first map always lowers it.
     */
    static double min=44000;
    TimerTask mTimerTask;
    Timer timer;
    /**
     * One row per .kml file read: [i][0] is the north value and [i][1] the east value, with room
     * for 100 files, indexed like rarr and pathes.
     */
    static double[][] arr = new double[100][2];
    /**
     * Great-circle distance in km from the center to each file's north-east point.
     */
    static double[] rarr = new double[100];
    final static String DIR_SD = "KMZViewerContent";
    /**
     * downx and downy hold the pan origin, the finger position at the last processed event;
     * resultx and resulty hold the pan step.
     */
    float downx, downy, resultx, resulty;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();//получить интент
        centerLatitude= intent.getDoubleExtra("gx", 1); //Читаем параматры с ключами gx и gy из intent
        centerLongitude= intent.getDoubleExtra("gy", 1);
        flag=intent.getDoubleExtra("fl", 0);
        // The map path is resolved before the renderer is built, since OpenGLRenderer receives
        // mapPath in its constructor.
        if (flag==0) selectnearestmap();
        else{
            String namemap=intent.getStringExtra("namemap");
            File fsd =Environment.getExternalStorageDirectory(); //путь к папкам телефона
            // For example, namemap city gives <storage>/KMZViewerContent/resources/city.kmz.
            mapPath = fsd.getAbsolutePath()+"/"+DIR_SD+"/resources/"+namemap+".kmz";

        }
        super.onCreate(savedInstanceState);

        // Without ES 2.0 the activity finishes, and the return skips every view and listener
        // below.
        if (!supportES2()) {
            Toast.makeText(this, "OpenGL ES 2.0 is not supported", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(new OpenGLRenderer(this,mapPath));
        glSurfaceView.setOnTouchListener(this);
        // Frames are drawn only on request, so renderer state changes reach the screen after
        // godrawframe or another requestRender call.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // setContentView puts the GL view at the bottom; each addContentView below stacks another
        // full-screen overlay above it, in call order.
        setContentView(glSurfaceView);
        scaleText = new TextView(this);
        // Initial label. showScale replaces it while pinching.
        scaleText.setText("2000 m");
        scaleText.setTextSize(20);
        scaleText.setTextColor(Color.WHITE);
        scaleText.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView scaleBar = new ImageView(this);//Рисунок масштаба
        scaleBar.setImageResource(R.drawable.polosa);
        RelativeLayout scaleLayout = new RelativeLayout(this);
        scaleLayout.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams rel_btn2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rel_btn2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        scaleText.setLayoutParams(rel_btn2);
        scaleLayout.addView(scaleText);
        scaleLayout.addView(scaleBar);
        addContentView(scaleLayout,new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        RelativeLayout mLayout = new RelativeLayout(this);//фрейм для кнопки target
        ImageButton centerpoint = new ImageButton(this);
        // 50 dp in pixels is the button size and the vertical step for the right-hand column:
        // target at 0, ruler at 50 dp, point at 100 dp, distance text at 150 dp.
        int buttonsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());//сколько это в пикселях
        int pointbot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());//сколько это в пикселях
        mLayout.addView(centerpoint);
        mLayout.setGravity(Gravity.RIGHT | Gravity.CLIP_VERTICAL);//положение на экране кнопки target
        ViewGroup.LayoutParams plb1 =  centerpoint.getLayoutParams();
        plb1.height = buttonsize;
        plb1.width  = buttonsize;
        centerpoint.setLayoutParams(plb1);
        centerpoint.setBackgroundColor(Color.TRANSPARENT);
        centerpoint.setImageResource(R.drawable.targ1);
        centerpoint.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addContentView(mLayout,new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        //----------------------------------------------------------------------------layout для кнопки ruler
        RelativeLayout rulLayout = new RelativeLayout(this);//Фрейм для кнопки дальноместра
        rulerButton = new ImageButton(this);
        rulLayout.addView(rulerButton);
        RelativeLayout.LayoutParams rel_rul = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel_rul.topMargin=buttonsize;
        rel_rul.height=buttonsize;
        rel_rul.width=buttonsize;
        rulerButton.setBackgroundColor(Color.TRANSPARENT); //Делаем бэкграунд прозрачным
        rulerButton.setImageResource(R.drawable.rul1);
        rulerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);//маштабирование кнопки ruler
        rulerButton.setLayoutParams(rel_rul);//позиционирование на экране
        rulLayout.setGravity(Gravity.RIGHT | Gravity.CLIP_VERTICAL);
        addContentView(rulLayout,new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        //=========================================================================layout для кнопки POINT
        RelativeLayout pntLayout = new RelativeLayout(this);//фрейм для кнопки точек
        pointButton = new ImageButton(this);
        pntLayout.addView(pointButton);
        RelativeLayout.LayoutParams rel_pnt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel_pnt.topMargin=pointbot;
        rel_pnt.height=buttonsize;//размер
        rel_pnt.width=buttonsize;
        pointButton.setBackgroundColor(Color.TRANSPARENT); //Делаем бэкграунд прозрачным
        pointButton.setImageResource(R.drawable.point1);
        pointButton.setScaleType(ImageView.ScaleType.CENTER_CROP);//маштабирование кнопки
        pointButton.setLayoutParams(rel_pnt);//размещение в фрейме
        pntLayout.setGravity(Gravity.RIGHT | Gravity.CLIP_VERTICAL);//положение на экране
        addContentView(pntLayout,new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        //Фрейм для показания расстояния--------------------------------------------------------------------------
        RelativeLayout distanceLayout = new RelativeLayout(this);//Фрейм для показания расстояния
        distanceText = new TextView(this);
        distanceLayout.addView(distanceText);
        distanceText.setText("");
        distanceText.setTextSize(20);
        distanceText.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams rel_pnt3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Three button heights put the text just under the point button, which spans 100 to 150
        // dp.
        rel_pnt3.topMargin=3*buttonsize;
        rel_pnt3.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        distanceText.setLayoutParams(rel_pnt3);
        distanceLayout.setGravity(Gravity.RIGHT | Gravity.CLIP_VERTICAL);//положение на экране
        addContentView(distanceLayout,new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));



        // Sets the renderer's centrmark flag to 1 and asks for a frame; the next ACTION_DOWN in
        // onTouch clears the flag to 0.
        centerpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenGLRenderer.centrmark=1;
                godrawframe();
            }
        });
        //-----------------------------------------
        centerpoint.setOnTouchListener(new View.OnTouchListener() {// прорисовка нажатия на крестик
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        centerpoint.setImageResource(R.drawable.targ2);
                        centerpoint.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case MotionEvent.ACTION_UP:
                        centerpoint.setImageResource(R.drawable.targ1);
                        centerpoint.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        break;
                }
                // Returning false lets the button go on to fire its click listener; this listener
                // only swaps the pressed-state drawable.
                return false;
            }
        });// end set on touch

        // Off to on: leaves point mode, and arms the ruler only when the renderer reports fgeo 1
        // and checkdtmdraw 0. On to off: allowed only once checkdtmdraw is 1, and it clears the
        // label, the renderer flag and both ruler states, then redraws. With rulc 1 and
        // checkdtmdraw 0, a click changes nothing.
        View.OnClickListener button_rul = new View.OnClickListener(){
            public void onClick(View v) {
                if (rulc==0){ //если дальномер не активен
                    if (pointMode==1) {
                        pointButton.setImageResource(R.drawable.point1);
                        pointMode=0;
                    }

                    if (OpenGLRenderer.fgeo==1 && OpenGLRenderer.checkdtmdraw==0){
                        rulerButton.setImageResource(R.drawable.rul3);
                        OpenGLRenderer.checkdtm=1;
                        rulc=1;
                    }
                }
                else if (rulc==1 && OpenGLRenderer.checkdtmdraw==1){ //если дальномер активен -> отключаем дальномер
                    distanceText.setText("");
                    OpenGLRenderer.checkdtmdraw=0;//ничего не рисуем
                    rulc=0;
                    checkrul4=0;
                    godrawframe();
                    rulerButton.setImageResource(R.drawable.rul1);            }
            } };
        rulerButton.setOnClickListener(button_rul);



        // Advances pointMode from 0 to 1 to 2 and back to 0. Entering 1 disarms a ruler that has
        // not measured yet (checkrul4 0) and sets the renderer's checkpoint flag. Mode 2 keeps
        // that flag at 1 and only changes the icon; leaving 2 clears it.
        View.OnClickListener button_pnt = new View.OnClickListener() {
            public void onClick(View v) { //нажатие кнопки добавления точки на карту
                if (pointMode==0){
                    if (rulc==1 && checkrul4==0){
                        rulerButton.setImageResource(R.drawable.rul1);//если дальнм повтком то переводим в изначальное сост
                        OpenGLRenderer.checkdtm=0;
                        rulc=0;
                    }
                    pointButton.setImageResource(R.drawable.point3);
                    OpenGLRenderer.checkpoint=1;
                    pointMode=1;
                }
                else if (pointMode==1){
                    pointMode=2;
                    pointButton.setImageResource(R.drawable.point4);
                }
                else if (pointMode==2){
                    pointMode=0;
                    pointButton.setImageResource(R.drawable.point1);
                    OpenGLRenderer.checkpoint=0;
                }
            }
        };
        pointButton.setOnClickListener(button_pnt);

        rulerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        rulerButton.setImageResource(R.drawable.rul2);
                        rulerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    // The click listener runs after this ACTION_UP, so any drawable it sets
                    // replaces rul1.
                    case MotionEvent.ACTION_UP:
                        rulerButton.setImageResource(R.drawable.rul1);
                        rulerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        pointButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_DOWN:
                        pointButton.setImageResource(R.drawable.point2);
                        pointButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case MotionEvent.ACTION_UP:
                        pointButton.setImageResource(R.drawable.point1);
                        pointButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Set here and used by onResume and onPause, which run after onCreate.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Shows twice the renderer's right value, truncated first: right 1000.7 gives 2 * 1000, shown
     * as 2000 m. It touches a TextView, so it belongs on the UI thread, as in onTouch.
     */
    public static void showScale() {
        int r = 2*(int)OpenGLRenderer.right;
        scaleText.setText(""+r+" m");
    }

    /**
     * Truncates the renderer's dtm toward zero: 153.9 is shown as 153 m.
     */
    public static void showDistance() {
        int r = (int)OpenGLRenderer.dtm;
        distanceText.setText(""+r+" m");
    }

    /**
     * Returns true for every event, so the GL view receives the whole gesture, including MOVE and
     * UP.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerCount = event.getPointerCount();


        switch (actionMasked) {
            // Records the pan origin, resets pinch state and clears centrmark. The ruler and point
            // checks are separate, so one touch both measures and places a point when both
            // renderer flags are 1. Placing a point disarms point mode at once.
            case MotionEvent.ACTION_DOWN:
                downx = event.getX(0);//координаты первого касания
                downy = event.getY(0);
                oldd=0;
                newd = 0;
                inTouch = true;
                OpenGLRenderer.centrmark=0;
                if (OpenGLRenderer.checkdtm==1) {
                    OpenGLRenderer.disttomark(downx, downy);
                    rulerButton.setImageResource(R.drawable.rul4);
                    checkrul4 = 1;
                }
                if (OpenGLRenderer.checkpoint == 1) {
                    OpenGLRenderer.pnt(downx,downy,this);
                    OpenGLRenderer.checkpoint=0;
                    pointButton.setImageResource(R.drawable.point1);
                    pointMode=0;
                }
                break;

            // A new finger resets pinch state, so the first two-finger MOVE only records oldd and
            // does not zoom by a jump.
            case MotionEvent.ACTION_POINTER_DOWN:
                oldd=0;
                newd = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointerCount==1) {//сдвиг при 1 касании
                    movex = event.getX(0);//координаты смещения при условии что палец не нажимали
                    movey = event.getY(0);
                    // Step since the last event: x is origin minus current, and y has its sign
                    // flipped. Origin (100, 200) with the finger at (110, 205) gives resultx -10
                    // and resulty 5.
                    resultx = downx - movex;//расстояние между багальным нажатием и текущим смещением
                    resulty = -1 * (downy - movey);
                    OpenGLRenderer.createViewMatrix(2, resultx, resulty);// где 2 это сдвиг
                    // Moving the origin to the current point keeps each call incremental instead
                    // of summing from the first touch.
                    downx = movex;
                    downy = movey;
                }
                // With three or more pointers neither branch runs, so the map stays still.
                if (pointerCount==2){//масштаб при 2 нажатиях
                    movex = event.getX(0);//координаты смещения при условии что палец не нажимали
                    movey = event.getY(0);
                    move2x = event.getX(1);
                    move2y = event.getY(1);
                    newd = (float) Math.sqrt( (float) Math.pow(movex-move2x,2) + (float) Math.pow(movey-move2y,2)) ; //вычисление конечного расстояния между 2 точками
                    // Example: pointers 300 px apart, then 320 px apart, give res 20 on the second
                    // sample.
                    if (oldd!=0){
                        res=newd-oldd;//изменение расстояния между крайними точками
                        OpenGLRenderer.createProjectionMatrix(0,0,res);
                        showScale();
                    }
                    oldd=newd;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the other finger's last position becomes the pan
                // origin, so a following one-finger drag does not jump. Index 1 lifting keeps
                // pointer 0 at movex, movey; index 0 lifting keeps pointer 1 at move2x, move2y.
                pointerUpIndex = actionIndex;//временная точка
                if (pointerUpIndex==1){//если вторая точка
                    downx=movex;       //начальными координатами становятся конечные
                    downy=movey;
                }
                if (pointerUpIndex==0){
                    downx=move2x;
                    downy=move2y;
                }
                break;

            case MotionEvent.ACTION_UP:
                oldd=0;
                newd=0;
                inTouch = false;
                break;



        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the GL render thread and stops GPS updates; onResume restarts both.
        glSurfaceView.onPause();
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        glSurfaceView.onResume();
        // Updates are registered here and removed in onPause, so fixes arrive only while the
        // activity is in the foreground.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, // Источник
                2000, // Минимальный период, милисекунд
                2, // Минимальная смена расположения, метры
                locationListener);// Слушатель локации
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            getLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Pushes the last known fix at once when the provider comes on; a null result is
            // dropped by getLocation.
            getLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    private void getLocation(Location location) {
        if (location == null) return;
        // Only GPS fixes go to the renderer; fixes from any other provider are ignored.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            double latitude = location.getLatitude(); //определение координат
            double longitude = location.getLongitude();
            OpenGLRenderer.getxy(latitude, longitude);


        }
    }

    private boolean supportES2() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0 and
        // 0x30000 also passes.
        return (configurationInfo.reqGlEsVersion >= 0x20000);
    }


    /**
     * Scans each subfolder of the resources folder for .kml files and reads their north and east
     * values up to the end of the bounding box. It sets mapPath to the folder whose north-east
     * point lies closest to the center. With no .kml found, mapPath is left as it was.
     */
    public static void selectnearestmap(){ //нахождение ближайшей карты
        File[] mapFolders = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+MainActivity.DIR_SD+"/resources").listFiles();
        String mapname="";
        String inputLine;
        String mpath ="";
        int mcount=0;
        // Reset on every call so a previous run's minimum cannot hide this run's maps.
        min=44000;
        // Holds the folder of each .kml at the same index as arr and rarr, with 100 slots like
        // arr.
        String[] pathes = new String[100];
        for (File each1 : mapFolders) {
            mpath=each1.getAbsolutePath();
            final File[] files = new File(each1.getAbsolutePath()).listFiles();
            for (File each : files) {
                mapname=each.getName();
                // Compares the last four characters case-sensitively, so a name ending in .KML is
                // skipped.
                final String extension = mapname.substring(mapname.length() - 4, mapname.length());
                if (extension.equals(".kml")) {
                    try {
                        FileInputStream fstream = new FileInputStream(each.getAbsolutePath());
                        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                        while ((inputLine = br.readLine()) != null) {
                            inputLine = inputLine.trim();
                            if (inputLine.contains("<north>")) {
                                // The trimmed line must hold the tag alone. For example,
                                // "<north>55.7</north>" loses 7 leading and 8 trailing
                                // characters, leaving "55.7".
                                bufstr=inputLine.substring(7,inputLine.length()-8);
                                arr[mcount][0]=Double.parseDouble(bufstr);
                                // Stores the folder holding the file, not the .kml itself, so
                                // mapPath ends up a folder path.
                                pathes[mcount]=mpath;
                            }
                            if (inputLine.contains("<east>")) {
                                // Same scheme for <east>37.6</east>: 6 leading and 7 trailing
                                // characters go, leaving 37.6.
                                bufstr=inputLine.substring(6,inputLine.length()-7);
                                arr[mcount][1]=Double.parseDouble(bufstr);
                            }
                            // Stops at the end of the first bounding box, so later tags in the
                            // file are not read.
                            if (inputLine.contains("</LatLonBox>")) {
                                break;
                            }
                        }
                        br.close();
                    } catch (IOException e) {
                        System.out.println("Ошибка");
                    }
                    // Counted once per .kml file, so index mcount ties arr, rarr and pathes to
                    // that file.
                    mcount++;
                }
            }
        }
        // Haversine distance on a sphere of radius 6371 km. Example: a map 1 degree of latitude
        // north of the center, same longitude, gives la1 0.01745, a about 7.6e-5, c about 0.01745
        // and d about 111.2 km.
        for (int l = 0; l < mcount; l++){
            Double R=6371.0;
            Double la1 = Math.toRadians(arr[l][0]-centerLatitude);
            Double lo1 = Math.toRadians(arr[l][1]-centerLongitude);
            Double a=Math.sin(la1/2)*Math.sin(la1/2)+Math.cos(Math.toRadians(centerLatitude))*Math.cos(Math.toRadians(arr[l][0]))*Math.sin(lo1/2)*Math.sin(lo1/2);
            Double c=2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
            Double d=R*c;
            rarr[l]=d;
        }
        for (int l = 0; l < mcount; l++){
            if (rarr[l]<min) min=rarr[l];
        }
        // The first index equal to min wins, so on ties the folder of the earlier scanned file is
        // used.
        for (int l = 0; l < mcount; l++){
            if (min==rarr[l]){
                mapPath=pathes[l];
                break;
            }
        }
    }

    public static void godrawframe(){
        glSurfaceView.requestRender();
    }
}
