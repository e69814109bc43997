/*
 * Shows a live preview from the device camera inside a SurfaceView and adds tap-to-focus, flash
 * cycling, front/back switching and still capture on top of it. Setup runs in stages guarded by
 * three flags: startPreview opens and configures the camera (previewInProgress),
 * attachCameraToSurface binds it to the holder once the surface exists and the parent has a size
 * (surfaceBound), and updatePreviewSize picks sizes, starts the camera preview and resizes the
 * view (surfaceSizeSelected). Surface callbacks and startPreview both try the later stages, so
 * they happen in whichever order the surface and the camera become ready. Focus, capture and
 * facing changes need all three flags set. FocusTask and TakePictureTask post timeouts on this
 * view's message queue and use a cancelled flag so late camera callbacks are dropped; stopPreview
 * cancels both and releases the camera.
 */
package com.zenberel.delivery.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenberel.delivery.R;
import com.zenberel.utils.ImageUtils;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Side of the square focus and metering area in the camera's -1000..1000 coordinate space, so
     * 90 of the 2000 units across.
     */
    private static final int FOCUS_AREA_SIZE = 90;

    private boolean surfaceCreated;
    /**
     * True once the camera has been given this holder as its preview display; reset by stopPreview
     * so the next session binds again.
     */
    private boolean surfaceBound;
    /**
     * True once preview and picture sizes have been chosen and the camera preview started; set
     * before the work so it runs once per session.
     */
    private boolean surfaceSizeSelected;
    /**
     * Set by a touch and cleared when continuous autofocus resumes, five seconds after a focus
     * task starts.
     */
    private boolean manuallyFocused;
    private SurfaceHolder holder;
    private Camera camera;
    private int cameraIndex;
    /**
     * Degrees passed to setDisplayOrientation; the JPEG callback reuses it to turn portrait
     * captures upright.
     */
    private int cameraRotation;
    private boolean previewInProgress;
    private Facing cameraFacing = Facing.BACK;
    /**
     * Null when the camera reports no flash mode that Flash knows.
     */
    private Flash cameraFlash = null;
    private FocusTask currentFocusTask;
    private TakePictureTask currentTakePictureTask;
    private OnFlashParametersListener flashListener;
    private boolean userIntercationEnabled = true;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    private void init() {
        holder = getHolder();
        // Registering this view as callback is what drives surfaceCreated, surfaceChanged and
        // surfaceDestroyed below.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Surface created");
        surfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("Surface changed: " + width + " " + height);
        // Both calls return at once unless their stage is still pending, so a repeated size change
        // does not rebind or resize.
        attachCameraToSurface();
        updatePreviewSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("Surface destroyed");
        // Releasing the camera here and clearing surfaceCreated makes a later startPreview wait
        // for the next surfaceChanged before binding.
        stopPreview();
        surfaceCreated = false;
    }

    public boolean isPreviewInProgress() {
        return previewInProgress;
    }

    /**
     * Returns whether a preview session is running; a second call during a session does nothing
     * and returns true.
     */
    public boolean startPreview() {
        if (!isPreviewInProgress()) {
            Log.d("Starting preview");
            // Set before opening because getAvailableFlashModes and setCameraFlash do nothing
            // unless a preview is in progress.
            previewInProgress = true;
            try {
                openCamera(cameraFacing.direction);
                setCameraDisplayOrientation(cameraIndex, camera);
                setDefaultCameraParameters();
                List<Flash> supportedFlashModes = getAvailableFlashModes();
                if (supportedFlashModes.size() > 0) {
                    // The first supported mode in the driver's order becomes the current flash
                    // mode.
                    setCameraFlash(supportedFlashModes.get(0));
                } else {
                    setCameraFlash(null);
                }
                if (flashListener != null) {
                    flashListener.onAvailableFlashModesChanged(supportedFlashModes);
                }
            } catch (Exception e) {
                // Any exception while opening or configuring ends the session: the flag is
                // cleared, a partly opened camera is released and false is returned.
                previewInProgress = false;
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                Log.e("Can`t get camera!", e);
                Log.sendException("Can`t get camera!", e);
            }

            if (previewInProgress) {
                // If the surface is not ready yet, surfaceChanged performs these two steps later.
                attachCameraToSurface();
                updatePreviewSize();
            }
        }
        return previewInProgress;
    }

    /**
     * Opens the first camera whose facing equals the given CameraInfo constant and records its id
     * for the orientation step; with no match, camera keeps its previous value.
     */
    private void openCamera(int cameraFacing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Log.d("Number of device cameras: " + numberOfCameras);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                cameraIndex = i;
                camera = Camera.open(i);
                if (camera == null) {
                    throw new RuntimeException("Can't get camera");
                }
                break;
            }
        }
    }

    private void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        // The context must be an Activity, since the current display rotation comes from its
        // window manager.
        int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        cameraRotation = 0;
        // Front cameras are mirrored, so the sum is taken and then inverted. Example: front sensor
        // at 270 with display at 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0; back
        // sensor at 90 with display at 0 gives (90 - 0 + 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraRotation = (info.orientation + degrees) % 360;
            cameraRotation = (360 - cameraRotation) % 360;
        } else {
            cameraRotation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(cameraRotation);
    }

    private void setDefaultCameraParameters() {
        // Each setting is changed only when the driver supports or reports it, and all are applied
        // together by one setParameters call at the end.
        Camera.Parameters parameters = camera.getParameters();
        List<Integer> formats = parameters.getSupportedPictureFormats();
        if (formats.contains(ImageFormat.JPEG)) {
            // The JPEG quality is set through its raw parameter key, 95 on a 0..100 scale.
            parameters.set("jpeg-quality", 95);
            parameters.setPictureFormat(ImageFormat.JPEG);
        }
        if (parameters.getSupportedColorEffects().contains(Camera.Parameters.EFFECT_NONE)) {
            parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
        }
        if (parameters.getAntibanding() != null) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
        }
        if (parameters.getWhiteBalance() != null) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
        }
        if (parameters.isZoomSupported()) {
            try {
                parameters.setZoom(0);
            } catch (Exception e) {
                // A zoom failure is only logged; the remaining parameters are still applied
                Log.e("Set zoom exception: " + e.getMessage());
            }
        }
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
    }

    private void attachCameraToSurface() {
        // Binding needs a created surface, a running session and a parent that has been laid out
        // with a nonzero size; until then the call is a no-op and is retried from surfaceChanged
        // or startPreview.
        if (surfaceCreated && isPreviewInProgress()) {
            if (!surfaceBound) {
                View parentContainer = (View) getParent();
                if (parentContainer.getWidth() != 0 && parentContainer.getHeight() != 0) {
                    Log.d("Attaching camera to surface");
                    try {
                        camera.setPreviewDisplay(holder);
                        surfaceBound = true;
                    } catch (Exception e) {
                        // A failure to bind is rethrown unchecked, so it reaches the caller of
                        // this method.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Chooses among the camera's preview sizes with the rules of determineBestSize.
     */
    public static Camera.Size determineBestPreviewSize(Camera.Parameters parameters, float aspectRatio) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        return determineBestSize(sizes, aspectRatio);
    }

    /**
     * Chooses among the camera's picture sizes with the rules of determineBestSize.
     */
    public static Camera.Size determineBestPictureSize(Camera.Parameters parameters, float aspectRatio) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        return determineBestSize(sizes, aspectRatio);
    }

    /**
     * Finds the ratio closest to the target, keeps every size within 0.1 of it, sorts them widest
     * first and returns the first whose memory need fits the free heap, else the smallest.
     * Example: target 1.78 with 1920x1080, 1280x720 and 640x480 keeps the first two; 1920x1080
     * needs 1920 * 1080 * 8 = 16,588,800 bytes and is returned if the heap has that much free.
     */
    protected static Camera.Size determineBestSize(List<Camera.Size> sizes, float aspectRatio) {
        // Starting values far above any real delta, so the first size always becomes the closest.
        float closestAspectRatio = 10000;
        float closestAspectRationDelta = closestAspectRatio;
        for (Camera.Size size : sizes) {
            float sizeAspectRatio = (float)size.width / size.height;
            float delta = Math.abs(sizeAspectRatio - aspectRatio);
            if (delta < closestAspectRationDelta) {
                closestAspectRatio = sizeAspectRatio;
                closestAspectRationDelta = delta;
            }
        }
        List<Camera.Size> closestSizes = new LinkedList<Camera.Size>();
        for (Camera.Size size : sizes) {
            float sizeAspectRatio = (float)size.width / size.height;
            // A tolerance of 0.1 groups sizes such as 1.777 and 1.8 as the same shape.
            if (Math.abs(sizeAspectRatio - closestAspectRatio) < 0.1F) {
                closestSizes.add(size);
            }
        }
        // Only reached when no size lies within 0.1 of the best ratio; the first listed size is
        // then the sole candidate.
        if (closestSizes.size() == 0) {
            closestSizes.add(sizes.get(0));
        }
        Collections.sort(closestSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // sort in reverse order - large to small
                return rhs.width - lhs.width;
            }
        });
        // Free heap is the maximum heap minus what is currently in use, not just the runtime's
        // free memory.
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long availableMemory = Runtime.getRuntime().maxMemory() - used;
        for (Camera.Size size : closestSizes) {
            // Room for two bitmaps of this size
            long neededMemory = size.width * size.height * 4 * 2;  // *4 bytes: int format
            if (neededMemory < availableMemory) {
                return size;
            }
        }
        // If no candidate fits, the last one after the sort, the narrowest, is returned.
        return closestSizes.get(closestSizes.size() - 1);
    }

    /**
     * Runs once per session, after binding, and only when the parent has a nonzero size.
     */
    private void updatePreviewSize() {
        if (isPreviewInProgress() && surfaceBound) {
            View parentContainer = (View) getParent();
            if (parentContainer.getWidth() != 0 && parentContainer.getHeight() != 0) {
                if (!surfaceSizeSelected) {
                    Log.d("Updating preview size");
                    surfaceSizeSelected = true;
                    Camera.Parameters cameraParams = camera.getParameters();
                    // Taking min and max makes the ratio long side over short side whatever the
                    // screen orientation, for comparison with camera width over height. Example: a
                    // 1080x1920 parent gives 1920 / 1080 = 1.778.
                    int viewWidth = Math.min(parentContainer.getWidth(), parentContainer.getHeight());
                    int viewHeight = Math.max(parentContainer.getWidth(), parentContainer.getHeight());
                    float viewAspectRatio = ((float)viewHeight) / viewWidth;
                    float desiredAspectRate = viewAspectRatio;
                    Camera.Size previewSize = determineBestPreviewSize(cameraParams, desiredAspectRate);
                    Camera.Size pictureSize = determineBestPictureSize(cameraParams, desiredAspectRate);
                    cameraParams.setPreviewSize(previewSize.width, previewSize.height);
                    cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
                    camera.setParameters(cameraParams);
                    // Sizes must be applied before the camera preview is started.
                    camera.startPreview();

                    // Choose largest dimension to fill the layout; zoom-in a little bit to fill the whole screen
                    float scaleX = ((float)previewSize.height) / viewWidth;
                    float scaleY = ((float)previewSize.width) / viewHeight;
                    FrameLayout.LayoutParams params;
                    int newViewWidth;
                    int newViewHeight;
                    // The dimension with the larger scale fills the parent and the other follows
                    // the preview's aspect. Example: preview 640x480 in 1080x1920 gives scaleX
                    // 0.444 and scaleY 0.333, so width fills and height is round(640 * 1080 / 480)
                    // = 1440; a 1280x720 preview gives equal scales and takes the else branch with
                    // width round(720 * 1920 / 1280) = 1080.
                    if (scaleX > scaleY) {
                        newViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                        newViewHeight = Math.round(previewSize.width * (((float)viewWidth) / previewSize.height));
                    } else {
                        newViewWidth = Math.round(previewSize.height * (((float)viewHeight) / previewSize.width));
                        newViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    // The cast requires this view to sit in a FrameLayout; Gravity.CENTER keeps
                    // the resized preview centred.
                    params = (FrameLayout.LayoutParams) getLayoutParams();
                    params.width = newViewWidth;
                    params.height = newViewHeight;
                    params.gravity = Gravity.CENTER;
                    requestLayout();
                    Log.d("Previews size set; preview: " + previewSize.width + " " + previewSize.height
                            + "; picture: " + pictureSize.width + " " + pictureSize.height
                            + "; view: " + newViewWidth + " " + newViewHeight);
                }
            }
        }
    }

    /**
     * Does nothing unless a session is running; otherwise it resets all three stage flags so the
     * next startPreview rebinds and picks sizes again.
     */
    public void stopPreview() {
        if (isPreviewInProgress()) {
            Log.d("Stopping preview");
            previewInProgress = false;
            surfaceBound = false;
            surfaceSizeSelected = false;
            // Tasks are cancelled before the camera is released, so their pending timeouts are
            // removed and any late camera callback is ignored.
            if (currentTakePictureTask != null) {
                currentTakePictureTask.cancel();
                currentTakePictureTask = null;
            }
            // Drops a scheduled return to continuous autofocus, which would otherwise touch the
            // camera after release.
            removeCallbacks(resumeContinuousAutofocusRunnable);
            if (currentFocusTask != null) {
                currentFocusTask.cancel();
                currentFocusTask = null;
            }
            if (camera != null) {
                camera.cancelAutoFocus();
                camera.stopPreview();
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    private static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public Facing getCameraFacing() {
        return cameraFacing;
    }

    /**
     * Works only when the preview is fully set up and the device reports a front camera; switching
     * is a complete stop and restart with the next Facing.
     */
    public void toggleCameraFacing() {
        if (isPreviewInProgress() && surfaceBound && surfaceSizeSelected) {
            if (hasFrontCamera(getContext())) {
                stopPreview();
                cameraFacing = cameraFacing.getNext();
                startPreview();
            }
        }
    }

    public void setOnFlashParametersListener(OnFlashParametersListener listener) {
        flashListener = listener;
    }

    /**
     * Maps the driver's flash mode strings through Flash.fromId and drops those it does not know;
     * returns an empty list when no session is running or the camera reports no flash modes.
     */
    public List<Flash> getAvailableFlashModes() {
        List<Flash> supportedModes = new ArrayList<Flash>();
        if (isPreviewInProgress() && camera.getParameters().getSupportedFlashModes() != null) {
            for (String id : camera.getParameters().getSupportedFlashModes()) {
                Flash flash = Flash.fromId(id);
                if (flash != null) {
                    supportedModes.add(flash);
                }
            }
        }
        return supportedModes;
    }

    public Flash getCameraFlash() {
        return cameraFlash;
    }

    /**
     * Ignored outside a session. Listeners are told about every change, including null, but null
     * leaves the camera's flash setting as it was.
     */
    public void setCameraFlash(Flash mode) {
        if (isPreviewInProgress()) {
            cameraFlash = mode;

            if (flashListener != null) {
                flashListener.onFlashModeChanged(cameraFlash);
            }

            if (cameraFlash != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(cameraFlash.id);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Moves to the next supported mode and wraps to the first. Example: with AUTO, ON, OFF and OFF
     * current, AUTO is chosen; if the current mode is not in the list, for example null, it is set
     * again unchanged.
     */
    public void toggleCameraFlash() {
        if (isPreviewInProgress()) {
            List<Flash> supportedModes = getAvailableFlashModes();
            Flash newMode = cameraFlash;
            for (int i = 0; i < supportedModes.size(); i++) {
                Flash mode = supportedModes.get(i);
                if (mode == cameraFlash) {
                    if (i == supportedModes.size() - 1) {
                        newMode = supportedModes.get(0);
                    } else {
                        newMode = supportedModes.get(i + 1);
                    }
                    break;
                }
            }
            setCameraFlash(newMode);
        }
    }

    public boolean isUserIntercationEnabled() {
        return userIntercationEnabled;
    }

    public void setUserIntercationEnabled(boolean userIntercationEnabled) {
        this.userIntercationEnabled = userIntercationEnabled;
    }

    /**
     * Returns the left or top edge of a FOCUS_AREA_SIZE square centred on a coordinate in the
     * -1000..1000 driver space. Example: 0 gives -45, 980 gives 910 and -980 gives -1000.
     */
    private int clamp(int touchCoordinate) {
        return Math.abs(touchCoordinate) + FOCUS_AREA_SIZE / 2 > 1000
                ? (touchCoordinate > 0 ? 1000 - FOCUS_AREA_SIZE : -1000)
                : touchCoordinate - FOCUS_AREA_SIZE / 2;
    }

    /**
     * Maps a point in view pixels to the camera's -1000..1000 space. For the back camera the axes
     * are swapped and x is negated. Example on a 1080x1920 view: the centre (540, 960) gives 0 on
     * both axes, clamp turns that into -45, and the rect is (-45, -45, 45, 45).
     */
    private Rect calculateFocusArea(float x, float y) {
        int top;
        int left;
        if (cameraFacing == Facing.BACK) {
            // The float is cast to int before multiplying, so the result is whole pixels scaled
            // with integer division.
            top = clamp(-((int) x * 2000 / getWidth() - 1000));
            left = clamp((int) y * 2000 / getHeight() - 1000);
        } else {
            left = clamp((int) x * 2000 / getWidth() - 1000);
            top = clamp((int) y * 2000 / getHeight() - 1000);
        }
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (isUserIntercationEnabled() && isPreviewInProgress() && surfaceBound && surfaceSizeSelected) {
            manuallyFocused = true;
            // Below API 14 focus areas are not available, so the camera focuses with its own
            // default area.
            if (Build.VERSION.SDK_INT < 14) {
                focus(null, null);
            } else {
                // Camera.Area takes the rect with weight 1000, the highest weight the API allows.
                Rect focusRect = calculateFocusArea(event.getX(), event.getY());
                focus(new Camera.Area(focusRect, 1000), null);
            }
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Focuses on the centre of the view; when the preview is not fully set up the listener is told
     * of failure at once.
     */
    public void focus(CameraPreview.OnFocusListener listener) {
        if (isPreviewInProgress() && surfaceBound && surfaceSizeSelected) {
            if (Build.VERSION.SDK_INT < 14) {
                focus(null, listener);
            } else {
                Rect focusRect = calculateFocusArea(getWidth() / 2, getHeight() / 2);
                focus(new Camera.Area(focusRect, 1000), listener);
            }
        } else if (listener != null) {
            listener.onFocusFailed();
        }
    }

    public boolean isManuallyFocused() {
        return manuallyFocused;
    }

    /**
     * Replaces any running focus task; cancelling the old one makes its pending callbacks silent.
     * When not ready, failure is reported synchronously.
     */
    public void focus(Camera.Area area, CameraPreview.OnFocusListener listener) {
        if (isPreviewInProgress() && surfaceBound && surfaceSizeSelected) {
            if (currentFocusTask != null) {
                currentFocusTask.cancel();
            }
            currentFocusTask = new FocusTask(area, listener);
            currentFocusTask.start();
        } else if (listener != null) {
            listener.onFocusFailed();
        }
    }

    /**
     * Runs from the runnable posted five seconds after a focus task starts; it restores continuous
     * picture focus, clears focus and metering areas and cancels any autofocus still running.
     */
    private void resumeContinuousAutofocus() {
        if (isPreviewInProgress() && surfaceBound && surfaceSizeSelected) {
            manuallyFocused = false;
            if (Build.VERSION.SDK_INT >= 14) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(null);
                }
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    parameters.setMeteringAreas(null);
                }
                camera.setParameters(parameters);
            }
            camera.cancelAutoFocus();
        }
    }

    /**
     * Only one capture may run at a time; a second call before the first reports back throws.
     */
    public void takePicture(final OnImageCaptured listener) {
        if (isPreviewInProgress() && surfaceBound && surfaceSizeSelected) {
            if (currentTakePictureTask != null) {
                throw new RuntimeException("Double picutre capture");
            }
            Log.d("Capturing image");
            currentTakePictureTask = new TakePictureTask(new OnImageCaptured() {
                @Override
                public void onShutter() {
                    if (listener != null) {
                        listener.onShutter();
                    }
                }

                @Override
                public void onImageCaptured(Bitmap bitmap) {
                    // Clearing the task before forwarding lets the listener start a new capture
                    // from inside its callback.
                    currentTakePictureTask = null;
                    if (listener != null) {
                        listener.onImageCaptured(bitmap);
                    }
                }

                @Override
                public void onCaptureFailed() {
                    currentTakePictureTask = null;
                    if (listener != null) {
                        listener.onCaptureFailed();
                    }
                }
            });
            currentTakePictureTask.start();
        } else if (listener != null) {
            listener.onCaptureFailed();
        }
    }

    /**
     * Kept in a field so removeCallbacks can find the exact runnable that was posted.
     */
    private Runnable resumeContinuousAutofocusRunnable = new Runnable() {
        @Override
        public void run() {
            resumeContinuousAutofocus();
        }
    };

    /**
     * One manual focus attempt; FocusTask.start must be called on the view's thread because it
     * posts to the view and drives the camera directly.
     */
    private class FocusTask {
        private Camera.Area area;
        private CameraPreview.OnFocusListener listener;
        /**
         * Set by cancel or by the timeout; every autofocus callback checks it, so the listener
         * hears at most one result.
         */
        private boolean cancelled;
        /**
         * Reports failure if focus has not finished 3000 ms after start, and silences any later
         * camera callback.
         */
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelled = true;
                if (listener != null) {
                    listener.onFocusFailed();
                }
            }
        };

        public FocusTask(Camera.Area area, CameraPreview.OnFocusListener listener) {
            this.area = area;
            this.listener = listener;
        }

        public void start() {
            Log.d("Stating manual focus");

            // Removing before posting restarts the five-second window, so repeated taps keep
            // manual focus longer.
            removeCallbacks(resumeContinuousAutofocusRunnable);
            // Keep manually-focused over some reasonable period
            postDelayed(resumeContinuousAutofocusRunnable, 5000);
            postDelayed(timeoutRunnable, 3000);

            if (Build.VERSION.SDK_INT >= 14 && area != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Areas are applied only when the driver supports at least one focus area;
                // metering uses the same area when supported.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    focusAreas.add(area);
                    parameters.setFocusAreas(focusAreas);
                    if (parameters.getMaxNumMeteringAreas() > 0) {
                        parameters.setMeteringAreas(focusAreas);
                    }
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception e) {
                        // Failing to apply the focus areas is only logged; autofocus still runs
                        Log.e("Camera set parameters failed", e);
                    }
                }
            }
            // Stops a focus run already in progress before starting this one.
            camera.cancelAutoFocus();
            // If the first attempt fails, retry once in plain auto focus mode
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (!cancelled) {
                        if (success) {
                            removeCallbacks(timeoutRunnable);
                            if (listener != null) {
                                listener.onFocused();
                            }
                        } else {
                            // The switch to FOCUS_MODE_AUTO stays in effect until
                            // resumeContinuousAutofocus restores continuous focus.
                            Camera.Parameters parameters = camera.getParameters();
                            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(parameters);
                                camera.autoFocus(new Camera.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean success, Camera camera) {
                                        if (!cancelled) {
                                            removeCallbacks(timeoutRunnable);
                                            if (success) {
                                                if (listener != null) {
                                                    listener.onFocused();
                                                }
                                            } else {
                                                if (listener != null) {
                                                    listener.onFocusFailed();
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Without auto focus mode there is no retry, so the first failure
                                // is final.
                                removeCallbacks(timeoutRunnable);
                                if (listener != null) {
                                    listener.onFocusFailed();
                                }
                            }
                        }
                    }
                }
            });
        }

        /**
         * Silences this task's callbacks and its timeout without telling the listener.
         */
        public void cancel() {
            cancelled = true;
            removeCallbacks(timeoutRunnable);
        }
    }

    public interface OnFocusListener {
        void onFocused();
        void onFocusFailed();
    }

    public interface OnImageCaptured {
        void onShutter();
        void onImageCaptured(Bitmap bitmap);
        void onCaptureFailed();
    }

    public interface OnFlashParametersListener {
        void onAvailableFlashModesChanged(List<Flash> availableFlashModes);
        void onFlashModeChanged(Flash newFlashMode);
    }

    /**
     * Each mode pairs the camera parameter string with the icon shown for it.
     */
    public enum Flash {
        AUTO(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.ic_flash_auto_white),
        ON(Camera.Parameters.FLASH_MODE_ON, R.drawable.ic_flash_on_white),
        OFF(Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off_white);

        private String id;
        private int imageResourceId;

        Flash(String id, int imageResourceId) {
            this.id = id;
            this.imageResourceId = imageResourceId;
        }

        public int getImageResourceId() {
            return imageResourceId;
        }

        /**
         * Matches ignoring case and returns null for driver modes outside the three listed, such
         * as torch or red-eye.
         */
        private static Flash fromId(String id) {
            for (Flash flash : Flash.values()) {
                if (flash.id.equalsIgnoreCase(id)) {
                    return flash;
                }
            }
            return null;
        }
    }

    /**
     * direction holds the CameraInfo facing constant that openCamera compares against each camera.
     */
    public static enum Facing {
        BACK(Camera.CameraInfo.CAMERA_FACING_BACK),
        FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT);
        private int direction;

        private Facing(int direction) {
            this.direction = direction;
        }

        /**
         * Cycles through the constants in order and wraps, so BACK gives FRONT and FRONT gives
         * BACK.
         */
        private Facing getNext() {
            return ordinal() < values().length - 1 ? values()[ordinal() + 1] : values()[0];
        }
    }

    /**
     * One still capture; its listener is the wrapper built in takePicture, so it is never null.
     */
    private class TakePictureTask {
        private CameraPreview.OnImageCaptured listener;
        private boolean cancelled;
        private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                Log.d("Camera shatter triggered");
                if (!cancelled) {
                    listener.onShutter();
                }
            }
        };
        /**
         * The raw and postview callbacks only log; the picture comes from the JPEG callback alone.
         */
        private Camera.PictureCallback rawDataCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("Camera raw data received");
            }
        };
        private Camera.PictureCallback processedDataCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("Camera post-processed data is received");
            }
        };
        private Camera.PictureCallback
                jpegDataCallback = new Camera.PictureCallback() {
            // Restarts the camera preview, since taking a picture stops it, then decodes the JPEG
            // and rotates it by device orientation before handing it on.
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("Camera final jpeg image is received");
                if (!cancelled) {
                    removeCallbacks(timeoutRunnable);
                    camera.startPreview();
                    Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // rotate real image
                    OrientationSensor orientationSensor = ((CameraActivity) getContext()).getOrientationSensor();
                    // Portrait turns the image by the display rotation, in the opposite direction
                    // for the mirrored front camera; landscape with a negative angle turns it 180
                    // degrees; any other case is left as decoded.
                    if (orientationSensor.getOrientation() == OrientationSensor.Orientation.PORTRAIT) {
                        if (getCameraFacing() == Facing.BACK) {
                            realImage = ImageUtils.rotate(realImage, cameraRotation);
                        } else {
                            realImage = ImageUtils.rotate(realImage, -cameraRotation);
                        }
                    } else if (orientationSensor.getOrientation() == OrientationSensor.Orientation.LANDSCAPE && orientationSensor.getAngle() < 0) {
                        realImage = ImageUtils.rotate(realImage, 180);
                    }
                    listener.onImageCaptured(realImage);
                }
            }
        };
        /**
         * Fails the capture after 10000 ms and sets cancelled, so a JPEG arriving later is
         * ignored; the wrapper listener then clears the task so another capture can start.
         */
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e("Camera timed out!");
                Log.sendException("Camera timed out!", new Exception("takePicture timeout"));
                cancelled = true;
                listener.onCaptureFailed();
            }
        };

        private TakePictureTask(CameraPreview.OnImageCaptured listener) {
            this.listener = listener;
        }

        public void start() {
            // Fail the capture if the camera does not deliver the picture in time
            postDelayed(timeoutRunnable, 10000);

            // The three callbacks are invoked by the camera in order: shutter, raw data, then
            // JPEG.
            camera.takePicture(shutterCallback, rawDataCallback, processedDataCallback, jpegDataCallback);
        }

        /**
         * Used by stopPreview; the listener is not called, so the capture ends silently.
         */
        public void cancel() {
            cancelled = true;
            removeCallbacks(timeoutRunnable);
        }
    }
}
