package telvabex.plugins.archive.backblaze;

import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Mathods in this class are used to map parameters associated
 * with a ServiceMediaFile back to fields used by the plugin.
 * <p>
 * The Service will be filled out and used while the upload/restore
 * operation proceeds and then filled out and archived during a clip
 * checkin.
 *
 */
public class BackBlazeParameters extends ArchiveParameters
{
	// Names of parameters used to record the location of the object on BackBlaze
	private static final String	PARAM_BUCKET_NAME	= "bucketName";
	/**
	 * Names are passed through getParamName before use as keys in the shared parameter map.
	 */
	private static final String	PARAM_API_URL		= "apiUrl";
	private static final String PARAM_FILE_ID = "fileId";

	
	/**
	 * Creates a new ArchiveParameters object with archive type
	 * specified.
	 *
	 * @param archiveType archive type
	 */
	public BackBlazeParameters(String archiveType)
	{
		super(archiveType);
	}

	/**
	 * Construct a new ServiceParameters object with the parameters passed
	 * in.
	 *
	 * @param archiveType archive type
	 * @param params initial parameter values
	 */
	public BackBlazeParameters(String archiveType, Map<String, String> params)
	{
		super(archiveType, params);
	}

	/**
	 * Update the BackBlazeParameters parameters from the parameters passed forward from the cloud plugin shell.
	 * NOTE: At present this is just a call to the parent.
	 *
	 * @param params ArchiveParameters object passed in to cloud archive plugin
	 */
	@Override
	public void update(ServiceMediaParameters params)
	{
		super.update(params);
	}

	/**
	 * Set the name of the bucket that the object has been stored in.
	 *
	 * @param bucketName bucket name
	 */
	public void setBucketName(String bucketName)
	{
		// Stored as a plain string under the mapped name; getBucketName returns an empty string
		// when it was never set.
		this.params.put(this.getParamName(PARAM_BUCKET_NAME), bucketName);
	}

	/**
	 * Return the name of the bucket that the object was stored in.
	 *
	 * @return bucketName
	 */
	public String getBucketName()
	{
		return this.getString(this.getParamName(PARAM_BUCKET_NAME), "");
	}

	/**
	 * Override getGrouping() so as to set the group name as the bucket name so BackBlaze files can be organized per bucket.
	 *
	 * @return bucket name
	 */
	@Override
	public String getGrouping()
	{
		// Files are grouped by bucket, so a file with no bucket name falls into the empty string
		// group.
		return this.getBucketName();
	}

	/**
	 * Set the API URL of the account that the object has been stored with.
	 *
	 * @param apiUrl API URL
	 */
	public void setApiUrl(String apiUrl)
	{
		this.params.put(this.getParamName(PARAM_API_URL), apiUrl);
	}
	
	public String getApiUrl()
	{
		return this.getString(this.getParamName(PARAM_API_URL), "");
	}

	/**
	 * Set the BackBlaze id of the file that the object has been stored as.
	 *
	 * @param fileId file id
	 */
	public void setFileId(String fileId)
	{
		this.params.put(this.getParamName(PARAM_FILE_ID), fileId);
	}
	
	public String getFileId()
	{
		return this.getString(this.getParamName(PARAM_FILE_ID), "");
	}
	
	/**
	 * Override getLocation() so as to get the location of the archive object from BackBlaze
	 * parameters.
	 *
	 * @return archive location
	 */
	@Override
	public String getLocation()
	{
		// Get the object location from the object ID and bucket name
		if (this.params.containsKey(this.getParamName(PARAM_API_URL)) && this.params.containsKey(this.getParamName(PARAM_BUCKET_NAME)))	
		{
			return getApiUrl()  + "/file/" + getBucketName() +  "/" + this.getObjectId();	
		}
		else
		{
			// Without both the API URL and bucket name, the service type stands in as the
			// location.
			return this.getServiceType();
		}
	}

	/**
	 * Set parameter used for a restore job. The object bucket and key may have been set
	 * before the restore started.
	 *
	 * @param paramsIn ArchiveParameters for file being restored
	 */
	@Override
	public void setParamsForRestore(ArchiveParameters paramsIn)
	{
		// The parent copies its fields first, then bucket and file id are copied; the cast
		// requires the incoming parameters to be BackBlazeParameters.
		super.setParamsForRestore(paramsIn);
		// Set bucket name and file id
		this.setBucketName(((BackBlazeParameters) paramsIn).getBucketName());
		this.setFileId(((BackBlazeParameters) paramsIn).getFileId());
	}

	/**
	 * Override getFieldDefinitionValues() to insert extra fields as required.
	 *
	 * @return A list of field definition values for a plugin
	 */
	@Override
	public List<JSONObject> getFieldDefinitionValues()
	{
		List<JSONObject> jsonFieldDefinitions = super.getFieldDefinitionValues();
		// Inserted at positions 4 and 5 of the parent's list, so the parent must return a
		// modifiable list with at least four entries or add throws.
		jsonFieldDefinitions.add(4, getFieldDefinitionValues(this.getParamName(PARAM_BUCKET_NAME),	"Container Name", 	this.getServiceName() + " archive container", 	"text"));
		jsonFieldDefinitions.add(5, getFieldDefinitionValues(this.getParamName(PARAM_FILE_ID),	"File ID", 	this.getServiceName() + " archive file ID", 	"text"));
		return jsonFieldDefinitions;
	}

}
