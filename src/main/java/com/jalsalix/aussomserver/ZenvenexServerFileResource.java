package com.jalsalix.aussomserver;

/**
 * Holds information about a file to be read from disk.
 */
public class ZenvenexServerFileResource {

    /**
     * If true, file is in public directory.
     */
    protected boolean isPublic = false;

    /**
     * If true, file is in the app_data directory.
     */
    protected boolean isAppData = false;

    /**
     * The originally requested file name.
     */
    protected String requestedFileNameString = "";

    /**
     * Filename with path starting after app name (public portion removed).
     */
    protected String appFileNameString = "";

    /**
     * This is the full file name to read using file system. It is the result
     * of the AppName that this is initialized to and the appFileNameString.
     */
    protected String fullFileNameString = "";

    /**
     * Main constructor.
     *
     * @param AppName App name (i.e. webapp) that the file is being read from.
     * @param FileName Requested file name to parse.
     */
    public ZenvenexServerFileResource(String AppName, String FileName) {
        // Order matters: setFullFileNameString reads appFileNameString, so setAppFileNameString
        // must run first. For "public:/css/a.css" under "webapp", isPublic is true, the app name
        // is "css/a.css" and the full name is "webapp/css/a.css".
        this.requestedFileNameString = FileName;
        setIsPublic(FileName);
        setAppFileNameString(FileName);
        setFullFileNameString(AppName, this.appFileNameString);
        setIsAppData(FileName);
    }

    public boolean isPublic() {
        return this.isPublic;
    }

    public boolean isAppData() {
        return this.isAppData;
    }

    public String getRequestedFileNameString() {
        return this.requestedFileNameString;
    }

    public String getAppFileNameString() {
        return this.appFileNameString;
    }

    public String getFullFileNameString() {
        return this.fullFileNameString;
    }

    private void setIsPublic(String FileName) {
        if (FileName.startsWith("public:"))
            this.isPublic = true;
    }

    private void setIsAppData(String FileName) {
        // Tested on the raw name, so "./app_data/x" and "/app_data/x" are not flagged.
        if (FileName.startsWith("app_data/"))
            this.isAppData = true;
    }

    private void setAppFileNameString(String FileName) {
        String newFileName = FileName;
        if (newFileName.startsWith("public:"))
            newFileName = newFileName.substring(7);

        // Remove leading ./ or /.
        if (newFileName.startsWith("./")) {
            // Each prefix is stripped at most once: "public:./x" gives "x", while "//x" gives
            // "/x".
            newFileName = newFileName.substring(2);
        }
        if (newFileName.startsWith("/")) {
            newFileName = newFileName.substring(1);
        }

        this.appFileNameString = newFileName;
    }

    private void setFullFileNameString(String AppName, String NewFileName) {
        this.fullFileNameString = AppName + "/"+ NewFileName;
    }
}
