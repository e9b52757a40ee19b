package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Handler;

import com.brisato.lib.vr.NVRLog;

/**
 * Shared lock, pause and DTR state for trackers. Subclasses supply the pose.
 */
public abstract class BaseTracker {

    EngineMotionChangedListener motionListener;
    private float[] rotationMatrix = new float[16];
    private float[] angles = new float[3];


    /**
     * Whether the tracker is manually locked
     */
    boolean locked = false;
    /**
     * Tracker whether processing events
     */
    private boolean enabled = true;
    /**
     * Whether motion changes are handled
     */
    private boolean dtrMode = true;
    /**
     * 标记Tracker是否Pause状态
     */
    private boolean paused = false;
    /**
     * tracker Context
     */
    private Context mContext;
    /**
     * the last time when motion changed
     */
    private long lastCheckTime = 0;
    /**
     * Created on the constructing thread, which must have a Looper. The lock-check runnables run
     * there.
     */
    protected Handler mMainHandler = new Handler();
    /**
     * Head Info
     */
    protected HeadInfo headInfo;


    protected BaseTracker(Context base) {
        mContext = base;
        headInfo = new HeadInfo();

        Matrix.setIdentityM(rotationMatrix, 0);
    }

    // Tracker生命周期函数实现
    public abstract void onStart();
    public abstract void onStop();
    public void onResume(){};
    public void onPause(){}

    /**
     * get latest head info
     * @return headInfo
     */
    public abstract HeadInfo getHeadInfo();


    /**
     * 追踪器获取  Head Info 信息类
     * @param frameTimeNanos 时间纳秒数
     * @return headInfo
     */
    public abstract HeadInfo getHeadInfo(long frameTimeNanos);

    /**
     * Get the current Rotation Matrix
     * @param frameTimeNanos timestamp (nanoseconds)
     * @return 4*4 matrix
     */
    public abstract float[] getCurrentRotationMatrix(long frameTimeNanos);




    /**
     * Returns the HeadInfo for the identity rotation
     * @return
     */
    public HeadInfo getDefaultHeadInfo(){
        // rotationMatrix is set to identity in the constructor and never modified in this class,
        // so this sets headInfo to the identity head view.
        headInfo.updateHeadView(rotationMatrix);
        return headInfo;
    }


    /**
     * Sets whether the tracker is enabled
     * @param enable
     */
    public void setEnable(boolean enable){
        this.enabled = enable;
    }

    /**
     * Sets DTR mode; when off, motion changes are ignored
     * @param isDTRMode
     */
    public void setDTRMode(boolean isDTRMode){
        this.dtrMode = isDTRMode;
    }

    /**
     * Locks the tracker and schedules a delayed stop check
     */
    public void lockTracker() {
        // A second lock schedules no further check. The chain runs like this: after 2000 ms, if
        // still locked and a motion listener is set, wait 3000 ms more; then, if still locked,
        // post stopTracker(). A lock held about 5 s therefore stops the tracker.
        synchronized (this) {
            if (!locked) {
                locked = true;


                if (mMainHandler != null) {
                    mMainHandler.postDelayed(new TrackerLockChecker(this), 2000);
                }
            }
        }
    }

    /**
     * Unlocks the tracker, restarting it if it was stopped, and resets it
     */
    public void unlockTracker() {
        synchronized (this) {
            if (!locked) {
                return;
            }
            locked = false;
            // Restarts only a tracker that was stopped (stopTracker sets paused). reset runs in
            // either case.
            if(paused){
                startTracker();
            }
            this.reset();
        }

    }



    public void startTracker(){
        paused = false;
        NVRLog.i("Tracker on Resume");
    }
    public void stopTracker(){
        paused = true;
        NVRLog.i("Tracker on Pause");
    }
    /**
     * Resets the tracking data
     */
    public abstract void reset();


    /**
     * 根据屏幕旋转变换矩阵 计算得到欧拉角
     * @param m the rotation matrix
     * @param angles_arr
     * @param offset
     */
    public void getEulerAngles(float[] m, float[] angles_arr, int offset) {
        // Precondition: angles_arr needs three free slots starting at offset.
        if (offset + 3 > angles_arr.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        float pitch;
        float roll;
        float yaw;
        // The matrix is read in OpenGL column-major order, m[col*4+row], so m[6] is row 2, column
        // 1.
        pitch = (float) Math.asin(m[4+2]);

        // A cos(pitch) below 0.01 means pitch is within about 0.6° of ±90°, where yaw and roll
        // cannot be separated. In that case yaw is fixed at 0 and roll is taken from the first
        // column instead.
        if (Math.sqrt(1.0f - m[4+2] * m[4+2]) >= 0.01f) {
            yaw = (float) Math.atan2(-m[2], m[2*4+2]);
            roll = (float) Math.atan2(-m[4], m[4+1]);
        } else {
            yaw = 0.0f;
            roll = (float) Math.atan2(m[1], m[0]);
        }

        // All three angles are negated on output. The identity matrix gives 0 for each: asin(0) =
        // 0 and atan2(0, 1) = 0.
        angles_arr[offset] = -pitch;
        angles_arr[offset + 1] = -yaw;
        angles_arr[offset + 2] = -roll;
    }






    /**
     * Computes the Euler angles of the current rotation when DTR mode is on
     */
    public void handleMotionChanged() {
        // With DTR mode off, no rotation is read.
        if( ! dtrMode ){
            return;
        }


        float[] rotationMatrix = getCurrentRotationMatrix(0);

        if (headInfo == null) {
            return;
        }

        getEulerAngles(rotationMatrix, new float[3], 0);

        lastCheckTime = System.currentTimeMillis();


    }

    public void setMotionChangedListener(EngineMotionChangedListener listener){
        this.motionListener = listener;
    }

    public interface EngineMotionChangedListener {}


    /**
     * Tracker locked checker
     */
    static final class TrackerLockChecker implements Runnable {
        final BaseTracker base;

        TrackerLockChecker(BaseTracker base) {
            this.base = base;
        }

        @Override
        public final void run() {
            // A lock without a motion listener never leads to an automatic stop.
            if (base.locked && base.motionListener != null && base.mMainHandler != null) {
                base.mMainHandler.postDelayed(new TrackerStopScheduler(this), 3000);
            }
        }
    }

    static final class TrackerStopScheduler implements Runnable {
        final TrackerLockChecker checker;

        TrackerStopScheduler(TrackerLockChecker checker) {
            this.checker = checker;
        }

        @Override
        public final void run() {
            // Re-checks the lock, so an unlock during the 3000 ms delay prevents the stop.
            if (checker.base.locked && checker.base.mMainHandler != null) {
                checker.base.mMainHandler.post(new TrackerStopRunnable(this));
            }
        }
    }
    static final class TrackerStopRunnable implements Runnable {

        private TrackerStopScheduler checkerScheduler;

        TrackerStopRunnable(TrackerStopScheduler scheduler) {
            this.checkerScheduler = scheduler;
        }

        @Override
        public final void run() {
            checkerScheduler.checker.base.stopTracker();
        }
    }
}
