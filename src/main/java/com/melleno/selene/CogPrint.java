/*
 * Renders an HTML string into a PNG file by loading it into an off-screen WebView and drawing that
 * view into a bitmap. The calling thread posts the view setup to the UI thread's handler, then
 * blocks on the shared event monitor for up to 60 s. Laying out the view at the requested size
 * triggers onSizeChanged, which arms a delayed timer. The timer calls capturePicture, with growing
 * delays, until the page has content height and a non-white top row. Once the PNG is written its
 * path is recorded in outFilename, and the waiting thread is notified, tears the view down and
 * returns that path or an empty string.
 */
package com.melleno.selene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.melleno.selene.annotations.CogFunc;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CogPrint {
    /**
     * Module identifier passed with every log message from this class.
     */
    final static int MODULE = 100045;
    /**
     * First capture delay in milliseconds, doubled after each failed attempt, so attempts fall
     * about 250, 750, 1750, 3750, 7750, 15750 and 31750 ms after the view reaches the print width:
     * seven before the 60 s wait runs out.
     */
    final static int DEFAULT_PRINT_DELAY = 250;
    /**
     * One shared client serves every request; RenderPrintImage is synchronized, so only one
     * request at a time uses its fields and its WebView.
     */
    static RenderPrintClient client = new RenderPrintClient();
    /**
     * Returns the written PNG path, or an empty string when printWidth or printHeight is missing,
     * an argument is absent or of the wrong type, or the render fails.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "data, filename, config")
    public static synchronized String RenderPrintImage(final JSONArray args) {
        try {
            String data = args.getString(0);
            String filename = args.getString(1);
            JSONObject config = args.getJSONObject(2);
            int width;
            int height;
            if (!config.has("printWidth") || !config.has("printHeight")) {
                return "";
            }
            width = config.getInt("printWidth");
            height = config.getInt("printHeight");
            return client.renderRequest(data, filename, width, height);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Holds one request's state: the target size and filename written on the UI thread, and the
     * result buffer read by the waiting caller, all guarded by event.
     */
    public static class RenderPrintClient {
        int width = 0;
        int height = 0;
        String filename = "";
        /**
         * Monitor that guards the request fields and the WebView capture state, and on which the
         * caller waits until capturePicture calls notify.
         */
        Object event = new Object();
        /**
         * Replaced per request and appended to only after the PNG is written, so an empty value
         * means failure.
         */
        StringBuilder outFilename;

        /**
         * Must be called from a thread other than the one behind the decor view's handler, since
         * the view setup and every capture attempt run there while this thread blocks.
         */
        public String renderRequest(String data, String filename, int width, int height) {
            CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : renderRequest : filename=" + filename + " width=" + width + " height=" + height);

            outFilename = new StringBuilder();

            final String saveFilename = filename;
            final int saveWidth = width;
            final int saveHeight = height;

            // The decor view's handler runs posted work on the UI thread, where the WebView is
            // created and used.
            Handler handler = CogAndroidHelper.getCordovaInstance().getWindow().getDecorView().getHandler();

            Runnable runCreateView = new Runnable() {
                public void run() {

                    synchronized (event) {

                        // The request parameters are published under event, so the capture timer,
                        // which also locks event, reads a consistent set.
                        RenderPrintClient.this.width = saveWidth;
                        RenderPrintClient.this.height = saveHeight;
                        RenderPrintClient.this.filename = saveFilename;
                        // offscreenWebView is nulled after every request, so a new view is
                        // normally built here; a wide viewport with overview mode lays the page
                        // out to the view width.
                        if (offscreenWebView == null) {
                            offscreenWebView = new OffscreenWebView(CogAndroidHelper.getCordovaInstance());
                            offscreenWebView.getSettings().setUseWideViewPort(true);
                            offscreenWebView.getSettings().setLoadWithOverviewMode(true);
                            offscreenWebView.getSettings().setJavaScriptEnabled(true);
                        }
                        // Returning true lets each draw pass go ahead; the listener removes itself
                        // once the view has a measured height.
                        offscreenWebView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                if (offscreenWebView.getMeasuredHeight() != 0) {
                                    offscreenWebView.getViewTreeObserver().removeOnPreDrawListener(this);
                                }
                                return true;
                            }
                        });
                        offscreenWebView.loadDataString(data, RenderPrintClient.this.width, RenderPrintClient.this.height);
                    }
                }
            };

            handler.post(runCreateView);

            CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : renderRequest : finished - going to wait");

            String fileName = "";

            // Waits up to 60 seconds for capturePicture to notify. A timeout, an interrupt and a
            // successful capture all continue the same way, so an empty outFilename is the only
            // sign that nothing was written.
            synchronized (event) {
                try {
                    event.wait(60000);
                } catch (InterruptedException e) {
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : renderRequest : wait throw:" + e.toString());
                    Thread.currentThread().interrupt();
                }

                // The WebView is discarded after every request, so each render gets a new view
                // and starts with m_doneCapture false and m_timeout back at
                // DEFAULT_PRINT_DELAY. It is destroyed on the UI thread.
                if (offscreenWebView != null) {
                    offscreenWebView.cleanup();
                    handler.post(offscreenWebView::destroy);
                    offscreenWebView = null;
                }

                fileName = outFilename.toString();
            }

            CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Printing : renderRequest : finished waiting- file=" + fileName);
            return fileName;
        }

        /**
         * Created on the UI thread by the posted runnable and cleared by renderRequest after the
         * wait.
         */
        OffscreenWebView offscreenWebView = null;

        /**
         * A WebView never attached to a window: its size is forced through layout calls, and
         * onSizeChanged starts the capture timer once the width matches the request.
         */
        private class OffscreenWebView extends WebView {
            /**
             * Pending retry runnable; null means no timer is armed, which also stops a running
             * timer from rescheduling itself.
             */
            private Runnable m_captureTimer = null;
            private boolean m_doneCapture = false;
            private boolean m_allowCapture = false;
            /**
             * Delay before the next attempt in ms, doubled after each failed attempt and not reset
             * while this view lives.
             */
            private int m_timeout = DEFAULT_PRINT_DELAY;

            /**
             * Returns true when the request is finished, whether or not the file was written, and
             * false when the page is not ready, so the timer retries. Must run while holding
             * event, because notify needs that monitor.
             */
            private boolean capturePicture(int width, int height) {

                if (m_doneCapture) {
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : capturePicture : Already done capture - ignoring");
                    return true;
                }

                CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : capturePicture : Now running width=" + width + " height=" + height);

                int measuredHeight = offscreenWebView.getMeasuredHeight();
                int contentHeight = offscreenWebView.getContentHeight();

                CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : capturePicture : measured height=" + measuredHeight + " contentHeight=" + contentHeight);

                // A content height of zero means the page has not been laid out yet.
                if (contentHeight == 0) {
                    CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Printing : capturePicture : content height is zero - render not ready yet");
                    return false;
                }

                // Resizes the view to the full content height so the whole page is drawn, not only
                // the first requested height.
                offscreenWebView.layout(0, 0, RenderPrintClient.this.width, contentHeight);

                // Example: width 576 and content height 1200 give a 576 by 1200 ARGB bitmap.
                Bitmap image = Bitmap.createBitmap(width, contentHeight, Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(image);
                offscreenWebView.draw(bitmapCanvas);

                // Scans the first row: one pixel that is not pure white ends the scan as ready,
                // while an all-white row is taken as a page not yet painted. Alpha is not
                // compared.
                boolean topisnotwhite = false;
                for (int pixelIndex = 0; pixelIndex < width; ++pixelIndex) {
                    int p = image.getPixel(pixelIndex, 0);

                    if (Color.red(p) != 255 || Color.green(p) != 255 || Color.blue(p) != 255) {
                        topisnotwhite = true;
                        break;
                    }
                }

                if (!topisnotwhite) {
                    CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Printing : capturePicture : Top line is still white - render not ready yet");
                    return false;
                }

                // Example: the filename prints/receipt gives prints/receipt.png.
                String filename = RenderPrintClient.this.filename + ".png";
                CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : capturePicture : filename=" + filename);
                File newFile = new File(filename);

                try {
                    // Creates any missing parent directories; a failure from here on is logged and
                    // leaves outFilename empty.
                    newFile.getParentFile().mkdirs();
                    newFile.createNewFile();

                    try (FileOutputStream stream = new FileOutputStream(newFile)) {
                        // PNG is lossless, so the quality value 100 does not change the output.
                        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                    }

                    outFilename.append(filename);

                } catch (Throwable e) {
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : capturePicture :  throw:" + e.toString());
                }

                CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Printing : capturePicture : Finished - going to notify - filesize=" + newFile.length() + " filename=" + outFilename);
                // Marking the capture done before notify makes later timer runs and onSizeChanged
                // calls ignore this view.
                m_doneCapture = true;
                event.notify();
                return true;
            }

            private void cancelCaptureTimer() {

                // When no handler is available, the runnable stays recorded and remains posted.
                if (m_captureTimer != null) {
                    Handler handler = CogAndroidHelper.getCordovaInstance().getWindow().getDecorView().getHandler();
                    if (handler != null) {
                        handler.removeCallbacks(m_captureTimer);
                        m_captureTimer = null;
                    } else {
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Printing : cancelCaptureTimer : handler not available");
                    }
                }
            }

            /**
             * Arms one delayed capture attempt; only cwidth is compared with the request, not
             * cheight.
             */
            private void setupCaptureTimer(final int cwidth, final int cheight) {

                final Handler handler = CogAndroidHelper.getCordovaInstance().getWindow().getDecorView().getHandler();

                if (handler == null) {
                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "Printing : setupCaptureTimer : handler not available");

                } else {
                    // Removes any earlier timer first, so this field tracks at most one pending
                    // attempt.
                    cancelCaptureTimer();

                    if (m_doneCapture) {
                        CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Printing : setupCaptureTimer : Already done capture - ignoring");
                        return;
                    }

                    // Attempts are armed only at the requested width, and a delay at or below zero
                    // also stops them.
                    if (cwidth != RenderPrintClient.this.width || m_timeout <= 0) {
                        CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Printing : not setting up timer because width(" + cwidth + ") != " + RenderPrintClient.this.width + " or height(" + cheight + ") != " + RenderPrintClient.this.height + " or timeout(" + m_timeout + ") is less or equal to zero");
                        return;
                    }

                    CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Printing : set up new capture timer using width=" + cwidth + " height=" + cheight + " timeout=" + m_timeout);

                    m_captureTimer = new Runnable() {
                        public void run() {
                            synchronized (event) {
                                CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : capture timer running: width=" + cwidth + " height=" + cheight);
                                if (capturePicture(RenderPrintClient.this.width, RenderPrintClient.this.height)) {
                                    m_captureTimer = null;
                                } else {
                                    // A null m_captureTimer here means the timer was cancelled
                                    // while this attempt ran, so no retry is posted.
                                    if (m_captureTimer != null) {
                                        // Example: a 250 ms delay becomes 500, then 1000 and 2000
                                        // on later failures.
                                        m_timeout *= 2;
                                        CLogger.Log(CLogger.LOG_INFO, MODULE, "Printing : capture not yet ready - going to retry in " + m_timeout + " ms ");
                                        handler.postDelayed(m_captureTimer, m_timeout);
                                    }
                                }
                            }
                        }
                    };

                    handler.postDelayed(m_captureTimer, m_timeout);
                }
            }


            public OffscreenWebView(Context context) {
                super(context);

                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Printing : OffscreenWebView : created");

                // enableSlowWholeDocumentDraw, added in API 21, makes draw() render the whole
                // document instead of only the visible part, which the full-page bitmap needs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    enableSlowWholeDocumentDraw();
            }

            public void cleanup() {
                synchronized (event) {
                    cancelCaptureTimer();
                }
            }

            public void loadDataString(String data, int w, int h) {
                loadDataWithBaseURL("file:///print.html", data, "text/html", "UTF-8", "");
                // An explicit layout is needed because the view has no parent; the resulting size
                // change reaches onSizeChanged, which arms capture when the width equals the
                // request.
                offscreenWebView.layout(0, 0, w, h);
                offscreenWebView.postInvalidate();
            }

            @Override
            protected void onSizeChanged(int w, int h, int ow, int oh) {

                CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Printing : onSizeChanged w:" + w + " h:" + h + " ow:" + ow + " oh:" + oh);
                super.onSizeChanged(w, h, ow, oh);
                synchronized (event) {
                    if (m_doneCapture) {
                        CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Printing : onSizeChanged : Already done capture - ignoring");
                        cancelCaptureTimer();

                    } else if (w == RenderPrintClient.this.width) {
                        CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Printing : onSizeChanged : allow capture");
                        m_allowCapture = true;
                        setupCaptureTimer(w, h);

                    } else {
                        CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Printing : onSizeChanged : disallow capture");
                        m_allowCapture = false;
                        cancelCaptureTimer();
                    }
                }
            }
        }
    }
}
