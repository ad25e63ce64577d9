/*
 * Holds what came back from running a script: its log text, a result string flattened to one line,
 * and the command response. isFailed looks only at that command response. getResult(Class) reads
 * the result string as JSON into a ScriptResponseData whose data elements are of the given class.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ScriptResponse {

    private ScriptResponseData responseData;

    private String log;

    private String result;

    private ExecuteCommandResponse response;

    public String getLog() {
        return log;
    }

    public ScriptResponse setLog(String log) {
        this.log = log;
        return this;
    }

    /**
     * All newlines are removed before trimming, so "{\"code\":0}\n" becomes "{\"code\":0}". A null
     * argument leaves any earlier result unchanged.
     */
    public ScriptResponse setResult(String result) {
        if (result != null) {
            this.result = result.replace("\n", "").trim();
        }

        return this;
    }

    public ExecuteCommandResponse getResponse() {
        return response;
    }

    public ScriptResponse setResponse(ExecuteCommandResponse response) {
        this.response = response;
        return this;
    }

    /**
     * With no command response set, this returns false, so a missing response does not count as a
     * failure.
     */
    public boolean isFailed() {
        return null != response && response.isFailed();
    }

    public String getResult() {
        return result;
    }

    /**
     * Each call builds a new mapper that ignores unknown JSON fields and reads dates in the given
     * pattern in the default time zone. When result is null, nothing is parsed and the last parsed
     * value is returned, which is null if nothing was ever parsed.
     */
    public <T> ScriptResponseData<T> getResult(Class<T> clazz) {
        if (result != null) {
            ObjectMapper mapper = new ObjectMapper();

            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setTimeZone(TimeZone.getDefault());

            try {
                Class<ScriptResponseData> baseClass = ScriptResponseData.class;
                TypeFactory factory = mapper.getTypeFactory();
                // The type is built as ScriptResponseData with the given class as its parameter,
                // so the elements of data are read as that class rather than as generic maps.
                JavaType javaType = factory.constructParametrizedType(baseClass, baseClass, clazz);
                responseData = mapper.readValue(result, javaType);
            } catch (Throwable th) {
                throw new RuntimeException(th);
            }
        }

        return responseData;
    }

    @Override
    public String toString() {
        // Only sizes are printed, not text: a 1200-character log shows as "log=1200b" and a null
        // one as "log=0b".
        return "ScriptResponse{" +
                "log=" + (log == null ? 0 : log.length()) + "b" +
                ", result=" + (result == null ? 0 : result.length()) + "b" +
                ", response=" + response +
                '}';
    }
}
