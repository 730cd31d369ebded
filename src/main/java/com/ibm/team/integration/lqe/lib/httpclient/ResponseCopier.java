/*
 * Saves each response body to a file in a copy directory. The root URL gets a file named after its
 * URL-encoded form, and every other URL gets a counter-prefixed hash name; the counter restarts
 * whenever the directory changes. Errors while writing are logged rather than passed to the
 * caller.
 */
package com.ibm.team.integration.lqe.lib.httpclient;

import com.ibm.team.integration.lqe.lib.httpclient.nls.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;

public class ResponseCopier implements IResponseDelegate
{
  private static final Log logger = LogFactory.getLog(ResponseCopier.class);

  private File copyDir;
  private final String rootUrl;
  private final String fileExtension;
  private int downloadCount = 0;

  public ResponseCopier(File copyDir, String rootUrl) throws IOException
  {
    this(copyDir, rootUrl, null);
  }

  public ResponseCopier(File copyDir, String rootUrl, String fileExtension) throws IOException
  {
    // Resolving the canonical path can itself throw IOException, which is why the constructors
    // declare it.
    this.copyDir = copyDir.getCanonicalFile();
    this.rootUrl = rootUrl;
    this.fileExtension = fileExtension == null ? "" : fileExtension;
  }

  /**
   * Change the directory for copying responses that we receive.  The directory need
   * not exist yet.
   * @param newDir New copy directory.
   */
  public void changeCopyDirectory (File newDir)
  {
    this.copyDir = newDir;
    this.downloadCount = 0;
  }

  public File getCopyDirectory ()
  {
    return this.copyDir;
  }

  public void delegate(String responseContent, String url) throws IOException
  {
    String filename = null;
    // The root name depends only on the URL, so each later response for the same root overwrites
    // that one file.
    if (url.equals(this.rootUrl))
    {
      try
      {
        filename = URLEncoder.encode(url, Consts.UTF_8.toString()) + this.fileExtension;
      } catch (UnsupportedEncodingException e)
      {
        //This shouldn't ever happen
        logger.error(e);
        return;
      }
    }
    else
    {
      // For example, a count of 0 and a hash of 0x1a2b give "1_1a2b" plus the extension; the
      // prefix keeps two URLs with equal hash codes apart within one directory.
      filename = Integer.toHexString(url.hashCode());
      filename = ++downloadCount + "_" + filename + this.fileExtension;
    }
    StringReader reader = null;
    BufferedWriter writer = null;
    try
    {
      // The result of mkdirs is not checked; if the directory cannot be made, opening the file
      // fails with an IOException that the catch below logs.
      if (!this.copyDir.exists()) this.copyDir.mkdirs();
      reader = new StringReader(responseContent);
      // Content is written as UTF-8 whatever the platform default charset is.
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.copyDir, filename)),
          Consts.UTF_8));
      char[] buffer = new char[1000];
      int charsRead = 0;
      while ((charsRead = reader.read(buffer, 0, buffer.length)) != -1)
      {
        writer.write(buffer, 0, charsRead);
      }
      writer.flush();
    }
    catch (IOException e)
    {
      // Logging here instead of rethrowing means a failed write never reaches the caller of
      // delegate.
      logger.error(MessageFormat.format(Messages.getServerString("ResponseCopier.error"), url, filename), e);
    }
    finally
    {
      if (reader != null)
        reader.close();
      if (writer != null)
      {
        try
        {
          writer.close();
        }
        catch (IOException e)
        {
          // A close failure is logged only at debug level, because the content was already flushed
          // above.
          logger.debug(e);
        }
      }
    }
  }
}
