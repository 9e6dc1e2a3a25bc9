/*
 * Serves a byte array to javax.activation as a read-only DataSource whose content type and name
 * are set after construction, defaulting to a generic binary type and null.
 */
package se.brarafen.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A DataSource over a byte array, for DataHandlers made from attachment data.
 */
public class ByteDataSource implements DataSource
{
  private final byte[] bytes;
  private String contentType = "application/octet-stream";
  private String name;

  public ByteDataSource(byte[] bytes)
  {
    // Keeps the caller's array itself, so later changes to it show in every stream.
    this.bytes = bytes;
  }

  public InputStream getInputStream() throws IOException
  {
    // A new stream per call lets a DataHandler read the data more than once.
    return new ByteArrayInputStream(bytes);
  }

  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("ByteDataSource is read only.");
  }

  public String getContentType()
  {
    return contentType;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
}
