/*
 * Renders agricultural declarations, syntheses, notifications and installation visits to PDF with
 * JasperReports, and bundles batches of them into zip archives. Each create method reads its model
 * and output directories from environment variables and asks an injected edition service for a
 * tuple holding the data, the target file name and, except for installations, the year. It then
 * serialises the data with Play JSON into an in-memory JsonDataSource, fills the compiled .jasper
 * model and streams the PDF to disk. The two zip exports create a timestamped folder through shell
 * commands, call a create method for each id with that folder as the output path, then zip the
 * folder and delete it.
 */
package controllers

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.util

import controllers.fileExport.{EmptyDeclarationEdition, InstallationEdition, NotifEdition, SyntheseEdition}
import javax.inject.Inject
import net.sf.jasperreports.engine.data.JsonDataSource
import net.sf.jasperreports.engine.{JasperExportManager, JasperFillManager}
import org.joda.time.DateTime
import _root_.util.ExportFileUtils.getTmpExportDirectoryName
import domain.edition.agri.{EditionDeclaration, EditionNotif}
import domain.edition.installation.EditionInstallation
import fr.belrabex.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.rabbitmq.util.JobLogUtil.log
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.{CommonReadUtil, JobLogUtil}
import fr.belrabex.utils.FileUtil.runCMDInScript
import fr.belrabex.utils.MathUtil.roundAt2
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.util.{Failure, Success, Try}

/**
 * Every constructor parameter is implicit, because the keyword covers the whole list. The class
 * holds no mutable state: its fields are environment variable names and JSON readers.
 */
