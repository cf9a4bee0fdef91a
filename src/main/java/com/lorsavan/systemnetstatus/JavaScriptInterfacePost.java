/*
 * Lets page script in a WebView read text files from the app's assets by name. getFileContents is
 * the bridged entry, and it delegates to readAssetsContent. sayHello only prints a line to
 * standard output.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//custom class for methods that can be called from javascript ( FROM POST )
public class JavaScriptInterfacePost {
    Context mContext;

    public JavaScriptInterfacePost(Context c) {
        mContext = c;
    }


    /**
     * Returns null when the asset can't be opened or read.
     */
    @JavascriptInterface
    public String getFileContents(String filename) {
        return readAssetsContent( filename );
    }

    @JavascriptInterface
    public void sayHello() {
        System.out.println("JS called Adnroid method ");
    }

    /**
     * Joins lines with '\n' and adds no trailing newline. readLine removes "\r\n" and "\r", so
     * line endings come back as '\n'. The reader is closed in finally whether reading succeeded or
     * failed.
     */
    public String readAssetsContent(String filename)
    {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try
        {
            String line;
            InputStream in = mContext.getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(in));
            boolean isFirstLine = true;
            while((line = reader.readLine()) != null)
            {
                // The flag puts a separator only between lines. An empty asset gives "".
                if(isFirstLine)
                    isFirstLine = false;
                else
                    builder.append('\n');
                builder.append(line);
            }
            return builder.toString();
        }
        catch(IOException e)
        {
            System.out.println("Error opening asset "+ filename);
        }
        finally
        {
            if(reader != null)
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    System.out.println("Error closing asset "+ filename);
                }
        }
        // Reached only after an IOException; the caller receives null.
        return null;
    }

}
