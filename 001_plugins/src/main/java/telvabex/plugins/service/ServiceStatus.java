/*
 * Describes a service's state as a numeric code, a display name, free-text details and a JSON
 * object of extra data. The static getStatus factory turns a code into a fully filled status with
 * fixed names and details. The instance methods render a status for logs and for the message shown
 * after a configuration is saved.
 */
package telvabex.plugins.service;

import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceStatus {
    /**
     * Each code pairs with the NAME_ constant of the same suffix in getStatus.
     */
    public static final int CODE_CONFIGURED = 10;
    public static final int CODE_RUNNING = 20;
    public static final int CODE_ONLINE = 30;
    public static final int CODE_PAUSING = 35;
    public static final int CODE_PAUSED = 36;
    public static final int CODE_STOPPING = 45;
    public static final int CODE_STOPPED = 40;

    public static final String NAME_CONFIGURED = "Configured";
    public static final String NAME_RUNNING = "Running (default account offline)";
    public static final String NAME_ONLINE = "Running (default account online)";
    public static final String NAME_PAUSING = "Pausing";
    public static final String NAME_PAUSED = "Paused";
    public static final String NAME_STOPPING = "Stopping";
    public static final String NAME_STOPPED = "Stopped";

    /**
     * Key read from the data object by getServiceStartedMessage for the failure reason.
     */
    public static final String DATA_ERR_MSG = "Error";

    protected int code;
    protected String name;
    protected String details;
    protected JSONObject data;

    public ServiceStatus(int code, String name) {
        this.code = code;
        this.name = name;
        this.details = "";
        this.data = new JSONObject();
    }

    public ServiceStatus(int code, String name, String details, JSONObject data) {
        this.code = code;
        this.name = name;
        this.details = details;
        this.data = data;
        // A null data argument is replaced by an empty object, so getData and getSummary see an
        // object whichever constructor was used.
        if (data == null) {
            this.data = new JSONObject();
        }
    }

    public int getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getDetails() {
        return this.details;
    }

    public JSONObject getData() {
        return this.data;
    }

    /**
     * Example: name "Paused", details "Service paused" and data {Error: disk} give "Paused -
     * Service paused, Error: disk"; each data entry adds one ", key: value" pair.
     */
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append(this.name);
        summary.append(" - ");
        summary.append(this.details);
        for (Map.Entry statusDataEntry : this.data.entrySet()) {
            summary.append(", ");
            summary.append(statusDataEntry.getKey()).append(": ").append(statusDataEntry.getValue().toString());
        }

        return summary.toString();
    }

    @Override
    public String toString() {
        String result = "";

        // Each part ends with a comma, including the last.
        result += "code: " + this.code + ',';
        result += "name: " + this.name + ',';
        result += "details: " + this.details + ',';
        result += "data: " + this.data + ',';

        return result;
    }

    /**
     * The serviceName appears only in the details of the running and online statuses. A code not
     * listed here returns null, so callers must check the result.
     */
    public static ServiceStatus getStatus(int statusCode, JSONObject statusData, String serviceName) {
        ServiceStatus newStatus = null;

        switch (statusCode) {
            case CODE_CONFIGURED:
                newStatus = new ServiceStatus(CODE_CONFIGURED, NAME_CONFIGURED, "Service configured, not running", statusData);
                break;
            case CODE_RUNNING:
                newStatus = new ServiceStatus(CODE_RUNNING, NAME_RUNNING, "Service alive, " + serviceName + " NOT accessible", statusData);
                break;
            case CODE_ONLINE:
                newStatus = new ServiceStatus(CODE_ONLINE, NAME_ONLINE, "Service alive, " + serviceName + " accessible", statusData);
                break;
            case CODE_PAUSING:
                newStatus = new ServiceStatus(CODE_PAUSING, NAME_PAUSING, "Service pausing", statusData);
                break;
            case CODE_PAUSED:
                newStatus = new ServiceStatus(CODE_PAUSED, NAME_PAUSED, "Service paused", statusData);
                break;
            case CODE_STOPPED:
                newStatus = new ServiceStatus(CODE_STOPPED, NAME_STOPPED, "Service stopped", statusData);
                break;
            case CODE_STOPPING:
                newStatus = new ServiceStatus(CODE_STOPPING, NAME_STOPPING, "Service stopping", statusData);
                break;
        }

        return newStatus;
    }

    public String getServiceStartedMessage(String serviceName) {
        String message;
        // A stopped status counts as a failed start; its reason is the Error data entry, or
        // "unexpected failure" when that entry is absent.
        if (this.getCode() == CODE_STOPPED) {
            String statusError = this.getData().containsKey(DATA_ERR_MSG) ? this.getData().getString(DATA_ERR_MSG) : "unexpected failure";
            // WordUtils.wrap inserts line breaks at spaces so lines stay near 120 characters.
            message = WordUtils.wrap("Configuration saved, " + serviceName + " service failed to start - " + statusError, 120);
        }
        else {
            // Any other code reports success with the status name, for example "... service
            // started - Paused".
            message = WordUtils.wrap("Configuration saved, " + serviceName + " service started - " + this.getName(), 120);
        }
        return message;
    }
}
