/*
 * Blurs a bitmap through JavaBlurProcess and keeps the last result so it can be read again later.
 */
package com.dorbeza.utils;

import android.graphics.Bitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StackBlurManager
{
    static final int EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors();

    /**
     * One shared fixed pool for the class, with one thread per available processor.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool( EXECUTOR_THREADS );

    private static volatile boolean hasRS = true;

    private Bitmap _result;

    private final JavaBlurProcess _blurProcess;

    public StackBlurManager()
    {
        _blurProcess = new JavaBlurProcess();
    }

    /**
     * Each call overwrites the stored result; returnBlurredImage gives null until process has run.
     */
    public Bitmap process(Bitmap image, int radius)
    {
        _result = _blurProcess.blur( image, radius );
        return _result;
    }

    public Bitmap returnBlurredImage()
    {
        return _result;
    }
}
