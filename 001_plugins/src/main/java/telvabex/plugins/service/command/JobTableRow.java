/*
 * Wraps one job's JSON record as a row of the hierarchical job table and turns it into the five
 * display cells. Depth puts one "|" per level before the date cell. Rows whose job type contains
 * "Bulk" also get an "[+]" or "[-]" marker there. The owning command sets children when it expands
 * a row, and it reads them only while expanded is true.
 */
package telvabex.plugins.service.command;

import java.text.SimpleDateFormat;
import java.util.List;

import telvabex.plugins.job.Job;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class JobTableRow {
    /**
     * Every getter and toArray read their values from this object on each call, so a row always
     * reflects the JSON it was built with.
     */
    private JSONObject jsonJob;
    /**
     * Stays null until the owner expands the row, and is set back to null when the row collapses.
     */
    private List<JobTableRow> children = null;
    /**
     * Nesting level used for the "|" prefix; the command gives 0 to top-level jobs and 1 to their
     * children.
     */
    private int depth;
    private boolean expanded = false; // whether the job is expanded in the job table to show children

    public JobTableRow(JSONObject jsonJob, int depth) {
        this.jsonJob = jsonJob;
        this.depth = depth;
    }

    /**
     * Cells come in the order Date, Description, Status, File size, %, matching the table's column
     * headers. For example, an expanded Bulk job at depth 1 gets "|[-]" before its formatted date.
     */
    public String[] toArray() {
        String hierarchyInfo = "";
        for (int i = 0; i < depth; i++) {
            hierarchyInfo = hierarchyInfo + "|";
        }

        if (isExpandable()) {
            hierarchyInfo = hierarchyInfo + (expanded ? "[-]" : "[+]");
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The size is read from the nested data object with 0 as the default; zero or negative
        // sizes leave the cell empty instead of formatted.
        long fileSize = this.jsonJob.getJSONObject(Job.FIELD_DATA).getLong(Job.DATA_FILE_SIZE, 0);
        return new String[]{
            hierarchyInfo + dateFormatter.format(this.jsonJob.getLong(Job.FIELD_LAST_MODIFIED_DATE, 0)),
            this.jsonJob.getString(Job.FIELD_DESCRIPTION),
            Job.JobHelper.generateStatusDetails(this.jsonJob.getString(Job.FIELD_JOB_TYPE), this.jsonJob.getInt(Job.FIELD_STATUS_CODE, 0), this.jsonJob.getString(Job.FIELD_STATUS), ""),
            (fileSize > 0) ? Util.readableFileSize(fileSize) : "",
            this.jsonJob.getInt(Job.FIELD_PERCENT_COMPLETE, 0) + "%"
        };
    }

    public int getJobId() {
        return this.jsonJob.getInt(Job.FIELD_ID, 0);
    }

    public JSONObject getJobData() {
        return this.jsonJob.getJSONObject(Job.FIELD_DATA);
    }

    public String getJobDescription() {
        return this.jsonJob.getString(Job.FIELD_DESCRIPTION);
    }

    public int getJobStatusCode() {
        return this.jsonJob.getInt(Job.FIELD_STATUS_CODE, 0);
    }

    public String getJobStatus() {
        return this.jsonJob.getString(Job.FIELD_STATUS);
    }

    public JSONObject getJSONJob() {
        return this.jsonJob;
    }

    public int getDepth() {
        return this.depth;
    }

    public void setChildren(List<JobTableRow> children) {
        this.children = children;
    }

    public List<JobTableRow> getChildren() {
        return this.children;
    }

    /**
     * Despite its name this is the setter. It changes only the flag, so callers must set or clear
     * children together with it.
     */
    public void isExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * A type containing "Bulk" decides both the marker in toArray and whether the command will
     * expand the row at all.
     */
    public boolean isExpandable() {
        String jobType = this.jsonJob.getString(Job.FIELD_JOB_TYPE);
        return jobType.contains("Bulk");
    }
}
