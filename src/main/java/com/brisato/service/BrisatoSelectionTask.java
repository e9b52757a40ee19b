/*
 * Holds the outcome of a file-selection task: a result code that starts as UNKNOWN, a map of
 * result values and a callback. Nothing here sets the result or calls the callback.
 */
package com.brisato.service;

import java.util.HashMap;
import java.util.Map;

/*
* 文件选择SDK
* */
public class BrisatoSelectionTask extends BrisatoTask {
    /**
     * The action name and keys used to ask for a file and to read the selection.
     */
    public static final String FILE_ACTION_NAME = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
    public static final String FILE_KEY_PATH = "path";
    public static final String FILE_KEY_TYPE = "fileType";
    public static final int FILE_TYPE_VIDEO = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_APK = 2;
    /**
     * Capitalised "Path", a separate key from FILE_KEY_PATH's "path".
     */
    public static final String FILE_KEY_SELECTION_RESULT = "Path";
    static final int TASK_SELECTION_ACTION = 1000;
    /**
     * Works out to 1001.
     */
    public static final int TASK_SELECTION_ACTION_FILE = TASK_SELECTION_ACTION + 1;
    Map<String, String> mResultValue = new HashMap<>();
    BrisatoSelectionCallback mCallback = null;
    SELECTION_RESULT mResult = SELECTION_RESULT.UNKNOWN;

    public BrisatoSelectionTask(int taskId) {
        super(taskId);
    }

    public void setCallback(BrisatoSelectionCallback cb) {
        mCallback = cb;
    }

    public SELECTION_RESULT getResultCode() {
        return mResult;
    }

    /**
     * Returns the live map, so a caller's changes affect this task.
     */
    public Map<String, String> getResultValue() {
        return mResultValue;
    }

    public enum SELECTION_RESULT {
        UNKNOWN,
        OK,
        CANCEL,
        ERROR
    }

    public static interface BrisatoSelectionCallback {
        void onSelectionResult(BrisatoSelectionTask st);
    }
}
