package com.norletor.bindings.notebookdocument;

import android.util.Log;

import com.fendevio.core.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Keeps a notebook's working directory in step with the notebook file: the directory records the
 * MD5 of the file its resources came from, and is emptied when another file is opened into it.
 */
public class Md5Synchronizer
{
    private static final String TAG = "Md5Synchronizer";
    private static final String MD5_FILE_NAME = ".md5";

    private final File _workingDirectory;

    public Md5Synchronizer(File workingDirectory)
    {
        _workingDirectory = workingDirectory;
    }

    /**
     * Empties the working directory unless it was filled from a file with the same MD5, then
     * records the file's MD5 there. An unreadable file leaves the directory as it is.
     */
    public void checkMd5ForFile(File file)
    {
        String md5;
        try
        {
            md5 = md5Of(file);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Unable to compute MD5 of " + file, e);
            return;
        }

        File md5File = new File(_workingDirectory, MD5_FILE_NAME);
        if (md5.equals(readText(md5File)))
        {
            return;
        }

        delete(_workingDirectory);
        _workingDirectory.mkdirs();
        try (OutputStream out = new FileOutputStream(md5File))
        {
            out.write(md5.getBytes(StandardCharsets.US_ASCII));
        }
        catch (IOException e)
        {
            Log.w(TAG, "Unable to record MD5 in " + _workingDirectory, e);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }

    private static String md5Of(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            return String.format("%032x", new BigInteger(1, MD5.hash(in)));
        }
    }

    private static String readText(File file)
    {
        if (!file.isFile())
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file))
        {
            byte[] bytes = new byte[(int) file.length()];
            int length = in.read(bytes);
            return new String(bytes, 0, Math.max(length, 0), StandardCharsets.US_ASCII);
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
