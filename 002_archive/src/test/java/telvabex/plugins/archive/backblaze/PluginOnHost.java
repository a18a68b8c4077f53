package telvabex.plugins.archive.backblaze;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import telvabex.catdv.host.HostClientContext;
import telvabex.catdv.host.HostClip;
import telvabex.catdv.host.HostRestAPI;
import telvabex.catdv.host.B2StandIn;
import telvabex.catdv.host.HostRunner;
import telvabex.catdv.host.HostServerContext;
import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.plugin.BackupCommand;
import telvabex.plugins.archive.plugin.RestoreCommand;
import telvabex.plugins.archive.plugin.backblaze.BackBlazeArchiveServiceManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceImpl;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * BackBlazePlugin started by the host runner on the in-memory host, with two clips whose media
 * files are in a folder of the test's, user 0 and a media store for that folder.
 */
class PluginOnHost
{
	final File mediaFolder;
	final HostRestAPI host;
	final HostRunner runner;
	final HostClientContext user;
	/**
	 * Everything the runner and manager printed to System.out while starting.
	 */
	final String log;
	/** a service manager started on the host as BackBlazePlugin starts its own */
	final BackBlazeArchiveServiceManager manager;
	/** every job thread the service has started */
	final List<Thread> jobThreads = new CopyOnWriteArrayList<Thread>();

	/** one B2 stand-in for all tests: the application key "keyId"/"key" and the bucket "archive" */
	static final B2StandIn B2 = startB2StandIn();

