package telvabex.plugins.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.shared.util.Platform;

public class ServicePath {
    public String path = null;
    public String serviceType = null;
    public String accountIdentifier = null;
    public String containerName = null;
    public String folderPath = null;

    public ServicePath() {}

    public ServicePath(String serviceType, String servicePath) {
        path = servicePath;
        // For "file" the part after "://" is taken as the folder path. On non-Windows systems it
        // is made absolute by adding a leading "/".
        if (serviceType.equals("file")) {
            Pattern pattern = Pattern.compile("^(.*):\\/\\/(.*)");
            Matcher matcher = pattern.matcher(servicePath);
            if (matcher.find()) {
                this.serviceType = matcher.group(1);
                folderPath = matcher.group(2);
                if (!Platform.isWindows() && !folderPath.startsWith("/")) folderPath = "/" + folderPath;
            }
        }
        else {
            Pattern pattern = Pattern.compile("^(.*):\\/\\/([^\\/]*)\\/([^\\/]*)(\\/.*)*");
            Matcher matcher = pattern.matcher(servicePath);
            if (matcher.find()) {
                this.serviceType = matcher.group(1);
                accountIdentifier = matcher.group(2);
                containerName = matcher.group(3);
                folderPath = ((matcher.group(4) != null) && (matcher.group(4).length() > 0)) ? matcher.group(4).substring(1) : null;
            }
        }
    }

    @Override
    public String toString() {
        String details = "";
        details += "serviceType: " + ((serviceType != null) ? serviceType : "null");
        details += ", accountIdentifier: " + ((accountIdentifier != null) ? accountIdentifier : "null");
        details += ", containerName: " + ((containerName != null) ? containerName : "null");
        details += ", folderPath: " + ((folderPath != null) ? folderPath : "null");
        return details;
    }
}
