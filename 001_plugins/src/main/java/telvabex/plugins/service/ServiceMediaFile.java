/*
 * Describes a media file by clip name, checksum, path, size and parameters, and offers static
 * helpers that turn such files into a JSON clip or a catdv XML document. Both helpers build the
 * same shape: clip name, md5 when present, then media with path, size when positive and one
 * metadata entry per parameter from getParams().toMap(). The file-based XML helper resolves the
 * output directory and delegates to the Writer-based one, which builds the whole DOM in memory and
 * then serializes it with a Transformer.
 */
package telvabex.plugins.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public interface ServiceMediaFile {
	String getIdentifier();
	int getSourceMediaID();
	String getMediaPath();
	File getMediaFile();
	String getMD5();
	long getFileSize();
	String getClipName();
	ServiceMediaParameters getParams();	
	
	public static JSONObject getAsJsonClip(ServiceMediaFile serviceMediaFile) {
		JSONObject jsonClip = new JSONObject();
		jsonClip.put("name", serviceMediaFile.getClipName());
		// md5 is left out when null or empty, and fileSize below when it is zero or negative.
		if (serviceMediaFile.getMD5() != null && !serviceMediaFile.getMD5().isEmpty()) {
			jsonClip.put("md5", serviceMediaFile.getMD5());
		}
		JSONObject metadata = new JSONObject(); 
		// Entry order follows the map returned by toMap.
		for (Map.Entry<String, String> paramEntry : serviceMediaFile.getParams().toMap().entrySet()) {
			metadata.put(paramEntry.getKey(), paramEntry.getValue());
		}
		JSONObject media = new JSONObject(); 
		if (serviceMediaFile.getFileSize() > 0) {
			media.put("fileSize", serviceMediaFile.getFileSize());
		}
		media.put("filePath", serviceMediaFile.getMediaPath());
		media.put("metadata", metadata);	
		jsonClip.put("media", media);	
		return jsonClip;
	}
	
	/**
	 * Generates a CatDV XML file containing all the specified ServiceMediaFile objects.
	 * @param serviceMediaFiles
	 * @param fileName
	 * @param outputDir
	 * @throws Exception
	 */
	public static void generateCatDVXML(List<ServiceMediaFile> serviceMediaFiles, String fileName, String outputDir) throws Exception {
		// A null or empty directory falls back to the current directory; fileName "batch" with
		// "/out" and separator "/" writes "/out/batch.xml", replacing any existing file.
		if (outputDir == null || outputDir.isEmpty()) {
			outputDir = ".";
		}
		// A missing directory raises ServiceException before any file is created.
		if (!Files.exists(Paths.get(outputDir))) {
			throw new ServiceException("Output directory does not exist.");			
		}
		// Try-with-resources closes the file after the delegated call, which only flushes.
		try (FileWriter fileWriter = new FileWriter(outputDir + Util.getPathSeparator() + fileName + ".xml")) {
			generateCatDVXML(serviceMediaFiles, fileWriter, true);
		}
	}	

	/**
	 * Writes CatDV XML containing all the specified ServiceMediaFile objects to the given writer.
	 * @param serviceMediaFiles
	 * @param writer
	 * @param indent
	 * @throws Exception
	 */
	public static void generateCatDVXML(List<ServiceMediaFile> serviceMediaFiles, Writer writer, boolean indent) throws Exception {
		// The caller's writer is flushed but never closed here.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();

		// catdv Element
		Element catdvElement = doc.createElement("catdv");
		catdvElement.setAttribute("version", "2.0");

		for (ServiceMediaFile serviceMediaFile : serviceMediaFiles) {
			// clip
			Element clipElement = doc.createElement("clip");
			// clip name
			Element nameElement = doc.createElement("name");
			nameElement.appendChild(doc.createTextNode(serviceMediaFile.getClipName()));
			clipElement.appendChild(nameElement);
			// md5
			if (serviceMediaFile.getMD5() != null && !serviceMediaFile.getMD5().isEmpty()) {
				Element md5Element = doc.createElement("md5");
				md5Element.appendChild(doc.createTextNode(serviceMediaFile.getMD5()));
				clipElement.appendChild(md5Element);				
			}
			// media
			Element mediaElement = doc.createElement("media");

			// filepath inside media node
			Element filePathElement = doc.createElement("filePath");
			filePathElement.appendChild(doc.createTextNode(serviceMediaFile.getMediaPath()));
			mediaElement.appendChild(filePathElement);

			// file size
			if (serviceMediaFile.getFileSize() > 0) {
				Element sizeElement = doc.createElement("fileSize");
				sizeElement.appendChild(doc.createTextNode(""));
				// The size goes in the bytes attribute: 2048 gives bytes="2048".
				sizeElement.setAttribute("bytes", serviceMediaFile.getFileSize() + "");
				mediaElement.appendChild(sizeElement);		
			}

			// metadata element that will house the params
			Element metaDataElement = doc.createElement("metadata");

			// add all params as fields inside the metadata element
			for (Map.Entry<String, String> paramEntry : serviceMediaFile.getParams().toMap().entrySet()) {
				Element mdFieldElement = doc.createElement("field");
				mdFieldElement.setAttribute("key", paramEntry.getKey());
				mdFieldElement.appendChild(doc.createTextNode(paramEntry.getValue()));
				metaDataElement.appendChild(mdFieldElement);
			}
			mediaElement.appendChild(metaDataElement);
			clipElement.appendChild(mediaElement);

			catdvElement.appendChild(clipElement);
		}
		doc.appendChild(catdvElement);
		DOMSource domSource = new DOMSource(doc);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without this the transformer adds no line breaks or indentation.
		if (indent) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		}
		// The flush pushes all buffered output into the caller's writer, since the buffer is never
		// closed.
		BufferedWriter bufferedWriter = new BufferedWriter(writer);
		StreamResult streamResult = new StreamResult(bufferedWriter);
		transformer.transform(domSource, streamResult);
		bufferedWriter.flush();
	}		
}
