/*
 * Lists regular files directly in a directory, optionally filtering them by name suffixes or by a
 * case-insensitive substring.
 */
package util

import java.io.File

object FolderUtil {

  def getListOfFilesWithExtensions(dir: File, extensions: Seq[String]): Seq[File] =
    dir.listFiles.filter(_.isFile).toSeq.filter { file =>
      // Case-sensitive suffix match; an empty extension list keeps no files.
      extensions.exists(file.getName.endsWith(_))
    }

  def getListOfFilesWithExpression(listOfFile: Seq[File], expresssion: String): Seq[File] = {
    listOfFile.filter(_.getName.toLowerCase.contains(expresssion.toLowerCase))
  }

  def getListOfFiles(dir: File): Seq[File] ={
    dir.listFiles.filter(_.isFile).toSeq
  }

}