class EditionController @Inject() (
                                  implicit emptyDeclarationEdition: EmptyDeclarationEdition,
                                  syntheseEdition: SyntheseEdition,
                                  installationEdition: InstallationEdition,
                                  exportTmpDao: ExportTmpDao,
                                  jobLogUtil: JobLogUtil,
                                  notifEdition : NotifEdition,
                                  logUtil: LogUtil
                                  ) {

  /**
   * These fields hold variable names, not paths. Each method looks the value up in sys.env on
   * every call, so a missing variable fails at call time rather than at construction.
   */
  val editionEnv = "EDITION_DIRECTORY"

  val modelsEnv = "MODELS_DIRECTORY"

  val directoryEnv = "UPLOAD_DIRECTORY"

  val exportEnv = "EXPORT_DIRECTORY"

  /**
   * Writes the PDF to the given folder, or to EDITION_DIRECTORY when path is None. It returns
   * "EDITION/" plus the file name in both cases, so the returned path ignores the path argument.
   */
  def createEmptyDeclaration(id: Int, path: Option[String]): String ={

    // The default argument of getOrElse is by-name, so the exception is raised only when the
    // variable is absent.
    val modelsDirectoryPath = sys.env.getOrElse(modelsEnv, throw new Exception("MODELS_DIRECTORY is not in .env"))

    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception("EDITION_DIRECTORY is not in .env"))

    // The path is plain concatenation, so MODELS_DIRECTORY must end with a separator.
    val fileNameJasper = modelsDirectoryPath + "Declaration/AGRI/main.jasper"

    val emptyDeclaration = emptyDeclarationEdition.getEmptyDeclaration(id)

    val targetName = emptyDeclaration._2

    val declaration = emptyDeclaration._1

    val year = emptyDeclaration._3

    // A supplied path is joined the same way and needs a trailing separator: for example,
    // "/x/tmp/f/" plus "d.pdf" gives "/x/tmp/f/d.pdf".
    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName

    }

    val declarationJsonString = Json.toJson(declaration).toString()

    // Encoding as UTF-8 keeps accented text intact when JsonDataSource reads the bytes back.
    val targetStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))

    val jsonDataSource = new JsonDataSource(targetStream)

    val params = new util.HashMap[String, Object]()
    // The parameter map holds Object values, so the Int year is boxed to an Integer for the
    // report's YEAR parameter.
    params.put("YEAR", Int.box(year))

    val jasperPrint = JasperFillManager.fillReport(fileNameJasper, params, jsonDataSource)

    val file = new File(outFile)

    val outputStream = new FileOutputStream(file)

    // The finally block closes the stream even when the export throws. The file is opened before
    // filling succeeds or fails, so a failed export can leave a partial file.
    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream) finally outputStream.close()

    "EDITION/" + targetName

  }

  /**
   * Same pipeline as createEmptyDeclaration, with the synthesis model. It returns the declaration
   * too, alongside the relative path.
   */
  def createSynthese (id: Int, path: Option[String]) : (String, EditionDeclaration) = {

    val modelsDirectoryPath = sys.env.getOrElse(modelsEnv,throw new Exception("MODELS_DIRECTORY is not in .env"))

    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception("EDITION_DIRECTORY is not in .env"))

    val fileNameJasper = modelsDirectoryPath + "Synthèse/AGRI/main.jasper"

    val synthese = syntheseEdition.getSynthese(id)

    val declaration = synthese._1

    val targetName = synthese._2

    val year = synthese._3

    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName

    }

    val declarationJsonString = Json.toJson(declaration).toString()

    val targetStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))

    val jsonDataSource = new JsonDataSource(targetStream)

    val params = new util.HashMap[String, Object]()
    params.put("YEAR", Int.box(year))

    val jasperPrint = JasperFillManager.fillReport(fileNameJasper, params, jsonDataSource)

    val file = new File(outFile)

    val outputStream = new FileOutputStream(file)

    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream) finally outputStream.close()

    ("EDITION/" + targetName, declaration)

  }

  /**
   * Yields (installationType, id), in that tuple order.
   */
  val idAndTypeReads: Reads[(Int, Int)] = (
    (JsPath \ "installationType").read[Int] and
      (JsPath \ "id").read[Int]
    ).tupled

  /**
   * Yields (campaignCode, idInstallation, user).
   */
  val installationVisitCampaignReads: Reads[(Long, Int, String)] = (
    (JsPath \ "campaignCode").read[Long] and
      (JsPath \ "idInstallation").read[Int] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * Returns a String in both branches: either the empty declaration as JSON, or {"error":400}
   * after logging the validation error. The caller must inspect the body, since no status is set
   * here.
   */
  def getEmptyDeclarationEditionJson(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Error validate id : °$error")
        Json.obj("error" -> 400).toString()
      },
      id => {
        val emptyDeclaration = emptyDeclarationEdition.getEmptyDeclaration(id)
        val declaration = emptyDeclaration._1
        Json.toJson(declaration).toString()
      }
    )
  }

  /**
   * Same as the empty variant, but the JSON comes from the synthesis data.
   */
  def getFullDeclarationEditionJson(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Error validate id : °$error")
        Json.obj("error" -> 400).toString()
      },
      id => {
        val synthese = syntheseEdition.getSynthese(id)
        val declaration = synthese._1
        Json.toJson(declaration).toString()
      }
    )
  }

  /**
   * Builds an installation visit PDF for one campaign and installation. It returns the data and
   * the bare file name rather than an "EDITION/" path.
   */
  def createInstallationEdition(campaignCode: Long, idInstallation: Int, user: String): (EditionInstallation, String) = {

    val modelsDirectoryPath = sys.env.getOrElse(modelsEnv, throw new Exception("MODELS_DIRECTORY is not in .env"))

    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception("EDITION_DIRECTORY is not in .env"))

    val fileNameJasper = modelsDirectoryPath + "installations/mainVisiteForage.jasper"

    val editionVisite = installationEdition.getExportInstallationVisit(campaignCode, idInstallation, user)
    val declaration = editionVisite._1

    val targetName = editionVisite._2

    // Only the edition directory is ensured here; the PDF itself is written under
    // UPLOAD_DIRECTORY.
    createDir(editionDirectoryPath)

    val outFile = sys.env.getOrElse(directoryEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")) + targetName

    val declarationJsonString = Json.toJson(declaration).toString()

    val targetStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))

    val jsonDataSource = new JsonDataSource(targetStream)

    // The parameter map is null, so this report receives no YEAR value.
    val jasperPrint = JasperFillManager.fillReport(fileNameJasper, null, jsonDataSource)

    val file = new File(outFile)

    val outputStream = new FileOutputStream(file)

    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream) finally outputStream.close()

    (declaration, targetName)

  }

  /**
   * mkdir creates a single level, so a missing parent directory makes it return false and raise
   * the exception. An existing path passes untouched.
   */
  def createDir(dirPathWithName: String): Unit = {

    val file = new File(dirPathWithName)

    if(!file.exists()){
      if (!file.mkdir()) {
        throw new Exception("Unable to create directory : " + dirPathWithName)
      }
    }
  }

  /**
   * Reads only the id list; the export type arrives separately in exportZipEditionsJob.
   */
  val idsDeclarationsRead: Reads[(Seq[Int])] =
    (JsPath \ "idsDeclarations").read[Seq[Int]]

  val idsAndTypeRead: Reads[(Seq[Int], String)] = (
    (JsPath \ "idsDeclarations").read[Seq[Int]] and
      (JsPath \ "exportType").read[String]
    ).tupled

  /**
   * Job variant of the zip export. It takes its ids from the stored export parameters, records
   * progress per declaration and returns the bare zip name rather than a JSON object.
   */
  def exportZipEditionsJob(exportTmp : ExportTmp,jobExecutionId: Long, exportType: String): String = {

    // The implicit makes the job id available to the curried createNotifEdition.
    implicit val jobId: Long = jobExecutionId

    // Missing params throws, and malformed JSON throws from Json.parse. Only a shape mismatch
    // yields the {"error":400} string.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params"))).validate(idsDeclarationsRead).fold(
      error => {
        logUtil.error(s"Bad request : ${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      idsDeclaration => {

        // The folder name carries a timestamp to the minute, so two exports started in the same
        // minute get the same name.
        val tmpFolderName = s"export_editions_multiple_${new DateTime().toString("dd_MM_YYYY_HH:mm")}"

        val dirCMD: String = s"mkdir $tmpFolderName"

        val rmCMD: String = s"rm -r $tmpFolderName"

        // The folder is made in the directory from getTmpExportDirectoryName, while the PDFs go to
        // EXPORT_DIRECTORY plus "tmp/<folder>/". Both must name the same place for the files to
        // end up in the zip.
        runCMDInScript(getTmpExportDirectoryName, Seq(dirCMD), logUtil)

        val directory = sys.env.getOrElse(exportEnv, throw new Exception("EXPORT_DIRECTORY is not in .env")) +s"tmp/$tmpFolderName/"

        idsDeclaration.zipWithIndex.foreach({
          case (id, index) => {
            // The abort check runs before each declaration is rendered.
            jobLogUtil.checkExecutionAbort(jobExecutionId)
            Try{
              exportType match {
              case "exportEmpty" => createEmptyDeclaration(id, Some(directory))
              case "synthesis" => createSynthese(id, Some(directory))._1
              case "notification" =>createNotifEdition(id, Some(directory))(jobId)._1
              // Accepted keys here are "exportEmpty", "synthesis" and "notification". Any other
              // key only logs, so the Try succeeds and progress still advances.
              case _ => logUtil.error("Incorrect export type, should be empty or synthetic :\n")
            }}match {
              // The index is zero-based, hence index + 1. With 4 ids, the second one (index 1)
              // gives 100 * 2 / 4 = 50, and the last one gives 100.
              case Success(value) => exportTmpDao.setProgress(exportTmp.id, roundAt2(100 * (index + 1) / idsDeclaration.length))
              // The temporary folder is deleted and the failing id is logged on the job before
              // rethrowing. The rethrow ends the foreach, so no zip is built.
              case Failure(err) => {
                runCMDInScript(getTmpExportDirectoryName, Seq(rmCMD), logUtil)
                log(jobExecutionId, JobState.ERROR, s"Error during export for $exportType declaration : $id",id.toString)
                logUtil.printError(err)
                throw err
              }
            } }
        })

        val zipCMD: String = s"zip -r $tmpFolderName.zip $tmpFolderName"

        // Zipping and deleting run in one script, in that order, so the folder is removed only
        // after the archive is written.
        runCMDInScript(getTmpExportDirectoryName, Seq(zipCMD, rmCMD), logUtil)

        s"$tmpFolderName.zip"
      }
    )
  }

  /**
   * Synchronous variant with different type keys ("empty", "synthetic", "notification"). It has no
   * Try, no progress and no abort check, so an exception from a create method propagates directly.
   */
  def exportZipEditions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // No job exists here; 0 is passed as the implicit job id to createNotifEdition.
    implicit val jobId: Long = 0

    message.validate(idsAndTypeRead).fold(
      error => {
        logUtil.error(s"Bad request : ${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      params => {
        val idsDeclaration: Seq[Int] = params._1
        val exportType: String = params._2
        val tmpFolderName = s"export_editions_multiple_${new DateTime().toString("dd_MM_YYYY_HH:mm")}"

        val dirCMD: String = s"mkdir $tmpFolderName"

        val rmZipCMD: String = s"rm -f $tmpFolderName.zip"

        // An earlier zip of the same name is deleted before the new folder is created.
        runCMDInScript(getTmpExportDirectoryName, Seq(rmZipCMD, dirCMD), logUtil)

        val directory = sys.env.getOrElse(exportEnv, throw new Exception("EXPORT_DIRECTORY is not in .env")) +s"tmp/$tmpFolderName/"

        idsDeclaration.foreach(id => {
          exportType match {
            case "empty" => createEmptyDeclaration(id, Some(directory))
            case "synthetic" => createSynthese(id, Some(directory))
            case "notification" => createNotifEdition(id, Some(directory))(jobId)
            case _ => logUtil.error("Incorrect export type, should be empty or synthetic :\n")
          }
        })

        val zipCMD: String = s"zip -r $tmpFolderName.zip $tmpFolderName"

        val rmCMD: String = s"rm -r $tmpFolderName"

        // The archive name is returned inside {"name": ...}; the folder itself is deleted.
        runCMDInScript(getTmpExportDirectoryName, Seq(zipCMD, rmCMD), logUtil)

        Json.obj("name" -> s"$tmpFolderName.zip").toString()

      }
    )
  }

  /**
   * Renders the notification for one declaration. The year given to the report comes from the
   * third tuple element returned by getNotif.
   */
  def createNotifEdition(idDeclaration: Long, path: Option[String])(implicit jobId: Long) : (String, EditionNotif) = {

    val modelsDirectoryPath = sys.env.getOrElse(modelsEnv,throw new Exception("MODELS_DIRECTORY is not in .env"))

    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception("EDITION_DIRECTORY is not in .env"))

    val fileNameJasper = modelsDirectoryPath + "notification/AGRI/main.jasper"

    // The job id is passed explicitly, forwarding it to the notification service.
    val notif = notifEdition.getNotif(idDeclaration)(jobId)

    val targetName = notif._2

    val editionNotif = notif._1

    val year = notif._3

    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName

    }

    // collapse doubled backslashes produced by the JSON serialisation
    val notifJsonString = Json.toJson(editionNotif).toString().replace("\\\\", "\\")

    val targetStream = new ByteArrayInputStream(notifJsonString.getBytes("UTF-8"))

    val jsonDataSource = new JsonDataSource(targetStream)

    val params = new util.HashMap[String, Object]()
    params.put("YEAR", Int.box(year))


    val jasperPrint = JasperFillManager.fillReport(fileNameJasper, params, jsonDataSource)

    val file = new File(outFile)

    val outputStream = new FileOutputStream(file)

    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream) finally outputStream.close()

    ("EDITION/" + targetName, editionNotif)

  }

  /**
   * Overload keyed by exploitation and year. Here the YEAR parameter is the argument itself, since
   * getNotif's tuple is read only for the data and the file name.
   */
  def createNotifEdition(idExploitation: Long, year: Int, path: Option[String]) : (String, EditionNotif) = {

    val modelsDirectoryPath = sys.env.getOrElse(modelsEnv,throw new Exception("MODELS_DIRECTORY is not in .env"))

    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception("EDITION_DIRECTORY is not in .env"))

    val fileNameJasper = modelsDirectoryPath + "notification/AGRI/main.jasper"

    // Unlike the declaration overload, this call takes no job id.
    val notif = notifEdition.getNotif(idExploitation, year)

    val targetName = notif._2

    val editionNotif = notif._1

    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName

    }

    // collapse doubled backslashes produced by the JSON serialisation
    val notifJsonString = Json.toJson(editionNotif).toString().replace("\\\\", "\\")

    val targetStream = new ByteArrayInputStream(notifJsonString.getBytes("UTF-8"))

    val jsonDataSource = new JsonDataSource(targetStream)

    val params = new util.HashMap[String, Object]()
    params.put("YEAR", Int.box(year))

    val jasperPrint = JasperFillManager.fillReport(fileNameJasper, params, jsonDataSource)

    val file = new File(outFile)

    val outputStream = new FileOutputStream(file)

    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream) finally outputStream.close()

    ("EDITION/" + targetName, editionNotif)

  }

}
