package com.zenvenix.tools.browser;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of one extension, and directories, in the file dialog.
 */
public class ExtensionFilter implements FilenameFilter {
  String extension;
  String description;

  public ExtensionFilter(String extension, String description) {
    this.extension = extension;
    this.description = description;
  }

  public boolean accept(File dir, String name) {
    // The extension match is case-sensitive. Directories are always accepted so the user can move
    // between them.
    return name.endsWith(extension) || new File(dir, name).isDirectory();
  }
}
