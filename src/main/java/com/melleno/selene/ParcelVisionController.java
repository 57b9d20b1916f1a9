/*
 * Runs a list of vision models against one bitmap and reports the outcome to the JavaScript layer
 * as a single "parcelVisionResult" event. runModels walks the "models" array in order. For each
 * entry, validateModelFiles finds the config and model file paths, either read straight from the
 * entry or extracted through a native call. ParcelVisionModel then loads, runs and closes the
 * model, and cleanupFiles deletes any extracted files. The first failure sends one error event and
 * stops. Otherwise every per-model result and the total duration go out together, and both
 * outcomes pass through sendToJavascript.
 */
package com.melleno.selene;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the collecting, formatting & sending of Vision Engine results
 */
public class ParcelVisionController {
    /**
     * Module id passed to the CLogger calls that take one.
     */
    private static final int MODULE = 100070;

    // CONSTANTS for Callback
    private static String CALLBACK_EVENTS = "parcelVisionEvent";
    /**
     * Keys of the envelope that sendToJavascript wraps around every payload.
     */
    private static String EVENT_ITEMNAME = "itemName";
    private static String EVENT_TYPE = "eventType";
    private static String EVENT_PARAMETER = "parameter";

    // CONSTANTS for Event Names
    private static String EVENT_PARCEL_VISION_RESULT = "parcelVisionResult";

    // CONSTANTS for Return Object
    private static String RESULT_ERROR = "result_error";
    /**
     * Written only when a non-empty cause string is passed to the two-argument
     * sendErrorToJavascript.
     */
    private static String RESULT_ERROR_CAUSE = "result_error_cause";

    // CONSTANTS for Parcel Vision Config
    private static final String JSON_MODELS = "models";
    private static final String JSON_IDENTIFIER = "identifier";
    private static final String JSON_MODE = "mode";
    private static final String JSON_MODEL = "model";
    private static final String JSON_MODEL_CONFIG = "config";
    private static final String JSON_MODEL_FILE = "file";
    private static final String JSON_RESULTS = "results";
    private static final String JSON_DURATION = "duration";
    private static final String JSON_MODE_WORKFLOW = "workflow";
    /**
     * Default mode; any other mode value, "workflow" included, takes the extraction branch in
     * validateModelFiles.
     */
    private static final String JSON_MODE_PATH = "path";

    // CONSTANTS for Error messages
    private static Integer ERROR_NO_MODEL_CONFIG = -1; // No model config
    /**
     * Negative codes sent under "result_error" in the same event type used for success.
     */
    private static Integer ERROR_INVALID_MODEL_CONFIG = -2; // Invalid models config
    private static Integer ERROR_FILE_ACCESS_FAILED = -3; // No access permissions to create or use the local config or model files
    private static Integer ERROR_MODEL_RUN_FAILED = -4; // Model failed to run

