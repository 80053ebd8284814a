package com.rennoria.build;

import com.google.common.io.ByteStreams;
import com.rum.ReWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Instruments classes through ReWriter, registered under the transform name "profiler".
 */
public class ProfilerTransform extends RewriteTransform {

  public ProfilerTransform(String configName) {
    super("profiler", configName);
  }

  @Override
  protected void transformStream(InputStream in, OutputStream out)  throws IOException {
    // The class is read whole first, so it can be written unchanged whatever ReWriter has read.
    byte[] original = ByteStreams.toByteArray(in);
    try {
      byte[] code = ReWriter.visitClassBytes(new ByteArrayInputStream(original));
      // A null result means ReWriter returned nothing, so the class is copied unchanged.
      if (code == null) {
        out.write(original);
      } else {
        out.write(code);
        out.flush();
      }
    } catch (Throwable t) {
      System.err.println("blugin error:" + t.toString());
      out.write(original);
    }
  }
}
