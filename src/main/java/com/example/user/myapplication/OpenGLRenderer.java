/*
 * Renders a map built from the KML ground-overlay tiles in one folder, with a moving location
 * mark, a measuring line and up to 20 user points, using OpenGL ES 2.0 through GLSurfaceView.
 * prepareData parses the first .kml file and lays the tiles out as a grid of equal rectangles
 * sized in metres. It loads one texture per tile and packs every vertex into one float array,
 * which is copied into a direct buffer. getxy turns each latitude/longitude fix into map
 * coordinates and a heading, and the draw methods ease the mark toward them step by step, calling
 * MainActivity.godrawframe while it moves. Zoom, pan, touch measuring and point editing all change
 * static state that the static methods and the renderer instance share.
 */
package com.example.user.myapplication;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_LINES;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_VERTEX_SHADER;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glLineWidth;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static android.opengl.GLES20.glUseProgram;
import static android.opengl.GLES20.glVertexAttribPointer;
import static android.opengl.GLES20.glViewport;
import static com.example.user.myapplication.ShaderUtils.createProgram;
import static com.example.user.myapplication.ShaderUtils.createShader;

/**
 * Nearly all state is static, so a new renderer for the same folder inherits the previous fix,
 * camera and mark animation.
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Shader locations are static so the static bindData and bindMatrix can use them after
     * getLocations has run.
     */
    private static int uMatrixLocation;
    private static int uTextureUnitLocation;
    private static  int aPositionLocation;
    private static int aTextureLocation;
    private int programId;
    /**
     * Slots 0..imgcount-1 hold tile textures in sorted tile order, followed by the mark, line and
     * point textures.
     */
    int[] texture;
    /**
     * mMatrix receives projection times view times model before each upload.
     */
    private static float[] mModelMatrix = new float[16];
    private static float[] mProjectionMatrix = new float[16];
    private static float[] mViewMatrix = new float[16];
    private static float[] mMatrix = new float[16];
    private static Context context;
    /**
     * Compared in the constructor to decide whether position state must be reset.
     */
    static String path = "";
    /**
     * lonn is the length of the last fix-to-fix segment, and kt and bt are that segment's slope
     * and intercept in drawn coordinates.
     */
    static double lonn;
    static double kt;
    static double bt;
    /**
     * xmap and ymap are touch offsets in world units from the view's top-left corner; xmap1 and
     * ymap1 are the resulting world position.
     */
    static float dtm, xmap, ymap, xmap1, ymap1;
    int[] reztiles;
    int[] correcttiles;
    /**
     * 1 recentres the camera on the grid when the surface is created; 2 keeps the current pan.
     */
    static int checkflag = 1;
    /**
     * Set by the first drawMark, after which onDrawFrame may move the camera onto the mark.
     */
    static int cdm;
    /**
     * Set while the mark is still moving or turning; drawMark clears it and requests one more
     * frame.
     */
    static int goframe = 1;
    /**
     * bufangle is the heading actually drawn, and it turns toward anglef by one degree per frame.
     */
    static float bufangle, oldbufang, bufang1, bufang2;
    /**
     * upX and upZ stay 0, so the camera's up vector is +y.
     */
    static float eyeX, eyeY, eyeZ, upX, upZ, centerX, centerY, centerZ;
    static float upY = 1f;
    private static final int POSITION_COUNT = 3;
    private static final int TEXTURE_COUNT = 2;
    /**
     * 5 floats of 4 bytes gives a 20-byte stride per vertex.
     */
    private static final int STRIDE = (POSITION_COUNT + TEXTURE_COUNT) * 4;
    private static FloatBuffer vertexData;
    /**
     * x and y are map coordinates of the latest fix, with y growing southward; the mark is drawn
     * at (x, -y).
     */
    static double shag, zerohapp, x, y;
    /**
     * bufy holds the negated, drawn y. An xold of 0 means no earlier fix has been projected.
     */
    static double bufx, bufy, xold, yold;
    /**
     * bufxf and bufyf are where the mark was last drawn; both zero means the camera follows the
     * raw fix.
     */
    static float xf, yf, bufxf, bufyf, checkx, checky;
    /**
     * 1 makes the next drawMark place the mark directly instead of animating it.
     */
    static double firstmark = 1;
    /**
     * Filled by prepareData and later edited in place by disttomark and pnt, which then rebuild
     * vertexData from it.
     */
    static float[] vertices;
    /**
     * Map width and height in metres, set by prepareData and used by getxy's range check.
     */
    static float mh, mw;
    static double[][] boxes;
    static double lat1, angle;
    static float anglef;
    /**
     * Orthographic half-extents; createProjectionMatrix keeps the horizontal half-width between 25
     * and 10000.
     */
    static float left = -1000f;
    static float right = 1000f;
    static float bottom = -1000f;
    static float top = 1000f;
    // up to 20 user points, x and y each
    private static float pointArr [][] = new float[20][2];
    /**
     * Number of tiles, which is also the number of LatLonBox blocks in the KML.
     */
    static int imgcount;
    static String kmlfile = "";
    static String bufstr = "";
    /**
     * North and east edges of the first LatLonBox, used once to measure how far the first fix lies
     * from the map.
     */
    static double cornernorth;
    static double cornereast;
    /**
     * cb becomes 1 after the first range check; checkdtmdraw and checkpointdraw enable drawing the
     * line and the points.
     */
    static int cb, checkdtm, checkdtmdraw, checkpointdraw, checkpoint, pointcount;
    /**
     * columnc and linec count grid columns and lines during layout. lastColumn is the last
     * column's index.
     */
    static int checkangle, columnc, linec, lastColumn, rowCount;
    /**
     * Last surface size in pixels, kept for zoom, pan and touch conversion.
     */
    static int wf, hf;
    /**
     * Width and height of one tile in metres, taken from the first LatLonBox and applied to every
     * tile.
     */
    static float fdistance, fdistancelat;
    /**
     * Read by onDrawFrame to follow the mark; this class only zeroes it.
     */
    static double centrmark;
    /**
     * distance is measured from the first fix to the first box's north-east corner. Fixes are used
     * only when it is below mindist.
     */
    static double distance, mindist, bufn, bufs, bufe, bufw;
    /**
     * 1 once a fix has been projected onto the map; the mark, touch measuring and the mark-follow
     * camera wait for it.
     */
    static int fgeo;
    static int cc, ct, cti;
    static float ct1, ct2, ct3;
    static int pointsfilecheck;
    static int cpf;

    /**
     * Context and path go into static fields shared by all instances and static methods. Position,
     * camera and animation state are reset only when the folder differs from the last one, so
     * reopening the same map keeps the last fix and pan. The flags after the if block are reset on
     * every construction.
     */
    public OpenGLRenderer(Context context, String path){
        OpenGLRenderer.context = context;
        if (!OpenGLRenderer.path.equals(path)){
            OpenGLRenderer.path = path;
            fgeo = 0;
            checkflag = 1;
            xold = 0;
            yold = 0;
            bufx = 0;
            bufy = 0;
            bufxf = 0;
            bufyf = 0;
            xf = 0;
            firstmark = 1;
            zerohapp = 0;
            centrmark =0;
            cb = 0;
        }
        checkdtm = 0;
        checkdtmdraw = 0;
        checkpointdraw = 0;
        checkpoint = 0;
        pointcount = 0;
        cdm = 0;
        checkangle = 0;
        MainActivity.rulc = 0;
        pointsfilecheck = 0;
        cpf = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Black clear colour. With depth testing and the camera looking down from z 10, higher z
        // wins: the mark at 1.5 sits over points at 1.3 and up, which sit over tiles at 1.
        glClearColor(0f, 0f, 0f, 1f);
        glEnable(GL_DEPTH_TEST);
        // Standard alpha blending, so transparent texture pixels show what lies beneath.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);
        // The program must exist before its locations are queried, and the locations must exist
        // before prepareData, because prepareData ends with bindData.
        createAndUseProgram();
        getLocations();
        prepareData(-1,-1);
        bindData();
        // Mode 2 with zero offsets re-applies the stored eye and centre, keeping an earlier pan
        // across surface re-creation.
        if (checkflag == 1){createViewMatrix(1, 0, 0);}else{createViewMatrix(2, 0, 0);}
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int rwidth, int rheight) {
        // Zeroes the grid counters that prepareData's layout and createViewMatrix mode 1 read.
        OpenGLRenderer.linec = 0;
        OpenGLRenderer.columnc = 0;
        glViewport(0, 0, rwidth, rheight);
        // pinchScale 0 leaves the extent unchanged and only applies the aspect ratio for the new
        // size.
        createProjectionMatrix(rwidth, rheight, 0);
    }

    public void prepareData(float a1, float b){
        // The point count is rebuilt from points.txt on every call.
        pointcount = 0;
        File dir = new File(path);
        // The first entry whose path ends in .kml is used, in listFiles order. If none matches,
        // kmlfile keeps its earlier value.
        File[] filesArray = dir.listFiles();
        for (File f : filesArray){
            if (f.getAbsolutePath().substring(f.getAbsolutePath().length() - 4, f.getAbsolutePath().length()).equals(".kml")){
                OpenGLRenderer.kmlfile = f.getAbsolutePath();
                break;
            }
        }
        // points.txt holds one float per line, alternating x and y. For example, 6 lines give 3
        // points; with an odd count, halving drops the trailing x. pointArr has room for 20 pairs.
        for (File f : filesArray){
            if (f.getName().equals("points.txt")){
                cpf = 1;
                try {
                    FileInputStream fstream = new FileInputStream(path+"/points.txt");
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                    String strLine;
                    int p = 0;
                    int n = 0;
                    while ((strLine = br.readLine()) != null)   {
                        pointsfilecheck = 1;
                        if (pointcount % 2 == 0){pointArr [p][0] = Float.parseFloat(strLine); p++;}else{pointArr [n][1] = Float.parseFloat(strLine);  n++;}
                        pointcount = pointcount + 1;
                    }
                    br.close();
                    pointcount = pointcount/2;
                }catch (IOException e){
                    System.out.println("Ошибка");
                }
                break;
            }
        }
        // With no points.txt in the folder, an empty one is created and the media scanner is asked
        // to index the folder.
        if (cpf == 0){
            File myFile = new File(path+"/points.txt");
            try {
                boolean newFile = myFile.createNewFile();
                if (!newFile) {
                    System.out.println("File already exists");
                }
            } catch (IOException e) {
                System.out.println(e);
            }
            File folder = new File(path);
            MediaScannerConnection.scanFile(context, new String[]{folder.getAbsolutePath()}, null, null);
        }
        // Reset so the count below reflects only this KML file.
        imgcount = 0;
        try {
            FileInputStream fstream = new FileInputStream(kmlfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            while ((strLine = br.readLine()) != null)   {
                strLine = strLine.trim();
                // The tile count comes from trimmed lines that equal "</LatLonBox>".
                if (strLine.equals("</LatLonBox>")){imgcount++;}
            }
            br.close();

        }catch (IOException e){
            System.out.println("Ошибка");
        }
        // width of one tile in metres, from the first LatLonBox
        Double northNW = 0.0, west = 0.0, northSE = 0.0, east = 0.0;
        try {
            FileInputStream fstream = new FileInputStream(kmlfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            while ((strLine = br.readLine()) != null)   {
                strLine = strLine.trim();
                if (strLine.contains("<north>")) {
                    // The substring offsets assume the trimmed line is exactly
                    // <north>value</north>. Any other form gives a wrong cut or a
                    // NumberFormatException, which the IOException catch does not handle.
                    bufstr = strLine.substring(7, strLine.length() - 8);
                    northNW = Double.parseDouble(bufstr);
                    northSE = Double.parseDouble(bufstr);
                }
                if (strLine.contains("<east>")){
                    bufstr = strLine.substring(6, strLine.length() - 7);
                    east = Double.parseDouble(bufstr);
                }
                if (strLine.contains("<west>")){
                    bufstr = strLine.substring(6, strLine.length() - 7);
                    west = Double.parseDouble(bufstr);
                }
                if (strLine.contains("</LatLonBox>")) {break;}
            }
            br.close();
        }catch (IOException e){
            System.out.println("Ошибка");
        }
        // Both latitudes come from the same north value, so dLat is 0 and the haversine gives the
        // east-west span along the north edge. For example, 0.01 degrees of longitude at 60
        // degrees north gives about 556 m.
        Double dLat = Math.toRadians(northSE - northNW);
        Double dLng = Math.toRadians(east - west);
        Double va1 = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(northNW)) * Math.cos(Math.toRadians(northSE)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        Double va2 = Math.atan2(Math.sqrt(va1), Math.sqrt(1-va1)) * 2;
        // Earth radius 6371 km times the central angle, then times 1000 for metres.
        fdistance = (float)(6371 * va2 * 1000);

        // height of one tile in metres, from the first LatLonBox
        Double northB = 0.0, westB = 0.0, southB = 0.0, westB2 = 0.0;
        try {
            FileInputStream fstream = new FileInputStream(kmlfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            while ((strLine = br.readLine()) != null)   {
                strLine = strLine.trim();
                if (strLine.contains("<north>")) {
                    bufstr = strLine.substring(7, strLine.length() - 8);
                    northB = Double.parseDouble(bufstr);
                }
                if (strLine.contains("<west>")){
                    bufstr = strLine.substring(6, strLine.length() - 7);
                    westB = Double.parseDouble(bufstr);
                    westB2 = Double.parseDouble(bufstr);
                }
                if (strLine.contains("<south>")){
                    bufstr = strLine.substring(7, strLine.length() - 8);
                    southB = Double.parseDouble(bufstr);
                }
                if (strLine.contains("</LatLonBox>")) {break;}
            }
            br.close();
        }catch (IOException e){
            System.out.println("Ошибка");
        }
        // westB2 equals westB, so dLngB is 0 and the result is the north-south span. For example,
        // 0.01 degrees of latitude gives about 1112 m.
        Double dLatB = Math.toRadians(southB - northB);
        Double dLngB = Math.toRadians(westB2 - westB);
        Double va1B = Math.sin(dLatB / 2) * Math.sin(dLatB / 2) + Math.cos(Math.toRadians(northB))
                * Math.cos(Math.toRadians(southB)) * Math.sin(dLngB / 2) * Math.sin(dLngB / 2);
        Double va2B = 2 * Math.atan2(Math.sqrt(va1B), Math.sqrt(1-va1B));
        fdistancelat = (float)(6371 * va2B * 1000);

        // Columns: 0 north, 1 south, 2 east, 3 west. hrefs[i] is the image file of tile i.
        boxes = new double[imgcount][4];
        String[] hrefs = new String[imgcount];
        try {
            FileInputStream fstream = new FileInputStream(kmlfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            // i advances only on an exact trimmed closing tag, so an href is stored for the box
            // whose closing tag comes next and must appear before it. Fields missing from a box
            // stay 0.
            int i = 0;
            while ((strLine = br.readLine()) != null)   {
                strLine = strLine.trim();
                if (strLine.contains("<north>")) {
                    bufstr = strLine.substring(7, strLine.length() - 8);
                    boxes[i][0]=Double.parseDouble(bufstr);
                }
                if (strLine.contains("<south>")) {
                    bufstr = strLine.substring(7, strLine.length() - 8);
                    boxes[i][1]=Double.parseDouble(bufstr);
                }
                if (strLine.contains("<east>")){
                    bufstr = strLine.substring(6, strLine.length() - 7);
                    boxes[i][2]=Double.parseDouble(bufstr);
                }
                if (strLine.contains("<west>")){
                    bufstr = strLine.substring(6, strLine.length() - 7);
                    boxes[i][3]=Double.parseDouble(bufstr);
                }
                if (strLine.contains("<href>")){
                    String[] splitStrLine = strLine.split("<href>");
                    String[] splitStrLine2 = splitStrLine[1].split("</href>");
                    hrefs[i] = splitStrLine2[0];
                }
                if (strLine.equals("</LatLonBox>")) {i++;}
            }
            br.close();
        }catch (IOException e){
            System.out.println("Ошибка");
        }
        // sort tiles by west edge, then by north edge descending
        for (int y = 0; y < imgcount; y++) {
            for (int x = 0; x < imgcount; x++) {
                // The last value of x is skipped because its pair would need index -1.
                if (x != imgcount - 1) {
                    if (boxes[imgcount - 1 - x][3] < boxes[imgcount - 2 - x][3]) {
                        bufn = boxes[imgcount - 2 - x][0];
                        bufs = boxes[imgcount - 2 - x][1];
                        bufe = boxes[imgcount - 2 - x][2];
                        bufw = boxes[imgcount - 2 - x][3];
                        boxes[imgcount - 2 - x][0] = boxes[imgcount - 1 - x][0];
                        boxes[imgcount - 2 - x][1] = boxes[imgcount - 1 - x][1];
                        boxes[imgcount - 2 - x][2] = boxes[imgcount - 1 - x][2];
                        boxes[imgcount - 2 - x][3] = boxes[imgcount - 1 - x][3];
                        boxes[imgcount - 1 - x][0] = bufn;
                        boxes[imgcount - 1 - x][1] = bufs;
                        boxes[imgcount - 1 - x][2] = bufe;
                        boxes[imgcount - 1 - x][3] = bufw;
                        bufstr = hrefs[imgcount - 2 - x];
                        hrefs[imgcount - 2 - x] = hrefs[imgcount - 1 - x];
                        hrefs[imgcount - 1 - x] = bufstr;
                    }
                    // With equal west edges, the tile with the larger north value moves toward the
                    // front, so each column runs from north to south.
                    if (boxes[imgcount - 1 - x][3] == boxes[imgcount - 2 - x][3]) {
                        if (boxes[imgcount - 1 - x][0] > boxes[imgcount - 2 - x][0]) {
                            bufn = boxes[imgcount - 2 - x][0];
                            bufs = boxes[imgcount - 2 - x][1];
                            bufe = boxes[imgcount - 2 - x][2];
                            bufw = boxes[imgcount - 2 - x][3];
                            boxes[imgcount - 2 - x][0] = boxes[imgcount - 1 - x][0];
                            boxes[imgcount - 2 - x][1] = boxes[imgcount - 1 - x][1];
                            boxes[imgcount - 2 - x][2] = boxes[imgcount - 1 - x][2];
                            boxes[imgcount - 2 - x][3] = boxes[imgcount - 1 - x][3];
                            boxes[imgcount - 1 - x][0] = bufn;
                            boxes[imgcount - 1 - x][1] = bufs;
                            boxes[imgcount - 1 - x][2] = bufe;
                            boxes[imgcount - 1 - x][3] = bufw;
                            bufstr = hrefs[imgcount - 2 - x];
                            hrefs[imgcount - 2 - x] = hrefs[imgcount - 1 - x];
                            hrefs[imgcount - 1 - x] = bufstr;
                        }
                    }
                }
            }
        }

        // tiles, then mark, distance line and 20 point quads
        vertices = new float[imgcount*6*5+640];

        int i = 0;
        double east0Bounds = 0.0;
        while (i < imgcount) {
            double rightBounds = boxes[i][2];
            if (i == 0){
                vertices[i * 30] = 0;
                vertices[i * 30 + 1] = 0;
                vertices[i * 30 + 2] = 1;
                vertices[i * 30 + 3] = 0;
                vertices[i * 30 + 4] = 0;
                vertices[i * 30 + 5] = fdistance;
                vertices[i * 30 + 6] = 0;
                vertices[i * 30 + 7] = 1;
                vertices[i * 30 + 8] = 1;
                vertices[i * 30 + 9] = 0;
                vertices[i * 30 + 10] = 0;
                vertices[i * 30 + 11] = -1 * fdistancelat;
                vertices[i * 30 + 12] = 1;
                vertices[i * 30 + 13] = 0;
                vertices[i * 30 + 14] = 1;
                vertices[i * 30 + 15] = fdistance;
                vertices[i * 30 + 16] = 0;
                vertices[i * 30 + 17] = 1;
                vertices[i * 30 + 18] = 1;
                vertices[i * 30 + 19] = 0;
                vertices[i * 30 + 20] = 0;
                vertices[i * 30 + 21] = -1 * fdistancelat;
                vertices[i * 30 + 22] = 1;
                vertices[i * 30 + 23] = 0;
                vertices[i * 30 + 24] = 1;
                vertices[i * 30 + 25] = fdistance;
                vertices[i * 30 + 26] = -1 * fdistancelat;
                vertices[i * 30 + 27] = 1;
                vertices[i * 30 + 28] = 1;
                vertices[i * 30 + 29] = 1;
            }
            // Tiles after the first continue from the current static columnc and linec, which must
            // be zero on entry for the grid to start at the origin.
            if (i != 0){
                if (rightBounds == east0Bounds) {
                    linec = linec + 1;
                } else {
                    columnc = columnc + 1;
                    linec = 0;
                }
                // Lines grow downward in negative y: line n spans y from -n times the tile height
                // to -(n+1) times it.
                vertices[i * 30] = columnc * fdistance;
                vertices[i * 30 + 1] = linec * -1 * fdistancelat;
                vertices[i * 30 + 2] = 1;
                vertices[i * 30 + 3] = 0;
                vertices[i * 30 + 4] = 0;
                vertices[i * 30 + 5] = (columnc + 1) * fdistance;
                vertices[i * 30 + 6] = linec * -1 * fdistancelat;
                vertices[i * 30 + 7] = 1;
                vertices[i * 30 + 8] = 1;
                vertices[i * 30 + 9] = 0;
                vertices[i * 30 + 10] = columnc * fdistance;
                vertices[i * 30 + 11] = (linec + 1) * -1 * fdistancelat;
                vertices[i * 30 + 12] = 1;
                vertices[i * 30 + 13] = 0;
                vertices[i * 30 + 14] = 1;
                vertices[i * 30 + 15] = (columnc + 1) * fdistance;
                vertices[i * 30 + 16] = linec * -1 * fdistancelat;
                vertices[i * 30 + 17] = 1;
                vertices[i * 30 + 18] = 1;
                vertices[i * 30 + 19] = 0;
                vertices[i * 30 + 20] = columnc * fdistance;
                vertices[i * 30 + 21] = (linec + 1) * -1 * fdistancelat;
                vertices[i * 30 + 22] = 1;
                vertices[i * 30 + 23] = 0;
                vertices[i * 30 + 24] = 1;
                vertices[i * 30 + 25] = (columnc + 1) * fdistance;
                vertices[i * 30 + 26] = (linec + 1) * -1 * fdistancelat;
                vertices[i * 30 + 27] = 1;
                vertices[i * 30 + 28] = 1;
                vertices[i * 30 + 29] = 1;
                // For example, 12 tiles in 3 columns give lastColumn 2 and rowCount 4. Both are set
                // only when there are at least two tiles.
                if (i == imgcount-1) {
                    lastColumn = columnc;
                    rowCount = imgcount / (lastColumn + 1);
                }
            }
            i++;
            // Remembers this tile's east edge so the next tile can compare against it.
            east0Bounds = rightBounds;
        }

        // The mark is a single triangle at z 1.5. drawMark uses this copy (vertex imgcount*6) when
        // wf is not above hf.
        vertices[imgcount*30] = -10;
        vertices[imgcount*30+1] = -5;
        vertices[imgcount*30+2] = 1.5f;
        vertices[imgcount*30+3] = 0f;
        vertices[imgcount*30+4] = 1f;
        vertices[imgcount*30+5] = 0;
        vertices[imgcount*30+6] = 15;
        vertices[imgcount*30+7] = 1.5f;
        vertices[imgcount*30+8] = .5f;
        vertices[imgcount*30+9] = 0;
        vertices[imgcount*30+10] = 10;
        vertices[imgcount*30+11] = -5;
        vertices[imgcount*30+12] = 1.5f;
        vertices[imgcount*30+13] = 1f;
        vertices[imgcount*30+14] = 1;

        // This copy, at vertex imgcount*6+3, is used when wf exceeds hf. Every coordinate is the
        // first triangle's times about 0.556.
        vertices[imgcount*30+15] = -5.555556f;
        vertices[imgcount*30+16] = -2.777778f;
        vertices[imgcount*30+17] = 1.5f;

        vertices[imgcount*30+18] = 0f;
        vertices[imgcount*30+19] = 1f;

        vertices[imgcount*30+20] = 0;
        vertices[imgcount*30+21] = 8.333334f;
        vertices[imgcount*30+22] = 1.5f;
        vertices[imgcount*30+23] = .5f;

        vertices[imgcount*30+24] = 0;
        vertices[imgcount*30+25] = 5.555556f;
        vertices[imgcount*30+26] = -2.777778f;
        vertices[imgcount*30+27] = 1.5f;
        vertices[imgcount*30+28] = 1f;
        vertices[imgcount*30+29] = 1;

        // Three extra slots hold the mark, line and point textures, in that order, after the
        // tiles.
        texture = new int [imgcount+3];
        for (i = 0; i < imgcount; i++) {
            // hrefs are resolved relative to the map folder.
            texture[i] = TextureUtils.loadTexture(context, path+"/"+hrefs[i]);
        }

        texture[imgcount] = TextureUtils.loadTexture(context, "mark");
        texture[imgcount+1] = TextureUtils.loadTexture(context, "line");
        texture[imgcount+2] = TextureUtils.loadTexture(context, "point");


        // For example, 3 columns of 500 m tiles give mw 1500, and 12 tiles of 400 m height in 3
        // columns give mh 1600.
        mw = fdistance * (lastColumn + 1);
        mh = fdistancelat * imgcount/(lastColumn +1);

        // Each saved point gets an 80-unit square, two triangles, at float offset
        // imgcount*30+40+t*30. z = 1.3+0.01t gives every point its own depth and stays under the
        // mark: t = 19 gives 1.49.
        for (int t = 0; t < pointcount; t++) {
            vertices[(imgcount * 30)+(40+t*30)] = pointArr [t][0]-40;
            vertices[(imgcount * 30)+(41+t*30)] = pointArr [t][1]+40;
            vertices[(imgcount * 30)+(42+t*30)] = 1.3f+0.01f*t;
            vertices[(imgcount * 30)+(43+t*30)] = 0;
            vertices[(imgcount * 30)+(44+t*30)] = 0;

            vertices[(imgcount * 30)+(45+t*30)] = pointArr [t][0]+40;
            vertices[(imgcount * 30)+(46+t*30)] = pointArr [t][1]+40;
            vertices[(imgcount * 30)+(47+t*30)] = 1.3f+0.01f*t;
            vertices[(imgcount * 30)+(48+t*30)] = 1;
            vertices[(imgcount * 30)+(49+t*30)] = 0;

            vertices[(imgcount * 30)+(50+t*30)] = pointArr [t][0]+40;
            vertices[(imgcount * 30)+(51+t*30)] = pointArr [t][1]-40;
            vertices[(imgcount * 30)+(52+t*30)] = 1.3f+0.01f*t;
            vertices[(imgcount * 30)+(53+t*30)] = 1;
            vertices[(imgcount * 30)+(54+t*30)] = 1;

            vertices[(imgcount * 30)+(55+t*30)] = pointArr [t][0]-40;
            vertices[(imgcount * 30)+(56+t*30)] = pointArr [t][1]+40;
            vertices[(imgcount * 30)+(57+t*30)] = 1.3f+0.01f*t;
            vertices[(imgcount * 30)+(58+t*30)] = 0;
            vertices[(imgcount * 30)+(59+t*30)] = 0;

            vertices[(imgcount * 30)+(60+t*30)] = pointArr [t][0]-40;
            vertices[(imgcount * 30)+(61+t*30)] = pointArr [t][1]-40;
            vertices[(imgcount * 30)+(62+t*30)] = 1.3f+0.01f*t;
            vertices[(imgcount * 30)+(63+t*30)] = 0;
            vertices[(imgcount * 30)+(64+t*30)] = 1;

            vertices[(imgcount * 30)+(65+t*30)] = pointArr [t][0]+40;
            vertices[(imgcount * 30)+(66+t*30)] = pointArr [t][1]-40;
            vertices[(imgcount * 30)+(67+t*30)] = 1.3f+0.01f*t;
            vertices[(imgcount * 30)+(68+t*30)] = 1;
            vertices[(imgcount * 30)+(69+t*30)] = 1;
            // Set inside the loop, so with no saved points the points stay hidden.
            checkpointdraw = 1;
        }


        // Four bytes per float in native order, as GL expects. The new buffer is attached by the
        // bindData call that follows.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexData = byteBuffer.asFloatBuffer();
        vertexData.put(vertices);
        bindData();
    }

    /**
     * On the first call for a folder (cb 0), the first box's north-east corner is read and the
     * distance from this fix to it is stored. Because cb then stays 1, every later fix is accepted
     * or rejected by that first distance. For example, with mw 1500 and mh 1600, mindist is 6200
     * m.
     */
    public static void getxy (double latitude, double longtitude){
        if (cb == 0){
            try {
                FileInputStream fstream = new FileInputStream(kmlfile);
                BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                String strLine;
                while ((strLine = br.readLine()) != null)   {
                    strLine = strLine.trim();
                    if (strLine.contains("<north>")) {
                        bufstr = strLine.substring(7, strLine.length() - 8);
                        cornernorth = Double.parseDouble(bufstr);
                    }
                    if (strLine.contains("<east>")){
                        bufstr = strLine.substring(6, strLine.length() - 7);
                        cornereast = Double.parseDouble(bufstr);
                    }
                    if (strLine.contains("</LatLonBox>")) {break;}
                }
                br.close();
            }catch (IOException e){
                System.out.println("Ошибка");
            }
            cb = 1;
            Double lat1 = latitude;
            Double lng1 = longtitude;
            Double lat2 = cornernorth;
            Double lng2 = cornereast;
            Double dLat = Math.toRadians(lat2 - lat1);
            Double dLng = Math.toRadians(lng2 - lng1);
            Double va1 = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                    * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            Double va2 = Math.atan2(Math.sqrt(va1), Math.sqrt(1-va1)) * 2;
            distance = (6371 * va2 * 1000);
            mindist = 2 * (mw + mh);
        }
        if (distance < mindist){
            // width and height match mw and mh. scale is metres per degree of longitude over the
            // whole map. For example, 1500 m over 0.03 degrees gives 50000, so a fix 0.012 degrees
            // east of the west edge lands at x 600.
            double width = (fdistance * (lastColumn + 1));
            double height = (fdistancelat * imgcount/(lastColumn + 1));
            double westBound = boxes[0][3];
            double lngRange = boxes[imgcount-1][2] - westBound;
            double southRad = boxes[imgcount-1][1]*Math.PI/180;
            double scale = width / lngRange;
            x = (longtitude - westBound) * scale;
            lat1 = Math.PI * latitude / 180;
            // Mercator projection relative to the southern map edge
            double n = scale * 360 / (2 * Math.PI) / 2;
            double solN = Math.log((Math.sin(southRad) + 1) / (1 - Math.sin(southRad))) * n;
            y = height - (n * Math.log((Math.sin(lat1) + 1) / (1 - Math.sin(lat1))) - solN);
            xf = (float) x;
            yf = (float) y;
            // Keeps the heading in force before this fix so the filter below can restore it.
            oldbufang = anglef;
            // A first fix has no predecessor, so it yields no heading and no movement line.
            if (xold != 0) {
                bufx = xold;
                bufy = -yold;
                // Heading 0 points the mark's tip (+y) north, and rotateM turns counter-clockwise,
                // so a move south is 180, east is 270 and west is 90.
                if (xold == x) {
                    if ((y - yold) > 0){angle = 180;}else if ((y - yold) < 0){angle = 0;}
                }
                if (yold == y) {
                    if ((x - xold) > 0){angle = 270;}else if ((x - xold) < 0){angle = 90;}
                }
                // The law of cosines with hypotenuse liA, |dx| as liB and |dy| as liC gives θ, the
                // angle between the move and the vertical. Each quadrant then maps θ to a heading:
                // an equal move north-east (y < yold, x > xold) gives 360 - 45 = 315.
                if (y > yold && x < xold) {
                    double liA = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(y - yold, 2));
                    double liB = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(0, 2));
                    double liC = Math.sqrt(Math.pow(y - yold, 2) + Math.pow(0, 2));
                    angle = Math.toDegrees(Math.acos((Math.pow(liA, 2) + Math.pow(liC, 2) - Math.pow(liB, 2)) / (2 * liA * liC)));
                    angle = 180 - angle;
                }
                if (y < yold && x < xold) {
                    double liA = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(y - yold, 2));
                    double liB = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(0, 2));
                    double liC = Math.sqrt(Math.pow(y - yold, 2) + Math.pow(0, 2));
                    angle = Math.toDegrees(Math.acos((Math.pow(liA, 2) + Math.pow(liC, 2) - Math.pow(liB, 2)) / (2 * liA * liC)));
                    angle = 180 - angle;
                    // For a north-west move, the two lines together leave θ itself, for example 45
                    // for an equal move.
                    angle = 180 - angle;
                }
                if (y < yold && x > xold) {
                    double liA = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(y - yold, 2));
                    double liB = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(0, 2));
                    double liC = Math.sqrt(Math.pow(y - yold, 2) + Math.pow(0, 2));
                    angle = Math.toDegrees(Math.acos((Math.pow(liA, 2) + Math.pow(liC, 2) - Math.pow(liB, 2)) / (2 * liA * liC)));
                    angle = 360 - angle;
                }
                if (y > yold && x > xold) {
                    double liA = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(y - yold, 2));
                    double liB = Math.sqrt(Math.pow(x - xold, 2) + Math.pow(0, 2));
                    double liC = Math.sqrt(Math.pow(y - yold, 2) + Math.pow(0, 2));
                    angle = Math.toDegrees(Math.acos((Math.pow(liA, 2) + Math.pow(liC, 2) - Math.pow(liB, 2)) / (2 * liA * liC)));
                    angle = 180 + angle;
                }
                // Whole degrees let the one-degree steps in setModelMatrixformark land exactly on
                // the target.
                angle = Math.floor(angle);
                anglef = (float) angle;
                // line through the previous and current position, used to animate the mark
                if ((y - yold) != 0 && (x - xold) != 0) {
                    // Slope and intercept are taken in drawn coordinates (y negated). shag, half
                    // the segment length over 30, is the x step per frame. For example, a 50-unit
                    // move gives shag of about 0.83.
                    kt = ((-y + yold) / (x - xold));
                    bt = (-y - kt * x);
                    lonn = Math.sqrt(Math.pow(xold - x, 2) + Math.pow(-yold + y, 2));
                    shag = (lonn / 2) / 30;
                } else {
                    // A purely vertical or horizontal move has no usable slope form, so zerohapp
                    // makes the mark jump to the fix instead.
                    zerohapp = 1;
                }

            }
            fgeo = 1;
            xold = x;
            yold = y;

            // accept a new heading only if two consecutive readings agree within 11 degrees
            if (checkangle == 0){
                // The first reading of a pair is held back, and the mark keeps its previous
                // heading.
                bufang1 = anglef;
                checkangle = 1;
                anglef = oldbufang;
            }else{
                bufang2 = anglef;
                float absA = Math.abs(bufang1-bufang2);
                // Headings are compared around the circle. For example, 355 and 3 differ by 352,
                // taken as 8, and are accepted; 10 and 30 differ by 20, so the previous heading is
                // restored.
                if (absA > 180){if ((360f-absA) < 11){}else{anglef = oldbufang;}}else{if (absA < 11){}else{anglef = oldbufang;}}
                checkangle = 0;
            }
            MainActivity.godrawframe();
        }
    }

    /**
     * Shader sources come from raw resources; createProgram links them, and the program stays in
     * use for every draw.
     */
    private void createAndUseProgram(){
        int vertexShaderId = createShader(context, GL_VERTEX_SHADER, R.raw.vertex_shader);
        int fragmentShaderId = createShader(context, GL_FRAGMENT_SHADER, R.raw.fragment_shader);
        programId = createProgram(vertexShaderId, fragmentShaderId);
        glUseProgram(programId);
    }

    /**
     * These names must match the attribute and uniform names declared in the shader sources.
     */
    private void getLocations(){
        aPositionLocation = glGetAttribLocation(programId, "a_Position");
        aTextureLocation = glGetAttribLocation(programId, "a_Texture");
        uTextureUnitLocation = glGetUniformLocation(programId, "u_TextureUnit");
        uMatrixLocation = glGetUniformLocation(programId, "u_Matrix");


    }

    /**
     * put() leaves the buffer position at its end, and glVertexAttribPointer reads from the
     * current position, so it is reset to 0 for positions and then to 3 floats for texture
     * coordinates. The sampler reads texture unit 0.
     */
    private static void bindData(){
        vertexData.position(0);
        glVertexAttribPointer(aPositionLocation, POSITION_COUNT, GL_FLOAT, false,
                STRIDE, vertexData);
        glEnableVertexAttribArray(aPositionLocation);
        vertexData.position(POSITION_COUNT);
        glVertexAttribPointer(aTextureLocation, TEXTURE_COUNT, GL_FLOAT, false, STRIDE, vertexData);
        glEnableVertexAttribArray(aTextureLocation);
        glActiveTexture(GL_TEXTURE0);
        glUniform1i(uTextureUnitLocation, 0);
    }

    /**
     * pinchScale is a pixel amount turned into world units per pixel along the narrower side. For
     * example, with right 1000 and wf 1080 below hf, 54 pixels move each edge inward by 100,
     * leaving left -900 and right 900.
     */
    public static void createProjectionMatrix(int rwidth, int rheight, float pinchScale){
        float aspectRatio;
        // A width of 0 keeps the stored surface size, so calls made on zoom need not know it.
        if (rwidth != 0){wf = rwidth; hf=rheight;}

        float scaleDelta;
        if (wf < hf){
            scaleDelta = right/(wf *0.5f)*pinchScale;
        }else{
            scaleDelta = right/(hf*0.5f)*pinchScale;
        }
        left = left+scaleDelta;
        right = right-scaleDelta;
        // bottom and top are recomputed from left and right on each call, so the aspect scaling
        // below does not accumulate.
        bottom = left;
        top = right;
        // The clamps bound the horizontal half-width between 25 and 10000 world units.
        if (left < -10000f){
            left = -10000f;
            right = 10000f;
            bottom = -10000f;
            top = 10000f;
        }
        if (left > -25f) {
            left = -25f;
            right = 25f;
            bottom = -25f;
            top = 25f;
        }
        // The horizontal half-extent is right and the vertical one is right·hf/wf. For example, a
        // 1080×1920 portrait view with right 900 gives top 1600.
        aspectRatio = (float) hf / (float) wf;
        bottom = bottom * aspectRatio;
        top = top * aspectRatio;
        // With the eye at z 10, near 3 and far 200 keep every layer between z 7 and -190 visible,
        // which covers z 1 to 1.5.
        Matrix.orthoM(mProjectionMatrix, 0, left, right, bottom, top, 3, 200);
        MainActivity.godrawframe();
    }

    /**
     * Mode 1 centres the camera on the grid using the last columnc and linec. Mode 2 moves eye and
     * centre together by a pan given in pixels.
     */
    public static void createViewMatrix(int mod, float xPan, float yPan) {
        if (mod == 1) {
            eyeX = (fdistance * (columnc + 1)) / 2;
            eyeY = (-1) * (fdistancelat * (linec + 1)) / 2;
            eyeZ = 10f;
            centerX = (fdistance * (columnc + 1)) / 2;
            centerY = (-1) * (fdistancelat * (linec + 1)) / 2;
            centerZ = 0f;
        }
        if (mod == 2) {
            float xP = 0, yP = 0;
            // Both branches give the same world units per pixel, since top/(hf/2) equals
            // right/(wf/2). For example, right 900 and wf 1080 give about 1.667, so 30 pixels move
            // the camera 50 units.
            if (wf < hf) {
                xP = (right/(wf*.5f))*xPan;
                yP = (right/(wf*.5f))*yPan;
            } else {
                xP = (top/(hf*.5f))*xPan;
                yP = (top/(hf*.5f))*yPan;
            }
            eyeX = eyeX + xP;
            eyeY = eyeY + yP;
            eyeZ = 10f;
            centerX = centerX + xP;
            centerY = centerY + yP;
            centerZ = 0f;
            // Makes the next surface creation keep this pan instead of recentring.
            checkflag = 2;
        }
        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        MainActivity.godrawframe();
    }


    /**
     * Builds projection · view · model in column-major order; GLES 2.0 requires transpose to be
     * false.
     */
    private static void bindMatrix(){
        Matrix.multiplyMM(mMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMatrix, 0, mProjectionMatrix, 0, mMatrix, 0);
        glUniformMatrix4fv(uMatrixLocation, 1, false, mMatrix, 0);
    }


    @Override
    public void onDrawFrame(GL10 glUnused){
        // Once drawMark has run (cdm 1) and follow mode is on, the camera sits over the mark: over
        // the raw fix if no animated position exists yet, otherwise over the last drawn one.
        if (centrmark == 1 && cdm == 1){
            if (bufxf == 0 && bufyf == 0){
                eyeX = xf;
                eyeY = -yf;
                eyeZ = 10f;
                centerX = xf;
                centerY = -yf;
                centerZ = 0f;
                Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
            }else{
                eyeX = bufxf;
                eyeY = bufyf;
                eyeZ = 10f;
                centerX = bufxf;
                centerY = bufyf;
                centerZ = 0f;
                Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
            }
        }
        // The draw order is map, line, points, mark; overlap is still settled by z through the
        // depth test.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        drawMap();
        if (checkdtmdraw == 1){
            drawline();
        }
        if (checkpointdraw == 1){drawPoints();
        }
        if (fgeo == 1){
            drawMark();
        }
    }
    /**
     * Tile i uses vertices i*6 to i*6+5 with texture slot i.
     */
    private void drawMap() {
        Matrix.setIdentityM(mModelMatrix, 0);
        bindMatrix();
        for (int i = 0; i < imgcount; i++) {
            glBindTexture(GL_TEXTURE_2D, texture[i]);
            glDrawArrays(GL_TRIANGLES, i*6, 6);
        }
    }
    /**
     * The buffer is bound again because disttomark or pnt may have replaced vertexData since the
     * last bind. Vertex imgcount*6+6 starts at float offset imgcount*30+30, where disttomark
     * writes the line.
     */
    private void drawline() {
        bindData();
        Matrix.setIdentityM(mModelMatrix, 0);
        bindMatrix();
        glLineWidth(5f);
        glBindTexture(GL_TEXTURE_2D, texture[imgcount+1]);
        glDrawArrays(GL_LINES,  imgcount*6+6, 2);
    }
    private void drawMark() {
        Matrix.setIdentityM(mModelMatrix, 0);
        // Marks that the mark has been drawn, which allows onDrawFrame's follow camera.
        cdm = 1;
        setModelMatrixformark();
        bindMatrix();
        glBindTexture(GL_TEXTURE_2D, texture[imgcount]);
        // The larger triangle at vertex imgcount*6 is used when wf is not above hf, and the
        // smaller one at imgcount*6+3 otherwise.
        if (wf > hf) {
            glDrawArrays(GL_TRIANGLES, imgcount * 6 + 3, 3);
        } else {
            glDrawArrays(GL_TRIANGLES, imgcount * 6, 3);
        }
        // While setModelMatrixformark reports the mark still moving or turning, one more frame is
        // requested.
        if (goframe == 1) { goframe = 0; MainActivity.godrawframe(); }
    }

    /**
     * Vertex imgcount*6+8+i*6 is float offset imgcount*30+40+i*30, matching where prepareData and
     * pnt write quad i. Each point gets its own model matrix.
     */
    private void drawPoints() {
        bindData();
        glBindTexture(GL_TEXTURE_2D, texture[imgcount+2]);
        for (int i = 0; i < pointcount; i++) {
            System.out.println("DrawPoints");
            Matrix.setIdentityM(mModelMatrix, 0);
            setModelMatrix(i);
            bindMatrix();
            glDrawArrays(GL_TRIANGLES, imgcount * 6 + 8+i*6, 6);
        }
    }

    /**
     * Scaling by right/100 keeps the mark the same size on screen at every zoom; right 1000 gives
     * a factor of 10. translateM then works in scaled units, so offsets are divided by the factor:
     * xf 500 becomes 50.
     */
    private void setModelMatrixformark(){
        Matrix.scaleM(mModelMatrix, 0, right/100, right/100, 1f);
        if (firstmark == 1){
            Matrix.translateM(mModelMatrix, 0, xf/(right/100), -yf/(right/100), 0);
            firstmark = 0;
        }else{
            // The mark steps along the line from the previous fix. bufx must be set and the move
            // must not be purely vertical or horizontal.
            if (bufx != 0 && zerohapp != 1){
                // bufy is stored negated, hence bufy + y. Within 2 units of the fix, or less than
                // one step from it along x, the mark snaps to it.
                if (Math.sqrt(Math.pow(bufx-x, 2)+Math.pow(bufy+y, 2)) < 2 || Math.abs(x - bufx) < shag){
                    bufx = x;
                    bufy = -y;
                    bufxf = xf;
                    bufyf = -yf;
                    Matrix.translateM(mModelMatrix, 0, xf/(right/100), -yf/(right/100), 0);
                }else{
                    // One shag step in x toward the fix, with y taken from the line; the y from bt
                    // is already in drawn sign.
                    if (x > bufx) {
                        bufx = bufx + shag;
                        bufy = kt * bufx + bt;
                        bufxf = (float) (bufx);
                        bufyf = (float) (bufy);
                        Matrix.translateM(mModelMatrix, 0, bufxf/(right/100), bufyf/(right/100), 0);
                        goframe = 1;
                    }
                    if (x < bufx) {
                        bufx = bufx - shag;
                        bufy = kt * bufx + bt;
                        bufxf = (float) (bufx);
                        bufyf = (float) (bufy);
                        Matrix.translateM(mModelMatrix, 0, bufxf/(right/100), bufyf/(right/100), 0);
                        goframe = 1;
                    }
                }
            }else{
                // No earlier position, or a purely axial move, so the mark jumps to the fix and
                // zerohapp is cleared.
                Matrix.translateM(mModelMatrix, 0, xf/(right/100), -yf/(right/100), 0);
                bufxf = xf;
                bufyf = -yf;
                zerohapp = 0;
                }
        }
        // At the target heading, the mark is drawn at that angle.
        if (bufangle == anglef){Matrix.rotateM(mModelMatrix, 0, bufangle, 0f, 0f, 1f);}
        // turn the mark one degree per frame along the shorter way
        if ((Math.abs(bufangle - anglef)) <= (360 - (Math.abs(bufangle - anglef)))){
            if (bufangle < anglef) {
                bufangle = bufangle + 1f;
                Matrix.rotateM(mModelMatrix, 0, bufangle, 0f, 0f, 1f);
                goframe = 1;
            }
            if (bufangle > anglef) {
                bufangle = bufangle - 1f;
                Matrix.rotateM(mModelMatrix, 0, bufangle, 0f, 0f, 1f);
                goframe = 1;
            }
        }
        // The long way round is made short by moving one end by 360. For example, bufangle 350 and
        // anglef 10 differ by 340, so bufangle becomes -10; the next frame then steps up by one
        // degree.
        if ((Math.abs(bufangle - anglef)) > (360 - (Math.abs(bufangle - anglef)))){
            if (bufangle < anglef) {
                anglef = anglef - 360f;
                Matrix.rotateM(mModelMatrix, 0, bufangle, 0f, 0f, 1f);
                goframe = 1;
            }else{
                bufangle = bufangle - 360f;
                Matrix.rotateM(mModelMatrix, 0, bufangle, 0f, 0f, 1f);
                goframe = 1;
            }
        }
    }

    /**
     * Scales the quad by s about its own point p: a vertex v ends at s·(v−p)+p. For example, s 2
     * and p 100 send v 140 to 180. Quads are ±40, so their world half-size is 40·right/600 when wf
     * is below hf.
     */
    private void setModelMatrix(int i){
        if (wf < hf) {
            Matrix.scaleM(mModelMatrix, 0, right / 600, right / 600, 1f);
            Matrix.translateM(mModelMatrix, 0, -(pointArr[i][0]*(right / 600)-pointArr[i][0])/(right / 600), -(pointArr[i][1]*(right / 600)-pointArr[i][1])/(right / 600), 0);
        }else {
            Matrix.scaleM(mModelMatrix, 0, top / 600, top / 600, 1f);
            Matrix.translateM(mModelMatrix, 0, -(pointArr[i][0]*(top / 600)-pointArr[i][0])/(top / 600), -(pointArr[i][1]*(top / 600)-pointArr[i][1])/(top / 600), 0);
        }
    }

    /**
     * Needs a projected fix (fgeo 1).
     */
    public static void disttomark (float xTouch, float yTouch){
        if (fgeo == 1){
            // Converts pixels to world units relative to the view's top-left corner. For example,
            // right 900, wf 1080 and xTouch 540 give xmap 900, so xmap1 equals centerX: the screen
            // centre maps to the camera centre.
            xmap = right * 2 * xTouch / wf;
            ymap = top * 2 * yTouch / hf;
            xmap1 = centerX - right + xmap;
            // Touch y is measured downward from the top, so it is subtracted from the top edge.
            ymap1 = centerY + top - ymap;
            // The mark is drawn at (xf, -yf), so the distance is measured from there to the
            // touched point.
            dtm = (float) Math.sqrt(((float) Math.pow(xf-xmap1, 2)) + ((float) Math.pow(-yf-ymap1, 2)));
            checkdtm = 0;
            checkdtmdraw = 1;
            // Fills the two line vertices at float offset imgcount*30+30, which drawline reads.
            vertices[(imgcount*30)+30] = xf;
            vertices[(imgcount*30)+31] = -yf;
            vertices[(imgcount*30)+32] = 1.3f;
            vertices[(imgcount*30)+33] = 1;
            vertices[(imgcount*30)+34] = 1;
            vertices[(imgcount*30)+35] = xmap1;
            vertices[(imgcount*30)+36] = ymap1;
            vertices[(imgcount*30)+37] = 1.3f;
            vertices[(imgcount*30)+38] = 1;
            vertices[(imgcount*30)+39] = 1;
            // Builds a new direct buffer from the edited array and attaches it.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            vertexData = byteBuffer.asFloatBuffer();
            vertexData.put(vertices);
            bindData();
            MainActivity.godrawframe();
            MainActivity.showDistance();
        }
    }

    /**
     * MainActivity.pointMode 2 removes the nearest point and 1 adds one at the touch position, in
     * memory, in the vertex data and in points.txt.
     */
    public static void pnt (float xTouch, float yTouch, Context context){
        if (MainActivity.pointMode == 2 && pointcount > 0){
            // The same pixel-to-world mapping as in disttomark.
            xmap = right * 2 * xTouch / wf;
            ymap = top * 2 * yTouch / hf;
            xmap1 = centerX - right + xmap;
            ymap1 = centerY + top - ymap;
            float min = 0;
            int closepoint = 0;
            for (int i = 0; i < pointcount; i++) {
                if (i == 0) {
                    min = (float) Math.sqrt(((float) Math.pow(pointArr[i][0] - xmap1, 2)) + ((float) Math.pow(pointArr[i][1] - ymap1, 2)));
                }else{
                    float bmin = (float) Math.sqrt(((float) Math.pow(pointArr[i][0] - xmap1, 2)) + ((float) Math.pow(pointArr[i][1] - ymap1, 2)));
                    if (bmin < min){min = bmin;}
                }
            }
            // The nearest point is removed only within a fifth of a half-extent: top/5 when wf is
            // below hf, right/5 otherwise. For example, top 1600 gives 320 world units.
            if (min < ((wf < hf)?top/5:right/5)) {
                // When distances tie, the last index with the minimum distance is chosen.
                for (int i = 0; i < pointcount; i++) {
                    if ((float) Math.sqrt(((float) Math.pow(pointArr[i][0] - xmap1, 2)) + ((float) Math.pow(pointArr[i][1] - ymap1, 2))) == min) {
                        closepoint = i;
                    }
                }
                // coordinates of the removed point, used to find its lines in points.txt
                float removedX = pointArr[closepoint][0];
                float removedY = pointArr[closepoint][1];
                // Moves later points down one slot; for example, with 5 points and closepoint 1,
                // three pairs move.
                for (int t = 0; t < pointcount - closepoint - 1; t++) {
                    pointArr[closepoint + t][0] = pointArr[closepoint + t + 1][0];
                    pointArr[closepoint + t][1] = pointArr[closepoint + t + 1][1];
                }
                pointArr[pointcount-1][0] = 0;
                pointArr[pointcount-1][1] = 0;

                // Moves later quads down by 30 floats each, so quad i again sits at offset
                // imgcount*30+40+i*30. With 5 points and closepoint 1, 90 floats move. The moved
                // quads keep their old z values.
                for (int t = 0; t < (pointcount - closepoint)*30 - 30; t++) {
                    vertices[(imgcount * 30)+(40+closepoint * 30 + t)] = vertices[(imgcount * 30)+(40+closepoint * 30 + 30 + t)];
                }

                // 41 slots: 40 lines for 20 points plus index 40, which is cleared further down
                // when 20 points were stored.
                String pointCheck[] = new String[41];
                String strLine = "";
                int z = 0;
                try {
                    FileInputStream fstream = new FileInputStream(path + "/points.txt");
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                    while ((strLine = br.readLine()) != null) {
                        pointCheck[z] = strLine;
                        z = z + 1;
                    }
                    br.close();
                } catch (IOException e) {
                    System.out.println("Ошибка");
                }
                // Finds the line pair whose parsed values equal the removed coordinates; the last
                // match sets z.
                for (int t = 0; t < pointcount * 2; t = t + 1) {
                    if (Float.parseFloat(pointCheck[t]) == removedX && Float.parseFloat(pointCheck[t + 1]) == removedY) {
                        z = t;
                    }
                }
                // Shifts the following lines up by two to close the gap.
                for (int t = 0; t < (pointcount * 2) - 2 - z; t++) {
                    pointCheck[z + t] = pointCheck[z + t + 2];
                }
                pointCheck[pointcount * 2] = "";
                pointCheck[pointcount * 2 - 1] = "";

                File myFile = new File(path + "/points.txt");

                // Overwrites points.txt with the remaining pointcount*2-2 lines, keeping the
                // x-then-y order that prepareData reads.
                try {
                    FileWriter fileWriter = new FileWriter(myFile);
                    for (int t = 0; t < (pointcount * 2) - 2; t++) {
                        fileWriter.write(pointCheck[t] + "\n");
                    }
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    System.out.println(e);
                }
                // Decremented only here because the loops above use the old count.
                pointcount = pointcount - 1;

                // The new buffer is attached on the next bindData, which drawline and drawPoints
                // both call.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
                byteBuffer.order(ByteOrder.nativeOrder());
                vertexData = byteBuffer.asFloatBuffer();
                vertexData.put(vertices);

                MainActivity.godrawframe();
            }
        }




        if (MainActivity.pointMode == 1) {
            // 20 matches pointArr's rows and the 600 floats kept for point quads.
            if (pointcount < 20){
                xmap = right * 2 * xTouch / wf;
                ymap = top * 2 * yTouch / hf;
                xmap1 = centerX - right + xmap;
                ymap1 = centerY + top - ymap;
                String xMapTxt = Float.toString(xmap1);
                String yMapTxt = Float.toString(ymap1);
                File myFile = new File(path+"/points.txt");

                try {
                    // Opened in append mode; x and y go on separate lines, as prepareData expects.
                    FileWriter fileWriter = new FileWriter(myFile, true);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    bufferedWriter.write(xMapTxt);
                    bufferedWriter.newLine();
                    bufferedWriter.write(yMapTxt);
                    bufferedWriter.newLine();
                    bufferedWriter.close();
                }catch (IOException e){System.out.println(e);}
                pointArr [pointcount][0] = xmap1;
                pointArr [pointcount][1] = ymap1;
                checkpointdraw = 1;

                // The new point takes slot pointcount, at float offset imgcount*30+40+t*30, with
                // the same quad shape and depth rule as in prepareData.
                int t = pointcount ;
                vertices[(imgcount * 30)+(40+t*30)] = xmap1-40;
                vertices[(imgcount * 30)+(41+t*30)] = ymap1+40;
                vertices[(imgcount * 30)+(42+t*30)] = 1.3f+0.01f*t;
                vertices[(imgcount * 30)+(43+t*30)] = 0;
                vertices[(imgcount * 30)+(44+t*30)] = 0;

                vertices[(imgcount * 30)+(45+t*30)] = xmap1+40;
                vertices[(imgcount * 30)+(46+t*30)] = ymap1+40;
                vertices[(imgcount * 30)+(47+t*30)] = 1.3f+0.01f*t;
                vertices[(imgcount * 30)+(48+t*30)] = 1;
                vertices[(imgcount * 30)+(49+t*30)] = 0;

                vertices[(imgcount * 30)+(50+t*30)] = xmap1+40;
                vertices[(imgcount * 30)+(51+t*30)] = ymap1-40;
                vertices[(imgcount * 30)+(52+t*30)] = 1.3f+0.01f*t;
                vertices[(imgcount * 30)+(53+t*30)] = 1;
                vertices[(imgcount * 30)+(54+t*30)] = 1;

                vertices[(imgcount * 30)+(55+t*30)] = xmap1-40;
                vertices[(imgcount * 30)+(56+t*30)] = ymap1+40;
                vertices[(imgcount * 30)+(57+t*30)] = 1.3f+0.01f*t;
                vertices[(imgcount * 30)+(58+t*30)] = 0;
                vertices[(imgcount * 30)+(59+t*30)] = 0;

                vertices[(imgcount * 30)+(60+t*30)] = xmap1-40;
                vertices[(imgcount * 30)+(61+t*30)] = ymap1-40;
                vertices[(imgcount * 30)+(62+t*30)] = 1.3f+0.01f*t;
                vertices[(imgcount * 30)+(63+t*30)] = 0;
                vertices[(imgcount * 30)+(64+t*30)] = 1;

                vertices[(imgcount * 30)+(65+t*30)] = xmap1+40;
                vertices[(imgcount * 30)+(66+t*30)] = ymap1-40;
                vertices[(imgcount * 30)+(67+t*30)] = 1.3f+0.01f*pointcount;
                vertices[(imgcount * 30)+(68+t*30)] = 1;
                vertices[(imgcount * 30)+(69+t*30)] = 1;

                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
                byteBuffer.order(ByteOrder.nativeOrder());
                vertexData = byteBuffer.asFloatBuffer();
                vertexData.put(vertices);
                // Incremented after the slot above has been written, since that slot is the old
                // count.
                pointcount = pointcount+1;
                MainActivity.godrawframe();
            }else{Toast.makeText(context, "20 штук вполне достаточно", Toast.LENGTH_LONG).show();}
        }
    }

}
