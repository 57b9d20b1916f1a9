/*
 * Wraps a TensorFlow Lite model whose input and output layout come from a JSON config. loadModel
 * creates an instance, and init reads the config into fields: input size, data type and value
 * range, and output data type, count or labels, plus optional normalization. If any required value
 * is missing, loadModel returns null. run resizes the bitmap to the input size, rescales pixel
 * values from 0–255 to the configured range when needed, and runs the interpreter into a 1×count
 * output buffer. processOutput then turns the scores into JSON keyed by label or by "score" plus
 * an index. The interpreter is built lazily on first run and released by close; those methods
 * synchronize on the instance.
 */
package com.melleno.selene;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.common.TensorProcessor;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.label.TensorLabel;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class ParcelVisionModel {
    private static final int MODULE = 100070;

    // CONSTANTS for Vision Engine config file.
    private static final String JSON_IDENTIFIER = "identifier";
    private static final String JSON_INPUT = "input";
    private static final String JSON_TYPE = "type";
    private static final String JSON_DIMENSIONS = "dimensions";
    private static final String JSON_HEIGHT = "height";
    private static final String JSON_WIDTH = "width";
    private static final String JSON_RANGE = "range";
    private static final String JSON_MAX = "max";
    private static final String JSON_MIN = "min";
    private static final String JSON_OUTPUT = "output";
    private static final String JSON_NORMALIZE = "normalize";
    private static final String JSON_MEAN = "mean";
    private static final String JSON_STDDEV = "standard-deviation";
    private static final String JSON_LABELS = "labels";
    private static final String JSON_COUNT = "count";

    // CONSTANTS for results
    private static final String JSON_RESULTS = "results";
    private static final String JSON_SCORE = "score";

    /**
     * Created by getInterpreter on first use and set back to null by close.
     */
    private Interpreter m_interpreter;
    /**
     * init checks this file is a readable regular file; the interpreter loads its model from it.
     */
    private File m_model;
    private String m_identifier;

    // Input Values
    private int m_inputHeight;
    private int m_inputWidth;
    private DataType m_inputDataType;
    /**
     * Read with optInt, so fractional values are truncated; a max of 1.5 becomes 1.
     * Integer.MIN_VALUE works as the "missing" marker.
     */
    private float m_inputMax;
    private float m_inputMin;

    // Output Values
    private int m_outputCount;
    private DataType m_outputDataType;
    /**
     * Set only when the config has a "normalize" section.
     */
    private boolean m_outputNormalize = false;
    /**
     * Read with optLong, so fractional values are truncated; a mean of 127.5 is stored as 127.0.
     */
    private float m_outputMean;
    private float m_outputStdDev;
    /**
     * Non-null only when the config lists at least one label, in which case m_outputCount equals
     * its size.
     */
    private ArrayList<String> m_outputLabels;

    /**
     * Private, so instances come only from loadModel.
     */
    private ParcelVisionModel() { }

    /**
     * Reads the whole config file as text, parses it, and delegates to the JSON overload. Read and
     * parse errors are logged and give false, and the reader is closed in finally on every path,
     * including the successful return.
     */
    private Boolean init(String identifier, String configFile, String modelFile)
    {
        BufferedReader br = null;
        try {
            InputStream is = new FileInputStream(configFile);
            Reader reader = new InputStreamReader(is);
            br = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return init(identifier, new JSONObject(sb.toString()), modelFile);
        }
        catch(IOException e) {
            CLogger.LogStackTrace(0, "ParcelVisionModel::init - Failed to load config file \"" + configFile +"\"",e);
        }
        catch(JSONException e) {
            CLogger.LogStackTrace(0, "ParcelVisionModel::init - Failed to parse config file \"" + configFile +"\"",e);
        }
        finally {
            if(br!=null) {
                try {
                    br.close();
                }catch(Exception e) {
                    // do nothing, we really don't care
                }
            }
        }

        return false;
    }

    /**
     * Checks the model file first and returns early if it is unusable. After that it keeps
     * checking every field even after one fails, so each missing value is logged in one pass, and
     * it returns false if any failed. On failure some fields may already be set, but loadModel
     * discards the instance.
     */
    private boolean init(String identifier, JSONObject configJson, String modelFile)
    {
        m_model = new File(modelFile);
        if(!m_model.exists() || !m_model.canRead() || !m_model.isFile()) {
            CLogger.Log(CLogger.LOG_CRIT,MODULE,"ParcelVisionModel::init - Specified model file does not exist or is unreadable: \"" + modelFile);
            return false;
        }
        Boolean success = true;
        m_identifier = identifier;

        JSONObject inputJson = configJson.optJSONObject(JSON_INPUT);
        if(inputJson == null) {
            // Missing whole sections are logged with the "section not specified" wording.
            logError(new String[] { JSON_INPUT}, true);
            success = false;
        }
        else {
            m_inputDataType = getDataType(inputJson, JSON_TYPE);
            if(m_inputDataType == null) {
                logError(new String[] {JSON_INPUT, JSON_TYPE});
                success = false;
            }
            JSONObject dimensions = inputJson.optJSONObject(JSON_DIMENSIONS);
            if(dimensions == null) {
                logError(new String[] {JSON_INPUT, JSON_DIMENSIONS}, true);
                success = false;
            }
            else {
                // Only -1 counts as missing, so other values such as 0 pass this check.
                m_inputHeight = dimensions.optInt(JSON_HEIGHT, -1);
                if (m_inputHeight == -1) {
                    logError(new String[] { JSON_INPUT, JSON_DIMENSIONS, JSON_HEIGHT});
                    success = false;
                }
                m_inputWidth = dimensions.optInt(JSON_WIDTH, -1);
                if (m_inputWidth == -1) {
                    logError(new String[] { JSON_INPUT, JSON_DIMENSIONS, JSON_WIDTH});
                    success = false;
                }
            }
            JSONObject range = inputJson.optJSONObject(JSON_RANGE);
            if(range == null) {
                logError(new String[] {JSON_INPUT, JSON_RANGE}, true);
                success = false;
            }
            else {
                // Example: "range":{"min":-1,"max":1} stores -1.0 and 1.0, which later makes
                // processImageForDetector rescale the pixels.
                m_inputMax = range.optInt(JSON_MAX, Integer.MIN_VALUE);
                if(m_inputMax == Integer.MIN_VALUE) {
                    logError(new String[] {JSON_INPUT, JSON_RANGE, JSON_MAX});
                    success = false;
                }
                m_inputMin = range.optInt(JSON_MIN, Integer.MIN_VALUE);
                if(m_inputMin == Integer.MIN_VALUE) {
                    logError(new String[] {JSON_INPUT, JSON_RANGE, JSON_MIN});
                    success = false;
                }
            }
        }
        JSONObject outputJson = configJson.optJSONObject(JSON_OUTPUT);
        if(outputJson == null) {
            logError(new String[] { JSON_OUTPUT}, true);
            success = false;
        }
        else {
            m_outputDataType = getDataType(outputJson, JSON_TYPE);
            if(m_outputDataType == null) {
                logError(new String[] {JSON_OUTPUT, JSON_TYPE});
                success = false;
            }
            JSONObject normalize = outputJson.optJSONObject(JSON_NORMALIZE);
            if(normalize!=null) {
                m_outputNormalize = true;
                m_outputMean = normalize.optLong(JSON_MEAN, Long.MIN_VALUE);
                if(m_outputMean == Long.MIN_VALUE) {
                    logError(new String[] {JSON_OUTPUT, JSON_NORMALIZE, JSON_MEAN});
                    success = false;
                }
                // A missing or zero standard deviation is rejected, so NormalizeOp never divides
                // by zero.
                m_outputStdDev = normalize.optLong(JSON_STDDEV, 0);
                if(m_outputStdDev == 0) {
                    logError(new String[] {JSON_OUTPUT, JSON_NORMALIZE, JSON_STDDEV});
                    success = false;
                }
            }
            else {
                m_outputNormalize = false;
            }
            // Labels take precedence: when a labels array is present, "count" is ignored and the
            // count is the label count.
            JSONArray labels = outputJson.optJSONArray(JSON_LABELS);
            if(labels == null) {
                m_outputCount = outputJson.optInt(JSON_COUNT, -1);
                if (m_outputCount == -1) {
                    logError(new String[] { JSON_OUTPUT, JSON_COUNT});
                    success = false;
                }
            }
            else if(labels.length()<=0){
                // An empty labels array is an error rather than a fallback to "count".
                logError(new String[] {JSON_OUTPUT, JSON_LABELS});
                success = false;
            }
            else{
                m_outputLabels = new ArrayList<>();
                try {
                    for (int i = 0; i < labels.length(); i++) {
                        m_outputLabels.add(labels.getString(i));
                    }
                }
                catch(JSONException e) {
                    // We validate the array before running through it so this can't happen.
                }
                // Keeps the output buffer size equal to the label count, as TensorLabel needs.
                m_outputCount = m_outputLabels.size();
            }
        }
        return success;
    }

    private static final void logError(String[] property) {
        logError(property, false);
    }

    /**
     * Joins the property path into one warning. For example, {"input","dimensions","height"} logs:
     * ParcelVisionModel::init - "input" - "dimensions" - "height" not specified or invalid in
     * config.
     */
    private static final void logError(String[] property, Boolean expectingSection ) {
        StringBuffer msg = new StringBuffer();
        msg.append("ParcelVisionModel::init - \"");
        msg.append(property[0]);
        for(int i=1; i < property.length; i++) {
            msg.append("\" - \"");
            msg.append(property[i]);
        }
        msg.append("\" ");
        if(expectingSection) msg.append("section not specified in config.");
        else msg.append("not specified or invalid in config.");
        CLogger.Log(CLogger.LOG_WARNING,MODULE, msg.toString());
    }

    /**
     * Case-insensitive: "float" or "float32" gives FLOAT32, "byte" or "uint8" gives UINT8, and a
     * missing or unrecognized value gives null.
     */
    private DataType getDataType(JSONObject json, String property)
    {
        String value = json.optString(property, null);
        if(value == null) return null;
        switch(value.toUpperCase())
        {
            case "FLOAT":
            case "FLOAT32":
                return DataType.FLOAT32;
            case "BYTE":
            case "UINT8":
                return DataType.UINT8;
        }
        return null;
    }

    /**
     * Builds the interpreter once with two threads and NNAPI enabled and allocates tensors; later
     * calls reuse it until close clears it.
     */
    private synchronized Interpreter getInterpreter() {
        if (m_interpreter == null) {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(2);
            options.setUseNNAPI(true);
            m_interpreter = new Interpreter(m_model, options);
            m_interpreter.allocateTensors();
        }
        return m_interpreter;
    }

    /** Releases the interpreter's native resources; a later run builds a new interpreter. */
    public synchronized void close() {
        // Safe to call repeatedly; a later run builds a fresh interpreter.
        if (m_interpreter != null) {
            m_interpreter.close();
            m_interpreter = null;
        }
    }

    /**
     * Runs inference with the provided image and returns the result. Synchronized because the
     * interpreter is not thread-safe: one run at a time resizes and runs it.
     */
    public synchronized JSONObject run(Bitmap sourceImage) {
        TensorImage inputImage = processImageForDetector(sourceImage, m_inputHeight, m_inputWidth);
        // Shape [1, count] with the configured output type; the model's output must match this
        // size for run to succeed.
        TensorBuffer outputTensor = TensorBuffer.createFixedSize(new int[] {1, m_outputCount}, m_outputDataType);


        Interpreter interpreter = getInterpreter();
        try{

            // Batch 1 and three channels are fixed; the input is resized to the configured height
            // and width on every run.
            int[] shape = {1, m_inputHeight, m_inputWidth, 3};
            interpreter.resizeInput(0,shape);

            interpreter.run(inputImage.getBuffer(), outputTensor.getBuffer());
        }
        catch (IllegalArgumentException e)
        {
            CLogger.Log(CLogger.LOG_ALERT,0,"ParcelVisionModel::run Failed to run model! " + e.getMessage());
            return null;
        }

        return processOutput(outputTensor);
    }

    /** Process the results from the model */
    private JSONObject processOutput(TensorBuffer outputTensor) {
        // Produces {"identifier": id, "results": {name: score, ...}} or null on any error.
        JSONObject finalResults = new JSONObject();
        try {
            finalResults.put(JSON_IDENTIFIER, m_identifier);
            JSONObject results = new JSONObject();

            // Create and run TensorProcessor: a configured normalization applies with or without
            // a label map.
            TensorProcessor.Builder tensorProcessorBuilder = new TensorProcessor.Builder();

            if (m_outputNormalize) {
                // NormalizeOp computes (x - mean) / stddev; with mean 127 and stddev 128, a raw
                // 255 becomes 1.0.
                NormalizeOp normalizer = new NormalizeOp(m_outputMean, m_outputStdDev);
                tensorProcessorBuilder.add(normalizer);
            }

            TensorProcessor outputProcessor = tensorProcessorBuilder.build();
            TensorBuffer processedData = outputProcessor.process(outputTensor);

            // Labels map found.
            if (m_outputLabels != null && m_outputLabels.size() > 0) {
                // Load output into TensorLabel and convert to float map.
                TensorLabel output = new TensorLabel(m_outputLabels, processedData);
                // Label count matches the output size because init derives m_outputCount from the
                // labels.
                Map<String, Float> labelScores = output.getMapWithFloatValue();
                // Duplicate labels collapse into one key, since both the map and JSONObject.put
                // keep a single value per name.
                for (Map.Entry<String, Float> entry : labelScores.entrySet()) {
                    results.put(entry.getKey(), entry.getValue());
                }

            } else { //No Label Map, just process results with index.
                // Keys are "score0", "score1", and so on, up to count minus one.
                for(int x=0; x<m_outputCount; x++) {
                    if(processedData.getDataType()==DataType.FLOAT32) {
                        results.put(JSON_SCORE + x, processedData.getFloatValue(x));
                    }
                    else{
                        // Integer outputs are stored as doubles so every score is numeric in the
                        // same way.
                        results.put(JSON_SCORE + x, (double) processedData.getIntValue(x));
                    }
                }
            }
            finalResults.put(JSON_RESULTS, results);
        } catch (JSONException e) {
            // JSON takes no NaN or infinite score.
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "ParcelVisionModel::processOutput Failed to process results: " + e.getMessage());
            return null;
        }
        catch(Exception e){
            // Covers errors from the tensor library, such as a size mismatch between labels and
            // the output buffer.
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "ParcelVisionModel::processOutput Failed to run model: " + e.getMessage());
            return null;
        }
        return finalResults;
    }

    /**
     * Resizes bilinearly to the model's height and width; the tensor's data type follows the
     * configured input type.
     */
    private TensorImage processImageForDetector(Bitmap sourceImage, int modelHeight, int modelWidth) {
        ImageProcessor.Builder builder = new ImageProcessor.Builder();
        builder.add(new ResizeOp(modelHeight, modelWidth, ResizeOp.ResizeMethod.BILINEAR));
        ImageProcessor imageProcessor = builder.build();

        TensorImage image;
        if (m_inputDataType == DataType.UINT8) image = new TensorImage(DataType.UINT8);
        else image = new TensorImage(DataType.FLOAT32);

        // Load sourceImage into an image object and resize to the expected model dims.
        image.load(sourceImage);
        image = imageProcessor.process(image);

        // Some models don't want 0-255 rgb range so we will need to scale if required.
        boolean needsScaling = !(m_inputMin == 0f && m_inputMax == 255f);
        if(needsScaling) {
            // Channel values come out as floats whatever the image's data type.
            float[] normalizedBytes = image.getTensorBuffer().getFloatArray();
            for (int i = 0; i < normalizedBytes.length; i++) {
                normalizedBytes[i] = mapOneRangeToAnother(normalizedBytes[i], 0, 255, m_inputMin, m_inputMax, 3);
            }
            // The rescaled values are always stored in a FLOAT32 buffer of shape [1, height,
            // width, 3] before being loaded back into the image.
            TensorBuffer buffer = TensorBuffer.createFixedSize(new int[] {1, modelHeight, modelWidth, 3}, DataType.FLOAT32);
            buffer.loadArray(normalizedBytes);
            image.load(buffer);
        }

        return image;
    }

    /**
     * Map an input value in a given range to a specified range, and round the result if required.
     * @param in - The input value.
     * @param inMin - The minimum value of the input range.
     * @param inMax - The maximum value of the input range.
     * @param outMin - The minimum value of the output range.
     * @param outMax - The maximum value of the output range.
     * @param numDecimals number of decimal places to round to. Passing 0 rounds to a whole number.
     * @return the input value mapped to a value in the output range and rounded to the specified decimal places.
     */

    public static float mapOneRangeToAnother(float in, float inMin, float inMax, float outMin, float outMax, int numDecimals) {
        // Linear map: slope (outMax - outMin) / (inMax - inMin), offset outMin - slope × inMin.
        // Equal inMin and inMax divide by zero.
        float value = ((outMax - outMin) / (inMax - inMin)) * (in) + (outMin - ((outMax - outMin) / (inMax - inMin)) * (inMin));
        // For numDecimals 3 the multiplier is 1000, so 0.99608 rounds to 0.996.
        float multiplier = (int) Math.pow(10, numDecimals);
        return Math.round(value * multiplier) / multiplier;
    }

    /**
     * Returns null instead of throwing when the config or model file is invalid.
     */
    public static ParcelVisionModel loadModel(ModelConfig config) throws IOException {
        return loadModel(config.identifier, config.configFile, config.modelFile);
    }

    public static ParcelVisionModel loadModel(String identifier, String configFile, String modelFile) throws IOException {
        ParcelVisionModel model = new ParcelVisionModel();
        if (!model.init(identifier, configFile, modelFile)) return null;
        return model;
    }

    /**
     * Same as the file-based overload, but with a config already parsed in memory.
     */
    public static ParcelVisionModel loadModel(String identifier, JSONObject configJson, String modelFile) throws IOException {
        ParcelVisionModel model = new ParcelVisionModel();
        if (!model.init(identifier, configJson, modelFile)) return null;
        return model;
    }

    /**
     * Carries paths from the controller to loadModel; cleanup marks files that the controller
     * deletes after the run.
     */
    public static class ModelConfig {
        public String identifier;
        public String modelFile;
        public String configFile;
        public Boolean cleanup = false;

        /**
         * Checks only for null, not that the files exist.
         */
        public Boolean isValid() {
            return identifier != null && configFile != null && modelFile != null;
        }

        @Override
        public String toString() {
            return "ModelConfig - ID: " + identifier + ", Config File: " + configFile + ", Model File: " + modelFile;
        }
    }
}