    /**
     * Sends exactly one event per call: an error or the result. An empty "models" array yields
     * {"results":[],"duration":n}. A failure in any model discards the results of earlier models.
     */
    public void runModels(JSONObject modelConfig, Bitmap sourceImage) {
        // Total duration starts here, so it covers validation, extraction, loading and inference
        // of every model.
        long start = SystemClock.elapsedRealtime();
        // A missing key or a non-array value gives null here and error -1.
        JSONArray models = modelConfig.optJSONArray(JSON_MODELS);
        if (models == null) {
            sendErrorToJavascript(ERROR_NO_MODEL_CONFIG);
            return;
        }

        JSONArray results = new JSONArray();

        // Results keep the order of the input array because failures return instead of skipping.
        for (int i = 0; i < models.length(); ++i) {
            try {
                long modelStart = SystemClock.elapsedRealtime();
                // getJSONObject throws JSONException for a non-object entry, which the catch below
                // reports as -2.
                ParcelVisionModel.ModelConfig modelFiles = validateModelFiles(models.getJSONObject(i));
                if (modelFiles == null) {
                    // If any of the models are invalid, return an error.
                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "ParcelVisionController::runModels - Model config " + i + " invalid, see logs for additional information");
                    sendErrorToJavascript(ERROR_INVALID_MODEL_CONFIG);
                    return;
                }

                // Load the model and run inference
                ParcelVisionModel model = ParcelVisionModel.loadModel(modelFiles);
                // A config that fails to load or parse gives a null model and so a null result,
                // reported as -4 rather than -2; run also returns null when inference or output
                // processing fails.
                JSONObject modelResult = (model != null) ? model.run(sourceImage) : null;
                // The model is not used again: its interpreter's native resources go now.
                if (model != null) model.close();

                // Delete any files that were extracted from JSON models array.
                cleanupFiles(modelFiles);
                // Taken after close and cleanup, so each model's "duration" includes loading,
                // inference and file deletion, not just the run.
                long modelEnd = SystemClock.elapsedRealtime();

                if(modelResult!=null) {
                    modelResult.put(JSON_DURATION, modelEnd - modelStart);
                    results.put(modelResult);
                }
                else {
                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "ParcelVisionController::runModels - Error running model " + i + ", see logs for additional information");
                    sendErrorToJavascript(ERROR_MODEL_RUN_FAILED);
                    return;
                }
            } catch(JSONException e) {
                // Reached from getJSONObject or from putting the duration.
                CLogger.LogStackTrace(MODULE, "ParcelVisionController::runModels - Invalid model config for config: " + i, e);
                sendErrorToJavascript(ERROR_INVALID_MODEL_CONFIG);
                return;
            } catch (IOException e) {
                // IOException is declared by ParcelVisionModel.loadModel.
                CLogger.LogStackTrace(MODULE, "ParcelVisionController::runModels - Can't access config or model file for config:: " + i, e);
                sendErrorToJavascript(ERROR_FILE_ACCESS_FAILED);
                return;
            }
        }

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put(JSON_RESULTS, results);
            // elapsedRealtime is monotonic, so durations are unaffected by wall-clock changes;
            // values are milliseconds.
            resultJson.put(JSON_DURATION, SystemClock.elapsedRealtime() - start);
        } catch (JSONException e) {
        }

        // Sent even if building resultJson failed, in which case the payload may be missing keys.
        sendToJavascript(EVENT_PARCEL_VISION_RESULT, resultJson);
    }

    /**
     * Returns null unless the identifier, config path and model path are all non-null. Existence
     * of the files is checked later by ParcelVisionModel. Extraction failures are only logged,
     * leaving the paths null so the validity check rejects the entry.
     */
    private ParcelVisionModel.ModelConfig validateModelFiles(JSONObject modelConfig) {
        ParcelVisionModel.ModelConfig modelFiles = new ParcelVisionModel.ModelConfig();
        modelFiles.identifier = modelConfig.optString(JSON_IDENTIFIER, null);

        // Case-insensitive, so "PATH" also reads the paths directly from the "config" and "file"
        // keys.
        if (modelConfig.optString(JSON_MODE, JSON_MODE_PATH).toLowerCase().equals(JSON_MODE_PATH)) {
            modelFiles.configFile = modelConfig.optString(JSON_MODEL_CONFIG, null);
            modelFiles.modelFile = modelConfig.optString(JSON_MODEL_FILE, null);
        } else {
            try {
                JSONArray modelArray = new JSONArray();
                modelArray.put(modelConfig);
                // The whole entry is passed to the native function wrapped as the only element of
                // an array.
                Object response = CogAndroidHelper.runNativeFunc("ExtractVisionEngineModel", modelArray);

                // A non-object response leaves the paths null.
                JSONArray models = (response instanceof JSONObject) ? ((JSONObject) response).optJSONArray(JSON_MODELS) : null;
                // Only the first extracted model is used, even if the response lists more.
                JSONObject extractedModel = (models != null && models.length() != 0) ? models.getJSONObject(0) : null;
                if(extractedModel != null) {
                    // If we passed in the model config as the workflow, then we will need to cleanup the extracted files.
                    modelFiles.cleanup = true;
                    modelFiles.configFile = extractedModel.optString(JSON_MODEL_CONFIG, null);
                    // Extraction output names the model path "model", not the "file" key used in
                    // path mode.
                    modelFiles.modelFile = extractedModel.optString(JSON_MODEL, null);
                }
            } catch (Exception e) {
                CLogger.LogStackTrace(MODULE, "Exception attempting to extract model files from workflow.", e);
            }
        }

        if (!modelFiles.isValid()) {
            CLogger.Log(CLogger.LOG_CRIT, MODULE, "Vision Engine: Invalid " + modelFiles.toString());
            return null;
        }
        return modelFiles;
    }

    // If these files were extracted from a workflow then cleanup the files afterwards
    private void cleanupFiles(ParcelVisionModel.ModelConfig modelFiles) {
        // Only configs that passed isValid reach here, so both paths are non-null when cleanup is
        // true. The results of delete are ignored.
        if (modelFiles.cleanup) {
            File configFile = new File(modelFiles.configFile);
            if (configFile.exists()) configFile.delete();

            File modelFile = new File(modelFiles.modelFile);
            if (modelFile.exists()) modelFile.delete();
        }
    }

    private void sendErrorToJavascript(Integer errorCode) {
        sendErrorToJavascript(errorCode, null);
    }

    /**
     * Payload is {"result_error": code} plus the cause key when one is given; JavaScript tells
     * errors from results by which key is present.
     */
    private void sendErrorToJavascript(Integer errorCode, String cause) {
        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put(RESULT_ERROR, errorCode);
            if (cause!=null&&cause.length()>0) eventObj.put(RESULT_ERROR_CAUSE, cause);
            sendToJavascript(EVENT_PARCEL_VISION_RESULT,eventObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"itemName":"parcelVisionEvent","eventType":type,"parameter":result} and splices its
     * JSON text straight into the script as an object-literal argument. For example, error -1
     * produces cog.core.callCallback ( "cog.events.fireEventWithObject",
     * {"itemName":"parcelVisionEvent","eventType":"parcelVisionResult","parameter":{"result_error":-1}});.
     */
    private void sendToJavascript(String eventType, JSONObject result){
        try {
            JSONObject finalresult = new JSONObject();
            finalresult.put(EVENT_ITEMNAME, CALLBACK_EVENTS);
            finalresult.put(EVENT_TYPE, eventType);
            finalresult.put(EVENT_PARAMETER, result);
            String jsonString = finalresult.toString();
            String script =  "cog.core.callCallback ( \"cog.events.fireEventWithObject\", " + jsonString + ");";
            // The full payload is logged at debug level.
            CLogger.Log(CLogger.LOG_DEBUG,0,"ParcelVisionController::sendToJavascript data -- " + jsonString);

            JSONArray args = new JSONArray();
            args.put(script);
            // The script is handed to the native "JavaScript" function as its only argument.
            CogAndroidHelper.runNativeFunc("JavaScript",args);
        } catch (JSONException e) {
            // On any failure the event is lost after logging; the caller is not told.
            CLogger.Log(CLogger.LOG_ALERT,0,"ParcelVisionController::sendToJavascript - json Execption caught: " + e.getMessage());
        } catch (Exception e) {
            CLogger.Log(CLogger.LOG_ALERT,0,"ParcelVisionController::sendToJavascript - runNativeFunc Execption caught: " + e.getMessage());
        }
    }
}
