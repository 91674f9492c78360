/*
 * Reads a raw app resource as text, line by line, and returns it as one String; ShaderUtils uses
 * it to load shader source.
 */
package com.example.user.myapplication;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    public static String readTextFromRaw(Context context,int resourceId){
        StringBuilder builder = new StringBuilder();
        BufferedReader bf = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            bf = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ( (line = bf.readLine())!=null){
                builder.append(line);
                // Every line read is re-ended with CRLF, whatever line endings the resource used,
                // so non-empty returned text ends with these two characters.
                builder.append("\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException notfound){
            notfound.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On a missing resource or a read error, the lines read so far are returned, possibly an
        // empty string, instead of an exception.
        return builder.toString();
    }

}
