/*
 * Gives page script in a WebView read access to asset text files through the bridged
 * getFileContents, which calls readAssetsContent. sayHello just prints to standard output. The
 * reading logic matches JavaScriptInterfacePost line for line, so a change to one usually belongs
 * in both.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//custom class for methods that can be called from javascript
public class JavaScriptInterfaceStakeOut {
    Context mContext;
    public JavaScriptInterfaceStakeOut(Context c) {
        mContext = c;
    }

    /**
     * Yields null instead of throwing when the asset is missing or unreadable.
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
     * Reads the asset line by line with the default charset. It rebuilds the text with '\n'
     * between lines and no newline at the end.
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
                // Skips the separator before the first line, so the joined text matches the line
                // count exactly.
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
        // Only an IOException path ends here, after the finally block has tried to close the
        // reader.
        return null;
    }

}
