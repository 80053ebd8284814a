package com.rennoria.build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for the transform's inputs and outputs.
 */
public class FileUtils {

  /**
   * The path of an existing file below dir.
   */
  public static String relativePath(File file, File dir) {
    // Gives the same result as subPath. Whether file exists is not checked.
    return subPath(file, dir);
  }

  /**
   * The path of file below dir, from the path text alone, so file need not exist any more.
   */
  public static String subPath(File file, File dir) {
    // Both paths are made absolute and normalized, so /x/./y/Z.class below /x gives y/Z.class. A
    // file outside dir gives a path starting with "..".
    return dir.getAbsoluteFile().toPath().normalize()
        .relativize(file.getAbsoluteFile().toPath().normalize()).toString();
  }

  /**
   * Deletes a file, or a directory with everything under it; nothing happens when it is not there.
   */
  public static void deleteFile(File file) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion. The
    // result of delete is not checked.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteFile(child);
      }
    }
    file.delete();
  }

  /**
   * Every file under a directory, or the file itself when given a file.
   */
  public static List<File> listFiles(File file) {
    List<File> files = new ArrayList<File>();
    File[] children = file.listFiles();
    // A missing path gives an empty list.
    if (children == null) {
      if (file.isFile()) {
        files.add(file);
      }
    } else {
      for (File child : children) {
        files.addAll(listFiles(child));
      }
    }
    return files;
  }
}
