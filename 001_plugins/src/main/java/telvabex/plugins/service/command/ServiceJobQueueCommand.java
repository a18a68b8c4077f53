/*
 * Shows a service's job queue as a form with a filterable, hierarchical job table, a result list
 * and details for the selected job, and a button to cancel selected jobs. getArgumentForm must run
 * first: it loads the service state, creates the job context and fills jobTableRows, which every
 * event handler then reads. processEvent maps each client event to field updates, while row,
 * selection and result state persists between events. Visible row indexes count expanded children
 * in place, so getJobTableRowAtIndex walks the tree to turn an index back into a row.
 */
package telvabex.plugins.service.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobResult;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceJobQueueCommand extends AbstractCommand3 {
    private ServiceManager serviceManager;
    private String serviceType;
    private ServiceJobQueueCommandOptions options;
    /**
     * Created in getArgumentForm and reused by every later job query, result lookup and cancel.
     */
    private JobContext jobContext;
    /**
     * Top-level rows in display order; an expanded row holds its children, which appear directly
     * after it in the table.
     */
    private List<JobTableRow> jobTableRows;
    /**
     * Visible indexes of every selected row, parsed from the table's comma-separated selection;
     * cancelJobs acts on these.
     */
    private Integer[] selectedJobRowIndexes = new Integer[]{};
    /**
     * Set only when exactly one row is selected; it drives the details panel and the status shown
     * for each result.
     */
    private Integer selectedJobRowIndex = null; // (single select only)
    /**
     * Results of the single selected job, in the same order as the rows of the result table, so a
     * result row index is an index into this list.
     */
    private List<JobResult> jobResults;
    private Integer selectedJobResultRowIndex = null;
    /**
     * While true, selectJob keeps the user's current result row and its detail fields instead of
     * jumping back to the first result.
     */
    private boolean refreshInProgress = false; // is the Refresh event being processed?

    public ServiceJobQueueCommand(ServiceManager serviceManager, String commandName) {
        super(commandName, 774, 0);
        this.serviceManager = serviceManager;
        // Read once here and passed to every job query in getJobData, so only jobs of this service
        // type are listed.
        this.serviceType = serviceManager.getServiceState().getConfig().getType();
        options = new ServiceJobQueueCommandOptions();
    }

    /**
     * Builds the full form or an error form, never throwing. The display limits are copied into
     * options before the rows are loaded because getJobData builds its queries from them.
     */
    @Override
    public ArgumentForm getArgumentForm(ClientContext3 context) {
        try {
            try {
                // A load failure gets its own non-refreshing error form; every other failure falls
                // through to the outer catch.
                this.serviceManager.getServiceState().load();
            }
            catch (ServiceException ex) {
                return new ArgumentForm(
                    "Error",
                    "refresh:0,modal:false",
                    new ArgumentFormItem[]{
                        new ArgumentFormItem("error", "Failed to load service - " + ex.getMessage(), ArgumentForm.TYPE_LABEL),
                        new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[]{"Close"})
                    });
            }

            ServiceConfig serviceConfig = this.serviceManager.getServiceState().getConfig();
            // Having no accounts is treated as an error, so the user sees this message in the
            // outer error form instead of an empty queue.
            if (serviceConfig.getAccounts().size() == 0) {
                throw new Exception("No '" + serviceConfig.getName() + "' service accounts have been added");
            }

            options.daysToDisplay = serviceConfig.getDaysToDisplay();
            options.maxJobsToDisplay = serviceConfig.getMaxJobsToDisplay();
            // A new context is made on each form build and kept in the field for the events that
            // follow.
            this.jobContext = this.serviceManager.getServiceState().createJobContext();

            this.jobTableRows = getJobData();

            String serviceHTML = getServiceHTML(serviceConfig);
            String[][] jobTableData = generateJobTableData();

            // The result table and the detail fields start empty and are filled only when
            // processEvent handles a single-row selection.
            return new ArgumentForm(
                "Job Queue",
                "resizable,refresh:6000",
                new ArgumentFormItem[]{
                    new ArgumentFormItem("serviceDetails", serviceHTML, ArgumentForm.TYPE_HTML),
                    new ArgumentFormItem("jobFilter", "Filter:", ArgumentForm.TYPE_LIST, "events", options.filterField, ServiceJobQueueCommandOptions.filterOptions),
                    new ArgumentFormItem("jobTable", null, ArgumentForm.TYPE_DATATABLE, "vfill,hierarchical,events,multi-select", new String[]{"Date", "Description", "Status", "File size", "%"}, jobTableData),
                    new ArgumentFormItem("jobCancelResultLabel", "Cancel Result: ", ArgumentForm.TYPE_LABEL),
                    new ArgumentFormItem("jobButtons", "", ArgumentForm.TYPE_BUTTONS, "events", new String[] {"Cancel Job"}),
                    new ArgumentFormItem("jobResults", "Job Results", ArgumentForm.TYPE_TAB, "vfill,cols:2", new ArgumentFormItem[] {
                        new ArgumentFormItem("jobResultTable", null, ArgumentForm.TYPE_DATATABLE, "vfill,events", new String[]{"Date", "Result", "Output"}, new String[][]{}),
                        new ArgumentFormItem("jobResultDetails", null, ArgumentForm.TYPE_PANEL, "", new ArgumentFormItem[] {
                            new ArgumentFormItem("jobResultDate", "Date", ArgumentForm.TYPE_TEXT, "readonly"),
                            new ArgumentFormItem("jobResultResult", "Result", ArgumentForm.TYPE_TEXT, "readonly"),
                            new ArgumentFormItem("jobResultOutput", "Output", ArgumentForm.TYPE_MULTILINE, "readonly")}
                        )
                    }),
                    new ArgumentFormItem("jobDetails", "Job Details", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
                        new ArgumentFormItem("jobDescription", "Description", ArgumentForm.TYPE_TEXT, "readonly"),
                        new ArgumentFormItem("jobStatus", "Status", ArgumentForm.TYPE_TEXT, "readonly"),
                        new ArgumentFormItem("jobDataTable", "Job Data", ArgumentForm.TYPE_DATATABLE, "vfill", new String[]{"Item", "Value"}, new String[][]{})
                    }),
                    new ArgumentFormItem("daysToDisplayLabel", "** Listing jobs updated in the last " + options.daysToDisplay + " days, max total of " + options.maxJobsToDisplay + " jobs", ArgumentForm.TYPE_LABEL),
                    new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] {"Close"})
                });
        }
        catch (Exception ex) {
            // Any failure, including the missing-accounts case, becomes an error form that carries
            // the exception message.
            ex.printStackTrace();
            return new ArgumentForm(
                "Error",
                "",
                new ArgumentFormItem[] {
                    new ArgumentFormItem("error", ex.getMessage(), ArgumentForm.TYPE_LABEL),
                    new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] {"Close"})
                });
        }
    }

    /**
     * Dispatches on the event name; each branch appends updates to the list that is returned, and
     * an unmatched event returns an empty array.
     */
    @Override
    public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception {
        List<ArgumentFormItemUpdate> updates = new ArrayList<>();
        if (event.equals("REFRESH")) {
            // The finally block clears the flag even when the refresh throws, so later selections
            // do not keep stale result selections.
            refreshInProgress = true;
            try {
                refreshJobTable(updates);
            }
            finally {
                refreshInProgress = false;
            }
        }
        else if (event.equals("jobFilter")) {
            // A new filter reloads the rows from scratch, which drops expansion, so the selection
            // is reset and the detail panels are cleared to match.
            if (params.get("jobFilter") != null) {
                options.filterField = params.get("jobFilter");
                this.jobTableRows = getJobData();
                updates.add(new ArgumentFormItemUpdate("jobTable", "", generateJobTableData()));
                selectedJobRowIndex = null;
                selectedJobRowIndexes = new Integer[0];
                selectJob(null, updates);
            }
        }
        else if (event.equals("jobTable")) { // the job table selection changed
            // The selection is reset first so that an empty or multi-row selection ends with
            // selectedJobRowIndex null. For example, "3,5" gives indexes {3,5} and clears the
            // details, while "4" selects the job at visible row 4.
            selectedJobRowIndex = null;
            selectedJobRowIndexes = new Integer[0];
            JobTableRow selectedJobTableRow = null;
            if (params.get("jobTable") != null) {
                String[] rowValues = params.get("jobTable").split(",");
                selectedJobRowIndexes = new Integer[rowValues.length];
                for (int i = 0; i < rowValues.length; i++) {
                    selectedJobRowIndexes[i] = Integer.parseInt(rowValues[i]);
                }

                if (selectedJobRowIndexes.length == 1) { // single select
                    selectedJobRowIndex = selectedJobRowIndexes[0];
                    selectedJobTableRow = getJobTableRowAtIndex(selectedJobRowIndex);
                }
            }

            if (selectedJobTableRow != null) { // a single job is selected
                selectJob(selectedJobTableRow, updates);
            }
            else { // no job or several jobs selected
                selectJob(null, updates);
            }
        }
        else if (event.startsWith("jobTable.discloser.")) {
            // The row index follows the prefix, so "jobTable.discloser.2" toggles the third
            // visible row; the rebuilt table is sent with that index as the update value.
            int rowIndex = Integer.parseInt(event.substring("jobTable.discloser.".length()));
            toggleJobRowExpansion(rowIndex);
            String[][] jobTableData = generateJobTableData();
            updates.add(new ArgumentFormItemUpdate("jobTable", Integer.toString(rowIndex), jobTableData));
        }
        else if (event.equals("jobResultTable")) {
            // A selected row index picks from jobResults; a missing parameter clears the three
            // result fields.
            if (params.get("jobResultTable") != null) {
                selectedJobResultRowIndex = Integer.parseInt(params.get("jobResultTable"));
                debug("processEvent", "jobResultTable event: selecting jobResult at index " + selectedJobResultRowIndex);
                selectJobResult(selectedJobResultRowIndex, updates);
            }
            else {
                selectedJobResultRowIndex = null;
                debug("processEvent", "jobResultTable event: 'jobResultTable' param null, so clearing selection");
                selectJobResult(null, updates);
            }
        }
        else if (event.equals("jobButtons.Cancel Job")) {
            // Cancels by the visible indexes from before the reload. The multi-selection is then
            // emptied, so the refresh restores at most the single selected row. The label is added
            // after the refresh because refreshJobTable adds its own blank label update.
            String cancelResult = cancelJobs(selectedJobRowIndexes);
            selectedJobRowIndexes = new Integer[0];
            refreshJobTable(updates);
            updates.add(new ArgumentFormItemUpdate("jobCancelResultLabel", "Cancel Result: " + cancelResult));
        }
        return updates.toArray(new ArgumentFormItemUpdate[0]);
    }

    // cancel the jobs at the given rows
    // returns a user message indicating the result
    private String cancelJobs(Integer[] selectedJobRowIndexes) throws Exception {
        int numCancelled = 0;
        int numFailed = 0;
        // Each index is turned into a row using the current expansion state; indexes without a row
        // are skipped and counted neither way.
        for (Integer selectedJobRowIndex : selectedJobRowIndexes) {
            JobTableRow selectedJobTableRow = (selectedJobRowIndex != null) ? getJobTableRowAtIndex(selectedJobRowIndex) : null;
            if (selectedJobTableRow != null) {
                try {
                    Job job = jobContext.findJobById(selectedJobTableRow.getJobId());

                    boolean cancelled = false;
                    // A job with a parent ID is a child job, which is counted neither as cancelled
                    // nor as failed.
                    if (job.getParentJobId() != null) {
                        cancelled = false; // don't support cancelling a child job
                    }
                    else {
                        cancelled = this.serviceManager.getServiceState().cancelJob(jobContext, job);
                    }

                    // The job's status notification is sent only for jobs whose cancel reported
                    // success.
                    if (cancelled) {
                        numCancelled += 1;
                        this.serviceManager.sendNotification(job.getStatusNotificationDetails());
                    }
                }
                catch (Exception ex) {
                    if (this.serviceManager.getServiceState().getConfig().getDebug()) {
                        ex.printStackTrace();
                    }
                    info("Failed to cancel job [" + selectedJobTableRow.getJobId() + "]: " + ex.getMessage());
                    numFailed += 1;
                }
            }
        }

        // Both counts go into the message; for example, 2 cancelled and 1 failed gives "Cancelled
        // 2 jobs. Failed to cancel 1 jobs.", and nothing done gives an empty string.
        String result = "";
        if (numCancelled > 0) {
            result += "Cancelled " + numCancelled + " jobs. ";
        }
        if (numFailed > 0) {
            result += "Failed to cancel " + numFailed + " jobs.";
        }
        return result;
    }

    @Override
    public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
        CommandResponse response = new CommandResponse();
        // The last argument is the pressed submit button; "Close" gets resultMode 0 and no
        // message, and anything else gets a default response.
        if (params.arguments[params.arguments.length - 1].equals("Close")) {
            response.resultMode = 0;
            response.message = null;
        }
        return response;
    }

    /**
     * Fills the result table, description, status and data table for one row, or clears them all
     * when the row or its JSON is null.
     */
    private void selectJob(JobTableRow jobTableRow, List<ArgumentFormItemUpdate> updates) throws Exception {
        if ((jobTableRow != null) && (jobTableRow.getJSONJob() != null)) {
            // Results are fetched again on every call, refreshes included, so new attempts show up
            // while a job is selected.
            this.jobResults = getJobResults(jobTableRow.getJobId());
            String[][] jobResultTableData = generateJobResultTableData();

            if (!this.refreshInProgress) { // keep the current result selection on refresh
                // Outside a refresh the first result (index 0) is selected, or none when the job
                // has no results.
                selectedJobResultRowIndex = (jobResultTableData.length > 0) ? 0 : null;
            }
            // An empty string is sent when no result row is selected.
            String jobResultIndexUpdate = (selectedJobResultRowIndex == null ? "" : selectedJobResultRowIndex + "");
            updates.add(new ArgumentFormItemUpdate("jobResultTable", jobResultIndexUpdate, jobResultTableData));
            updates.add(new ArgumentFormItemUpdate("jobDescription", jobTableRow.getJobDescription()));
            updates.add(new ArgumentFormItemUpdate("jobStatus", jobTableRow.getJobStatus()));
            updates.add(new ArgumentFormItemUpdate("jobDataTable", null, generateJobDataTableData(jobTableRow)));
            // During a refresh the result detail fields are not resent, so the user's current
            // result stays on screen.
            if (!this.refreshInProgress) { // keep the current result details on refresh
                selectJobResult(selectedJobResultRowIndex, updates);
            }
        }
        else { // Clear
            debug("selectJob", "clearing job selection");
            this.jobResults = new ArrayList<>();
            updates.add(new ArgumentFormItemUpdate("jobResultTable", "", new String[0][3]));
            updates.add(new ArgumentFormItemUpdate("jobDescription", ""));
            updates.add(new ArgumentFormItemUpdate("jobStatus", ""));
            updates.add(new ArgumentFormItemUpdate("jobDataTable", null, new String[0][2]));
            selectJobResult(null, updates);
        }
    }

    /**
     * Makes one row per entry of the job's data object, holding the key and the value's toString,
     * in entrySet iteration order.
     */
    private String[][] generateJobDataTableData(JobTableRow jobTableRow) {
        JSONObject jobData = jobTableRow.getJobData();
        String[][] jobDataTableData = new String[jobData.size()][2];
        int index = 0;
        for (Map.Entry<String, Object> jobDataEntry : jobData.entrySet()) {
            jobDataTableData[index][0] = jobDataEntry.getKey();
            jobDataTableData[index][1] = jobDataEntry.getValue().toString();
            index += 1;
        }
        return jobDataTableData;
    }

    /**
     * The index points into jobResults, so selectJob must have loaded the current job's results
     * first; null clears the three fields.
     */
    private void selectJobResult(Integer selectedIndex, List<ArgumentFormItemUpdate> updates) {
        if (selectedIndex != null) {
            JobResult jobResult = this.jobResults.get(selectedIndex);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            debug("selectJobResult", "" + dateFormatter.format(jobResult.getTimestamp()));
            updates.add(new ArgumentFormItemUpdate("jobResultDate", dateFormatter.format(jobResult.getTimestamp())));
            updates.add(new ArgumentFormItemUpdate("jobResultResult", getJobResultStatus(jobResult, selectedIndex)));
            updates.add(new ArgumentFormItemUpdate("jobResultOutput", jobResult.getOutput()));
        }
        else {
            debug("selectJobResult", "clear");
            updates.add(new ArgumentFormItemUpdate("jobResultDate", ""));
            updates.add(new ArgumentFormItemUpdate("jobResultResult", ""));
            updates.add(new ArgumentFormItemUpdate("jobResultOutput", ""));
        }
    }

    // refresh the job table, retaining the selection and expanded state
    private void refreshJobTable(List<ArgumentFormItemUpdate> updates) throws Exception {

        // check what's selected
        JobTableRow selectedJobTableRow = null;
        // The selected rows are recorded by job ID before the reload, because after new or removed
        // jobs the same visible indexes can point to different jobs.
        if (selectedJobRowIndex != null) {
            selectedJobTableRow = getJobTableRowAtIndex(selectedJobRowIndex);
        }
        Set<Integer> selectedJobIDs = new HashSet<>();
        for (Integer index : selectedJobRowIndexes) {
            JobTableRow jobTableRow = getJobTableRowAtIndex(index);
            if (jobTableRow != null) {
                selectedJobIDs.add(jobTableRow.getJobId());
            }
        }

        // check what's expanded
        Set<Integer> expandedJobIDs = new HashSet<>();
        // Expansion is recorded by the job IDs of top-level rows, which are the only rows whose
        // children generateJobTableData shows.
        for (JobTableRow jobTableRow : this.jobTableRows) {
            if (jobTableRow.isExpanded()) {
                expandedJobIDs.add(jobTableRow.getJobId());
            }
        }

        // refresh with the selection and expansion state
        this.jobTableRows = getJobData();
        // rowIndex counts visible rows in the same order as generateJobTableData: each parent,
        // then its children when expanded.
        int rowIndex = 0;
        selectedJobRowIndex = null;
        List<Integer> selectedRowIndexes = new ArrayList<>();
        for (JobTableRow jobTableRow: this.jobTableRows) {
            int jobId = jobTableRow.getJobId();

            // check selection
            if ((selectedJobTableRow != null) && (jobId == selectedJobTableRow.getJobId())) { // if the job was previously selected
                // For example, if job 7 was selected at index 3 and one new job now sorts above
                // it, job 7 is found at index 4 and that becomes the selection.
                selectedJobRowIndex = rowIndex; // select the row
            }
            if (selectedJobIDs.contains(jobId)) {
                selectedRowIndexes.add(rowIndex);
            }
            rowIndex += 1;

            // check expansion
            if (expandedJobIDs.contains(jobId)) { // if the job tree for this parent job needs to be expanded
                jobTableRow.isExpanded(true);
                // Children are fetched again, so new child jobs appear and removed ones disappear
                // from an expanded parent.
                List<JobTableRow> childJobTableRows = getJobData(jobId);
                jobTableRow.setChildren(childJobTableRows);
                for (JobTableRow childJobTableRow : childJobTableRows) {
                    int childJobId = childJobTableRow.getJobId();

                    // check selection
                    if ((selectedJobTableRow != null) && (childJobId == selectedJobTableRow.getJobId())) { // if the job was previously selected
                        selectedJobRowIndex = rowIndex; // select the row
                    }
                    if (selectedJobIDs.contains(childJobId)) {
                        selectedRowIndexes.add(rowIndex);
                    }
                    rowIndex += 1;
                }
            }
        }

        selectedJobRowIndexes = selectedRowIndexes.toArray(new Integer[0]);

        // update the table
        updates.add(new ArgumentFormItemUpdate("jobTable", (selectedJobRowIndex != null) ? "" + selectedJobRowIndex : StringUtils.join(selectedJobRowIndexes, ","), generateJobTableData()));
        // The job panel is refilled only when the previously single-selected job is still listed;
        // otherwise it is cleared, including when only a multi-selection remains.
        if ((selectedJobRowIndex != null) && (selectedJobTableRow != null)) {
            selectJob(getJobTableRowAtIndex(selectedJobRowIndex), updates);
        }
        else {
            selectJob(null, updates);
        }
        // Every refresh blanks the cancel result label.
        updates.add(new ArgumentFormItemUpdate("jobCancelResultLabel", "Cancel Result: "));
    }

    private String getServiceHTML(ServiceConfig serviceConfig) {
        return "<html><head></head><body>" + serviceConfig.getSummaryHTML() + "</body></html>";
    }

    private List<JobTableRow> getJobData() throws Exception {
        return getJobData(null);
    }

    // get the jobs with the given parent ID
    private List<JobTableRow> getJobData(Integer parentJobID) throws Exception {
        // Top-level jobs are queried with the literal string "null" as the parent ID, and child
        // jobs with the parent's numeric ID.
        String parentJobIDStr = (parentJobID != null) ? parentJobID.toString() : "null";
        JSONArray matchingJobs;
        // The recent filter uses a fixed "1h" window and passes null as the limit. The other
        // filters build a window from daysToDisplay, for example 30 gives "30d", and pass
        // maxJobsToDisplay.
        switch (options.filterField) {
            case ServiceJobQueueCommandOptions.FILTER_RECENT:
                matchingJobs = this.jobContext.findAllJobsForDisplay(this.serviceType, parentJobIDStr, "1h", null);
                break;
            case ServiceJobQueueCommandOptions.FILTER_PENDING:
                matchingJobs = this.jobContext.findPendingJobsForDisplay(this.serviceType, parentJobIDStr, "" + options.daysToDisplay + 'd', options.maxJobsToDisplay);
                break;
            case ServiceJobQueueCommandOptions.FILTER_COMPLETE:
                matchingJobs = this.jobContext.findCompleteJobsForDisplay(this.serviceType, parentJobIDStr, "" + options.daysToDisplay + 'd', options.maxJobsToDisplay);
                break;
            case ServiceJobQueueCommandOptions.FILTER_FAILED:
                matchingJobs = this.jobContext.findFailedJobsForDisplay(this.serviceType, parentJobIDStr, "" + options.daysToDisplay + 'd', options.maxJobsToDisplay);
                break;
            default:
                matchingJobs = this.jobContext.findAllJobsForDisplay(this.serviceType, parentJobIDStr, "" + options.daysToDisplay + 'd', options.maxJobsToDisplay);
                break;
        }

        List<JobTableRow> jobTableRows = new ArrayList<>();
        for (int jobIndex = 0; jobIndex < matchingJobs.size(); jobIndex++) {
            JSONObject jsonJob = matchingJobs.getJsonObject(jobIndex);
            // Depth is 0 for top-level jobs and 1 for children; this method loads only one level
            // below a parent.
            jobTableRows.add(new JobTableRow(jsonJob, (parentJobID == null) ? 0 : 1));
        }
        return jobTableRows;
    }

    /**
     * Flattens the rows into table data, putting children directly after their expanded parent.
     * getJobTableRowAtIndex and refreshJobTable count indexes in this same order.
     */
    private String[][] generateJobTableData() {
        ArrayList<String[]> jobTableData = new ArrayList<>();
        for (JobTableRow jobTableRow : this.jobTableRows) {
            jobTableData.add(jobTableRow.toArray());
            if (jobTableRow.isExpanded()) {
                List<JobTableRow> childJobRows = jobTableRow.getChildren();
                for (JobTableRow childJobRow : childJobRows) {
                    jobTableData.add(childJobRow.toArray());
                }
            }
        }
        return jobTableData.toArray(new String[jobTableData.size()][4]);
    }

    // toggle the expansion of the row corresponding to the given job table row index
    private void toggleJobRowExpansion(int rowIndex) throws Exception {
        // Out-of-range or non-expandable rows are ignored. Expanding fetches the children, and
        // collapsing discards them, so each expansion fetches them again.
        JobTableRow jobTableRowAtIndex = getJobTableRowAtIndex(rowIndex);
        if ((jobTableRowAtIndex != null) && jobTableRowAtIndex.isExpandable()) {
            if (!jobTableRowAtIndex.isExpanded()) {
                jobTableRowAtIndex.isExpanded(true);
                List<JobTableRow> childJobTableRows = getJobData(jobTableRowAtIndex.getJobId());
                jobTableRowAtIndex.setChildren(childJobTableRows);
            }
            else {
                jobTableRowAtIndex.isExpanded(false);
                jobTableRowAtIndex.setChildren(null);
            }
        }
    }

    // get the JobTableRow at the given job table row index (accounts for expansion)
    private JobTableRow getJobTableRowAtIndex(int rowIndex) {
        // Counts each top-level row and then each child of an expanded row. For example, with A
        // expanded (children a1, a2) followed by B, index 0 is A, 1 is a1, 2 is a2 and 3 is B. An
        // index past the end logs a debug message and returns null.
        int currentIndex = 0;
        for (JobTableRow jobTableRow : jobTableRows) {
            if (currentIndex++ == rowIndex) {
                return jobTableRow;
            }
            if (jobTableRow.isExpanded()) {
                List<JobTableRow> childJobRows = jobTableRow.getChildren();
                for (JobTableRow childJobRow : childJobRows) {
                    if (currentIndex++ == rowIndex) {
                        return childJobRow;
                    }
                }
            }
        }
        debug("getJobTableRowAtIndex", "Job row at index " + rowIndex + " not found.");
        return null;
    }

    private ArrayList<JobResult> getJobResults(int jobId) throws Exception {
        return this.jobContext.findJobResults(jobId);
    }

    private String[][] generateJobResultTableData() {
        List<String[]> jobResultTableData = new ArrayList<>();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (int jrIndex=0; jrIndex < jobResults.size(); jrIndex++) {
            JobResult jobResult = jobResults.get(jrIndex);

            // Output longer than 120 characters is abbreviated by StringUtils to at most 120
            // characters including its "..." suffix.
            String abbreviatedOutput = jobResult.getOutput();
            if (jobResult.getOutput().length() > 120) {
                abbreviatedOutput = StringUtils.abbreviate(jobResult.getOutput(), 120);
            }

            String[] jobResultData = new String[3];
            jobResultData[0] = dateFormatter.format(jobResult.getTimestamp());
            jobResultData[1] = getJobResultStatus(jobResult, jrIndex);
            // Empty output leaves the cell empty; other output is prefixed with " - ".
            jobResultData[2] = (!abbreviatedOutput.isEmpty()) ? " - " + abbreviatedOutput : "";
            jobResultTableData.add(jobResultData);
        }
        return jobResultTableData.toArray(new String[jobResultTableData.size()][3]);
    }

    // get the status of the given job result (for display in the job result table)
    private String getJobResultStatus(JobResult jobResult, int jobResultIndex) {
        // The status code comes from the currently selected job row and is 0 when no row is found
        // at that index.
        JobTableRow jobTableRow = getJobTableRowAtIndex(selectedJobRowIndex);
        int jobStatusCode = (jobTableRow != null) ? jobTableRow.getJobStatusCode() : 0;
        // A succeeded result shows "Success". A failed one shows "Fail" only when it is at index 0
        // and the job's status code is the failed code, and "Retry" otherwise.
        return (jobResult.getSucceeded() ? "Success" : ((jobStatusCode == Job.STATUS_CODE_FAILED) && (jobResultIndex == 0)) ? "Fail" : "Retry");
    }

    private void debug(String method, String message) {
        // Debug messages are tagged with this class name and the calling method before going to
        // the service config.
        this.serviceManager.getServiceState().getConfig().debug("ServiceJobQueueCommand", method, message);
    }

    private void info(String message) {
        this.serviceManager.getServiceState().getConfig().info(message);
    }
}
