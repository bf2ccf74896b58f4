/*
 * Turns JSON request messages into exported CSV or spreadsheet files of agricultural exploitation
 * and survey data. Each handler validates the message with a Play JSON reader, loads rows from
 * AgriDao, usually puts a header row built from the matching domain type's getHeaders in front,
 * and renders everything through XLSorCSVExportController.exportFile. The bytes come back
 * Base64-encoded inside a JSON string of the form {"file":{"filename","extension","content"}}.
 * When validation fails, the error is logged and the string {"error":400} is returned instead of
 * throwing. The readers surveyAndIds, exploitationsAndType and idAndType are shared vals, and
 * idAndType serves five of the handlers.
 */
package controllers

import dao.itf.AgriDao
import domain._
import domain.agence.ExportAgencySurvey
import domain.output.{ExportContactsSurveyData, ExportSurveyConsoData}
import fr.belrabex.rabbitmq.util.LogUtil
import controllers.fileExport.XLSorCSVExportController
import fr.belrabex.daeau.export.ExportedData
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The database is taken implicitly and none of the handlers below refer to it by name, while
 * agriDao supplies the rows and xLSorCSVExportController produces the file bytes.
 */
class ExportAgriController @Inject()(implicit database: Database, logUtil: LogUtil, xLSorCSVExportController:
XLSorCSVExportController, agriDao: AgriDao) {
 def getExploitationsServices(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // The message is decoded with the implicit Reads for ServicesParameter, and its exportType
    // becomes both the renderer's format and the file extension.
    message.validate[ServicesParameter].fold(
      valid = { params =>
        val servicesData = agriDao.getExploitationsServices(params)
        // Only the exact string "csv" skips the header row, so "csv" exports the DAO rows as they
        // are, while any other value such as "xlsx" gets the getHeaders row as its first line.
        val data = if(params.exportType == "csv"){
          xLSorCSVExportController.exportFile(params.exportType, servicesData)
        } else {
          val header = ExportServiceData.getHeaders.map {d => ExportedData(Some(d))}
          xLSorCSVExportController.exportFile(params.exportType, header +: servicesData)
        }
        // The filename carries the calculation date, so exportType "xlsx" yields FACTEST_ followed
        // by the formatted date and ".xlsx". The Base64 output is plain ASCII, which is why
        // turning it into a String loses nothing.
        Json.obj("file" ->
          Json.obj(
            "filename"-> {"FACTEST_" + params.calculationDate.toString("YYYYMMddhhmmss") + "." + params.exportType},
            "extension"-> params.exportType,
            "content" -> new String(java.util.Base64.getEncoder.encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id : " + error)
        // A failure is reported in the returned body rather than through an exception, so callers
        // have to check for the "error" key.
        Json.obj("error" -> 400).toString()
      }
    )
  }

  // Reads an object such as {"id": 12, "params": {...}}, and both fields are required, so a
  // missing or mistyped one sends the handler down its invalid branch.
  val surveyAndIds = (
    (JsPath \ "id").read[Long] and
    (JsPath \ "params").read[ExportContactsSurveyParams]
    ).tupled

  def exportContactsSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // The reader is passed explicitly because Play has no implicit Reads for this tuple.
    message.validate[(Long, ExportContactsSurveyParams)](surveyAndIds).fold(
      valid = { read =>
        val idSurvey = read._1
        val params: ExportContactsSurveyParams = read._2
        // This is the only handler that hands the calling user to the DAO, along with the survey
        // id and the exploitation ids from params.
        val contactsSurveyData = agriDao.getContactsSurvey(idSurvey, params.idsExploitations, user)
        val header = ExportContactsSurveyData.getHeaders.map {d => ExportedData(Some(d))}
        val dataWithHeader = header +: contactsSurveyData
        // Here the format comes from params.typeFile, so a typeFile of "csv" produces the filename
        // "Export_Contacts_.csv".
        val data = xLSorCSVExportController.exportFile(params.typeFile, dataWithHeader)
        Json.obj("file" ->
          Json.obj(
            "filename"-> ("Export_Contacts_." + params.typeFile),
            "extension"-> params.typeFile,
            "content" -> new String(java.util.Base64.getEncoder.encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id survey or params : " + error)
        Json.obj("error" -> 400).toString()
      }
    )
  }

  // Unlike surveyAndIds, this reader expects typeFile at the top level of the message, next to the
  // params object and not inside it.
  val exploitationsAndType = (
    (JsPath \ "params").read[ExportConsoExploitationParams] and
    (JsPath \ "typeFile").read[String]
    ).tupled

  def exportConsosExploitations(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(ExportConsoExploitationParams, String)](exploitationsAndType).fold(
      valid = { read =>
        val params = read._1
        val typeFile = read._2
        // The rows are limited to the exploitation ids and the start and end dates taken from the
        // params.
        val consosExploitationsData = agriDao.getExploitationsConsos(params.idsExploitations, params.startDate, params.endDate)
        val header = ExportConsumptionExploitation.getHeaders.map {d => ExportedData(Some(d))}
        // Putting the header in front makes it the first row of the file, ahead of the DAO rows.
        val dataWithHeader = header +: consosExploitationsData
        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)
        Json.obj("file" ->
          Json.obj(
            "filename"-> ("Export_Exploitations_Consos_." + typeFile),
            "extension"-> typeFile,
            "content" -> new String(java.util.Base64.getEncoder.encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id survey or type: " + error)
        Json.obj("error" -> 400).toString()
      }
    )
  }

  // Reads {"id": Long, "typeFile": String}, where id is the survey id and typeFile picks both the
  // renderer format and the extension.
  val idAndType = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "typeFile").read[String]
    ).tupled

  // Exports the consumption rows of a single survey, with the ExportSurveyConsoData headers.
  def exportConsosSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      valid = { params =>
        val idSurvey = params._1
        val typeFile = params._2
        val consosSurveyData = agriDao.getExportSurveyConso(idSurvey)
        val header = ExportSurveyConsoData.getHeaders.map {d => ExportedData(Some(d))}
        val dataWithHeader = header +: consosSurveyData
        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)
        Json.obj("file" ->
          Json.obj(
            "filename"-> ("Export_Survey_Conso_." + typeFile),
            "extension"-> typeFile,
            "content" -> new String(java.util.Base64.getEncoder.encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id survey or type: " + error)
        Json.obj("error" -> 400).toString()
      }
    )
  }

  // Uses the same input as exportConsosSurvey but calls a separate DAO query,
  // getExportSurveyConsosAll, with ExportConsumptionSurvey headers.
  def exportConsosAllSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      valid = { params =>
        val idSurvey = params._1
        val typeFile = params._2
        val allConsosSurveyData = agriDao.getExportSurveyConsosAll(idSurvey)
        val header = ExportConsumptionSurvey.getHeaders.map {d => ExportedData(Some(d))}
        val dataWithHeader = header +: allConsosSurveyData
        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)
        Json.obj("file" ->
          Json.obj(
            "filename"-> ("Export_Survey_Conso_All_." + typeFile),
            "extension"-> typeFile,
            "content" -> new String(java.util.Base64.getEncoder.encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id survey or type: " + error)
        Json.obj("error" -> 400).toString()
      }
    )
  }

  // Exports the agency fee rows of a survey, and the filename holds spaces and an apostrophe, so
  // the consumer has to accept such names.
  def getExportAgencySurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      valid = { params =>
        val idSurvey = params._1
        val typeFile = params._2
        val agencySurveyData = agriDao.getExportAgencySurvey(idSurvey)
        val header = ExportAgencySurvey.getHeaders.map { d => ExportedData(Some(d))}
        val dataWithHeader = header +: agencySurveyData
        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)
        Json.obj("file" ->
          Json.obj(
            "filename"-> ("Suivi - Export Agence de l'Eau (redevances)." + typeFile),
            "extension"-> typeFile,
            "content" -> new String(java.util.Base64.getEncoder().encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id survey or type: " + error)
        Json.obj("error" -> 400).toString()
      }
    )
  }

  // Exports the actual-usage rows of a survey, and the filename contains a non-ASCII "é".
  def getExportSurveyUsagesReal(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](idAndType).fold(
      valid = { params =>
        val idSurvey = params._1
        val typeFile = params._2
        val usagesSurveyData = agriDao.getExportSurveyUsagesReal(idSurvey)
        val header = ExportSurveyUsagesReal.getHeaders.map {d => ExportedData(Some(d))}
        val dataWithHeader = header +: usagesSurveyData
        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)
        Json.obj("file" ->
          Json.obj(
            "filename"-> ("Suivi - Export usages réels bilan." + typeFile),
            "extension"-> typeFile,
            "content" -> new String(java.util.Base64.getEncoder.encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id survey or type: " + error)
        Json.obj("error" -> 400).toString()
      }
    )
  }

  // Exports the survey rows for points without usages, following the same validate, fetch, header
  // and encode steps as the other idAndType handlers.
  def getExportSurveyNoUses(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String)](idAndType).fold(
      valid = { params =>
        val idSurvey = params._1
        val typeFile = params._2
        val usagesSurveyData = agriDao.getExportSurveyNoUses(idSurvey)
        val header = ExportSurveyNoUses.getHeaders.map {d => ExportedData(Some(d))}
        val dataWithHeader = header +: usagesSurveyData
        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)
        Json.obj("file" ->
          Json.obj(
            "filename"-> ("Suivi - Export Bilan Points Sans Usages." + typeFile),
            "extension"-> typeFile,
            "content" -> new String(java.util.Base64.getEncoder.encode(data))
          )).toString()
      },
      invalid = { error =>
        logUtil.error("Error validate id survey or type: " + error)
        Json.obj("error" -> 400).toString()
      }
    )
  }
}
