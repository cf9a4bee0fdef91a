/*
 * Creates a Systemnet folder, and a Sent folder inside it, under the app's external files
 * directory and keeps their paths as strings. A path stays "none" when its folder cannot be made.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;

import java.io.File;

public class FolderCheck {
    private File rtnFolder = null;
    private File sentFolder = null;
    private String theRTNfolder = "none";

    public String getTheSentFolder() {
        return theSentFolder;
    }

    private String theSentFolder = "none";

    public FolderCheck () {}

    /**
     * mkdir makes only one level, so Systemnet is made and checked before Sent. If Systemnet is
     * missing, the method returns and theSentFolder keeps its earlier value.
     */
    public void verify(Context context) {
        File parentFolder = context.getExternalFilesDir(null);
        if(parentFolder != null) {
            rtnFolder = new File(parentFolder + "/Systemnet");
            if(!rtnFolder.exists()) rtnFolder.mkdir();
            if(rtnFolder.exists()) {
                theRTNfolder = rtnFolder.toString();
            } else {
                return;
            }
            sentFolder = new File(parentFolder + "/Systemnet/Sent");
            if(!sentFolder.exists()) sentFolder.mkdir();
            if(sentFolder.exists()) {
                theSentFolder = sentFolder.toString();
            } else {
                theSentFolder = "none";
            }
        }
    }


}
