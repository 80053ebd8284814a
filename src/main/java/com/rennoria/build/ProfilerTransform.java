package com.rennoria.build;

import com.google.common.io.ByteStreams;
import com.rum.ReWriter;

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
    try {
      byte[] code = ReWriter.visitClassBytes(in);
      // A null result means ReWriter returned nothing, so whatever is left of the input is copied
      // unchanged.
      if (code == null) {
        ByteStreams.copy(in, out);
      } else {
        out.write(code);
        out.flush();
      }
    } catch (Throwable t) {
      System.err.println("blugin error:" + t.toString());
      ByteStreams.copy(in, out);
    }
  }
}
