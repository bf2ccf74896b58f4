/*
 * Builds file paths for export models and results under directories read from environment
 * variables, falling back to folders under ./conf when a variable is unset. Every lookup passes
 * through resolveInDirectory, which refuses any name whose canonical path leaves its directory.
 * getFile and createTmpFile call createFile before checking that the file exists, so they create
 * missing files as a side effect.
 */
package util

import java.io.File

import constants.StationTypeConstants
import fr.belrabex.utils.FileUtil

object ExportFileUtils {

  val urlPictures = "URL_UTILS"

  val dirPicturesEnv = "PICTURES_DIRECTORY"

  val map_suffix = "_carte"

  val site_suffix = "_site"

  val picturesExtensions = Seq(".jpg",".JPG",".jpeg",".JPEG",".png",".PNG",
    ".gif",".GIF",".img",".IMG",".jpe",".JPE",".bmp",".BMP",".tif",".TIF")

  /**
   * Returns None if the model file is absent or its name resolves outside the chosen folder.
   */
  def getModelFile(modelName: String, stationType: String): Option[File] = {
    val envDirectory = System.getenv("MODELS_DIRECTORY")
    val directoryName = if(envDirectory == null) localRessource("/testFiles/")
    else {
      // The subfolder is appended to the variable's value with no separator added, and unmatched
      // types use the base directory itself.
      stationType.toLowerCase match {
        case StationTypeConstants.STATION_TYPE_PIEZOMETER => envDirectory + "PIEZOMETRIE/"
        case StationTypeConstants.STATION_TYPE_QUALITOMETER => envDirectory + "QUALITE/"
        case StationTypeConstants.STATION_TYPE_PLUVIOMETER => envDirectory + "PLUVIOMETRIE/"
        case StationTypeConstants.STATION_TYPE_HYDROMETER => envDirectory + "HYDROMETRIE/"
        case StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH => envDirectory + "QUALITE/BILANS/"
        case _ => envDirectory
      }
    }
    println(directoryName)
    println(modelName)
    resolveInDirectory(directoryName, modelName).filter(_.exists())
  }

  /**
   * Creates the tmp subdirectory on each call and returns it without a trailing slash.
   */
  def getTmpExportDirectoryName(): String = {
    if(System.getenv("EXPORT_DIRECTORY") == null) localRessource("/testFiles/resultZip/")
    else {
      FileUtil.createDir(System.getenv("EXPORT_DIRECTORY") + "/tmp" )
      System.getenv("EXPORT_DIRECTORY") + "/tmp"
    }
  }

  def getResultFile(outputFileName: String, extension: String = ".docx"): Option[File] =
    getFile(getExportDirectoryName, outputFileName + extension)

  /**
   * Names the file with a .tmp infix, so "report" gives "report.tmp.docx"; the .get throws if the
   * name resolves outside the export directory.
   */
  def createTmpFile(fileName: String, extension: String = ".docx"): File =
    getFile(getExportDirectoryName, fileName + ".tmp" + extension).get

  def getExportDirectoryName: String = {
    if(System.getenv("EXPORT_DIRECTORY") == null) localRessource("/testFiles/resultExport/")
    else System.getenv("EXPORT_DIRECTORY")
  }

  /**
   * The joined path gets a double slash (./conf//testFiles/), which getCanonicalPath collapses;
   * the result always ends with "/".
   */
  def localRessource(name: String): String = new java.io.File( s"./conf/$name").getCanonicalPath + "/"

  // Creates the file if it is missing, then returns it when it exists
  def getFile(directoryName: String, fileName: String) : Option[File] = {
        resolveInDirectory(directoryName, fileName).flatMap { fileResult =>
          // Its result is ignored because createFile returns None for a file that already existed.
          createFile(directoryName, fileName)
          if(fileResult.exists()) Some(fileResult)
          else None
        }
  }

  def createFile(directoryName: String, fileName: String): Option[File] = {
    resolveInDirectory(directoryName, fileName).flatMap { fileResult =>
      if (!fileResult.exists()) {
        fileResult.createNewFile()
        Option(fileResult)
      } else None
    }
  }

  /**
   * Path.startsWith compares whole path elements, so with directory "/exp" the name "../x"
   * resolves to "/x" and gives None, and "/export2" would not count as inside "/exp".
   */
  def resolveInDirectory(directoryName: String, fileName: String): Option[File] = {
    val base = new File(directoryName + "/").getCanonicalFile.toPath
    val fileResult = new File(directoryName + "/" + fileName)
    if (fileResult.getCanonicalFile.toPath.startsWith(base)) Some(fileResult) else None
  }
}
