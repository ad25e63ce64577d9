package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.recovery.data.ScriptResponse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

/**
 * The outcome of a recovery script run on a server through its agent: how the command ended and the
 * logs the script wrote ({@code log} and, for scripts with two, {@code log2}), with the failure reason
 * the caller worked out.
 */
public class ExecuteScriptResponse {

    private static final Gson GSON = new Gson();

    private final String log;
    private final String log2;
    private final ExecuteCommandResponse commandResponse;
    private String reason;

    public ExecuteScriptResponse(String log, String log2, ExecuteCommandResponse commandResponse) {
        this.log = log;
        this.log2 = log2;
        this.commandResponse = commandResponse;
    }

    public String getLog() {
        return log;
    }

    public String getLog2() {
        return log2;
    }

    public ExecuteCommandResponse getCommandResponse() {
        return commandResponse;
    }

    public boolean isFailed() {
        return commandResponse == null || commandResponse.isFailed();
    }

    public Integer getExitCode() {
        return commandResponse == null ? null : commandResponse.getExitCode();
    }

    public ExecuteCommandResponse.DELIVERY getDelivery() {
        return commandResponse == null ? null : commandResponse.getDelivery();
    }

    public String getReason() {
        return reason;
    }

    public ExecuteScriptResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * The script's JSON answer (its log) with the returned items read as {@code type}. A script that
     * wrote no (or no readable) answer gives a failed response (code -1) carrying the log as its
     * message.
     */
    public <T> ScriptResponse<T> parseResponse(Class<T> type) {
        if (log != null && !log.isBlank()) {
            try {
                ScriptResponse<T> response = GSON.fromJson(log.trim(), TypeToken.getParameterized(ScriptResponse.class, type).getType());
                if (response != null) {
                    return response;
                }
            } catch (JsonSyntaxException e) {
                // not an answer; reported below
            }
        }
        return new ScriptResponse<T>()
                .setCode(-1)
                .setMessage(log == null || log.isBlank()
                        ? "the script gave no answer" + (getExitCode() == null ? "" : " (exit code " + getExitCode() + ")")
                        : log.trim());
    }

    @Override
    public String toString() {
        return "ExecuteScriptResponse{failed=" + isFailed() + ", exitCode=" + getExitCode() + ", reason='" + reason + "'}";
    }
}