	/**
	 * Started once for the class and shared by every test.
	 */
	private static B2StandIn startB2StandIn()
	{
		try
		{
			B2StandIn b2StandIn = new B2StandIn(0, Collections.singletonMap("keyId", "key"), Arrays.asList("archive"));
			// Directs the plugin's B2 requests to this server.
			b2StandIn.pointPluginHere();
			return b2StandIn;
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	PluginOnHost(File folder) throws Exception
	{
		mediaFolder = new File(folder, "media");
		mediaFolder.mkdirs();
		// "first clip" is 10 bytes and "second clip" 11, the file sizes the clips record.
		Files.write(new File(mediaFolder, "a.mov").toPath(), "first clip".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(mediaFolder, "b.mov").toPath(), "second clip".getBytes(StandardCharsets.UTF_8));
		// media made a day before it is archived
		new File(mediaFolder, "a.mov").setLastModified(System.currentTimeMillis() - 86400000L);
		new File(mediaFolder, "b.mov").setLastModified(System.currentTimeMillis() - 86400000L);
		// The media store path covers the media folder, so the clips' files resolve into it.
		host = new HostRestAPI((JSONObject) JSON.parse("{'users': [{'ID': 0, 'name': 'Administrator'}],"
				+ "'mediaStores': [{'name': 'Media', 'paths': [{'path': '" + mediaFolder + "', 'pathType': {'mediaType': 'hires'}}]}],"
				+ "'clips': [" + clip(1, "a.mov") + "," + clip(2, "b.mov") + "]}"));
		// User 0, the Administrator.
		user = new HostClientContext(host, 0, 0);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream systemOut = System.out;
		// The runner logs to System.out; it is captured so a test can read the log, and restored
		// in finally even if starting throws.
		System.setOut(new PrintStream(output, true));
		try
		{
			// Given the capturing stream, since System.out was just replaced.
			runner = new HostRunner(host, System.out);
			runner.start();
			// Started separately so tests can reach the service state directly.
			manager = new BackBlazeArchiveServiceManager();
			manager.init(new HostServerContext(host));
		}
		finally
		{
			System.setOut(systemOut);
		}
		log = output.toString();
	}

	private String clip(int id, String fileName)
	{
		File file = new File(mediaFolder, fileName);
		// sourceMediaID is 100 plus the clip ID, so clip 1 gives 101; fileSize is read from the
		// file on disk.
		return "{'ID': " + id + ", 'name': '" + fileName + "', 'type': 'clip', 'underlyingType': 'clip', 'sourceMediaID': " + (100 + id)
				+ ", 'media': {'filePath': '" + file + "', 'fileSize': " + file.length() + ", 'metadata': {}}}";
	}

	static BackBlazeAccount account(String applicationKey, String bucketName)
	{
		BackBlazeAccount account = new BackBlazeAccount();
		account.identifier = "main";
		account.accountId = "keyId";
		account.applicationKey = applicationKey;
		account.defaultBucketName = bucketName;
		return account;
	}

	/**
	 * Stores the service record a licensed start leaves, with the account if one is given, and
	 * returns its config.
	 */
	BackBlazeArchiveServiceConfig licensedService(BackBlazeAccount account) throws Exception
	{
		BackBlazeArchiveServiceConfig config = new BackBlazeArchiveServiceConfig(manager.getServiceUUID());
		if (account != null)
			config.addAccount(account.identifier, account.getAsJSONObject());
		// The stored record, not the local config, is used from here on.
		config = (BackBlazeArchiveServiceConfig) new ServiceContext(restAPI()).createService(config);

		// The service state as a licensed start leaves it: its config is the stored record, and
		// the loop's first pass has loaded the waiting-job timers.
		Method setConfig = ServiceImpl.class.getDeclaredMethod("setConfig", ServiceConfig.class);
		setConfig.setAccessible(true);
		setConfig.invoke(service(), config);
		Field waitingJobTimers = ServiceImpl.class.getDeclaredField("waitingJobTimers");
		waitingJobTimers.setAccessible(true);
		waitingJobTimers.set(service(), new ConcurrentHashMap<Integer, Long>());

		// A job's thread goes on after its status is final (the archiver restores a file's date
		// after it reports the job complete), so its threads are kept to wait for.
		Field jobRunners = ServiceImpl.class.getDeclaredField("jobRunners");
		jobRunners.setAccessible(true);
		// The map records each job thread as the service adds it, so runQueuedJobs can wait for
		// it.
		jobRunners.set(service(), new ConcurrentHashMap<Integer, Thread>()
		{
			@Override
			public Thread put(Integer jobID, Thread jobRunner)
			{
				jobThreads.add(jobRunner);
				return super.put(jobID, jobRunner);
			}
		});
		return config;
	}

	BackBlazeArchiveService service()
	{
		return (BackBlazeArchiveService) manager.getServiceState();
	}

	/**
	 * Runs the queued jobs with the service's runJob, as its loop does, until none is queued or
	 * running and every job thread has ended.
	 */
	void runQueuedJobs() throws Exception
	{
		JobContext jobContext = service().createJobContext();
		// Polled every 50 ms and given up after 30 seconds.
		for (long deadline = System.currentTimeMillis() + 30000;; Thread.sleep(50))
		{
			boolean running = false, queued = false;
			// the threads first: one that ends has already marked running any job it started
			for (Thread jobThread : jobThreads)
				running |= jobThread.isAlive();
			for (JSONObject job : host.getAll("jobs"))
			{
				running |= job.getInt("statusCode", 0) == Job.STATUS_CODE_RUNNING;
				queued |= job.getInt("statusCode", 0) == Job.STATUS_CODE_QUEUED;
			}
			if (!running && !queued)
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("Jobs still running: " + host.getAll("jobs"));
			// A new job is taken only when none is running, so jobs run one at a time.
			Job job = running ? null : jobContext.findNextJobToProcess(BackBlazeArchiveServiceConfig.SERVICE_TYPE);
			if (job != null)
				service().runJob(jobContext, job);
		}
	}

	/**
	 * Schedules a copy or a move of the clips to the bucket "archive", as the chained command does.
	 */
	CommandResponse schedule(BackBlazeArchiveServiceConfig config, String jobType, int... clipIDs) throws Exception
	{
		CommandParameters params = clips(clipIDs);
		// No account, the bucket "archive", and the Submit answer to the command's form.
		params.arguments = new String[] { "", "archive", "Submit" };
		return new BackupCommand(manager, config, 0, "Schedule " + jobType + " to BackBlaze", jobType, config.getArchiveOverrides()).execute(user, params);
	}

	/**
	 * Schedules a restore of the clips, as the chained command does.
	 */
	CommandResponse scheduleRestore(BackBlazeArchiveServiceConfig config, int... clipIDs) throws Exception
	{
		CommandParameters params = clips(clipIDs);
		// No form answers.
		params.arguments = new String[0];
		return new RestoreCommand(manager, config, 0, "Schedule restore from BackBlaze", "Restore", config.getRestoreOverrides()).execute(user, params);
	}

	BackBlazeArchiveServiceConfig storedService() throws Exception
	{
		return (BackBlazeArchiveServiceConfig) new ServiceContext(restAPI()).findServiceByUID(manager.getServiceUUID());
	}

	Command command(String name)
	{
		for (Command command : runner.getCommands())
			if (command.getName().equals(name))
				return command;
		// An unknown name fails at once.
		throw new IllegalArgumentException(name);
	}

	/**
	 * Sends a form event and returns the updates by item name.
	 */
	Map<String, ArgumentFormItemUpdate> event(AbstractCommand3 command, String eventName, Map<String, String> fields) throws Exception
	{
		// A later update for the same item replaces an earlier one.
		Map<String, ArgumentFormItemUpdate> updates = new HashMap<String, ArgumentFormItemUpdate>();
		for (ArgumentFormItemUpdate update : command.processEvent(user, eventName, fields))
			updates.put(update.name, update);
		return updates;
	}

	JSONObject clipMetadata(int clipID)
	{
		return host.get("clips", clipID).getJSONObject("media").getJSONObject("metadata");
	}

	RestAPI restAPI()
	{
		// A new RestAPI each time, on the same host.
		return new RestAPI(new HostServerContext(host));
	}

	CommandParameters clips(int... clipIDs)
	{
		CommandParameters params = new CommandParameters();
		params.clips = new Clip[clipIDs.length];
		for (int i = 0; i < clipIDs.length; i++)
			params.clips[i] = new HostClip(host, clipIDs[i]);
		return params;
	}
}
