package com.example.user.myapplication;

import android.content.Context;
import android.opengl.GLES20;

public class ShaderUtils {
    /**
     * Links both shaders into a program. It returns 0 if creation or linking fails, deleting a
     * program that failed to link, so callers must check for 0. The shaders stay attached and are
     * not deleted here.
     */
    public static int createProgram(int vertexShaderId,int fragmentShaderId){
        int programid = GLES20.glCreateProgram();//создаем программный объект
        //проверка созданной программы
        if (programid == 0){
            return  0;
        }
        ////Далее нужно прикрепить шейдеры к этой программе
        GLES20.glAttachShader(programid, vertexShaderId);
        GLES20.glAttachShader(programid, fragmentShaderId);
        /// сам линкер-компоновщик
        GLES20.glLinkProgram(programid);
        //получение статуса операции
        int[] linkstatus = new int[1];//нулевой элемент массива будет хранить наш статус операции
        //проверка на линковку
        GLES20.glGetProgramiv(programid, GLES20.GL_LINK_STATUS, linkstatus, 0);
        if (linkstatus[0] == 0) {
            GLES20.glDeleteProgram(programid);
            return 0;
        }
        return programid; //возвращаем идентификатор созданной программы
    }







    /**
     * Loads the shader source from raw resource resourceId. A missing resource gives empty source text.
     */
    static int createShader(Context context, int type, int resourceId) {
        return createShader(type, FileUtils.readTextFromRaw(context, resourceId));
    }

    /**
     * Returns 0 if creation or compilation fails, and deletes a shader that failed to compile.
     * Must run on a thread with a current GL context.
     */
    static int createShader(int type, String code){ //шейдер создается по номеру его типа и коду этого шейдера, возвращает числовой идентификатор
        int shaderId = GLES20.glCreateShader(type); //переменная shaderId хранит целочисленный идентификатор шейдера
        //проверка на правильность созданного шейдера
        if (shaderId==0) return 0;

        GLES20.glShaderSource(shaderId, code); //передаем в шейдер код
        GLES20.glCompileShader(shaderId);// компилируем шейдер
        //Надо проверить статус операции компиляции шейдера
        int[] compilestatus = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compilestatus, 0);
        if (compilestatus[0]==0){ //проверка статуса операции
            //удаляем созданный ранее шейдер
            GLES20.glDeleteShader(shaderId);
            return 0;
        }
        return shaderId; //возвращаем идентификатор созданного ранее шейдера
    }



}
