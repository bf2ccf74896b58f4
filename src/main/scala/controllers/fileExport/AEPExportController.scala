/*
 * Answers an AEP model-file export message. The JSON is validated as a ModelExportInput, and the
 * installation is looked up among those returned by aepDao.getAEP. A bookmark map is filled from
 * the installation and its city, and ModelFileExportController builds the file for the model's
 * extension. Every branch replies with a JSON string: a file object with Base64 content, error 400
 * for invalid input, or error 404 when the installation or the extension is missing.
 */
package controllers.fileExport

import javax.inject.Inject

import dao.itf.AEPDao
import domain.modelExport.{ModelExportInput, StationModelExport}
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.rabbitmq.util.LogUtil
import model.bookmark.{BookmarksEnum, MapOfBookmarks}
import play.api.libs.json._

import scala.util.{Failure, Success, Try}

/** Fills a Word or Excel model with the AEP installation whose id is stationId; replies as ModelFileExportController.export. */
class AEPExportController @Inject()(implicit logUtil: LogUtil, aepDao: AEPDao, cityDao: CityDao,
                                    modelFileExportController: ModelFileExportController) {

  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[ModelExportInput].fold(
      error => {
        logUtil.error(s"Error validate message for AEP export with file model : $error")
        Json.obj("error" -> 400).toString()
      },
      input => (aepDao.getAEP().find(_.id.toString == input.stationId), modelFileExportController.getExtension(input)) match {
        case (Some(aep), Some(extension)) =>
          // An installation without a code gets an empty string, so its CODE_STATION bookmark is
          // empty rather than absent.
          val station = StationModelExport(aep.id, aep.code.getOrElse(""), aep.name, input.stationType, aep.townCode, aep.x, aep.y)
          val m = new MapOfBookmarks
          m.init()
          m.add(BookmarksEnum.CODE_STATION, station.code)
          m.add(BookmarksEnum.NOM_STATION, station.name)
          m.add(BookmarksEnum.C_COMMUNE, station.townCode)
          m.add(BookmarksEnum.COORDONNEE_X, station.xCoordinate)
          m.add(BookmarksEnum.COORDONNEE_Y, station.yCoordinate)
          // The city name bookmark is added only when the installation has a town code and cityDao
          // finds a city for it.
          station.townCode.flatMap(cityDao.get).foreach(c => m.add(BookmarksEnum.COMMUNE, c.name))
          // The .get inside Try sends both a thrown exception and an empty or failed result from
          // getContentByExtension to the Failure branch.
          val content = Try(modelFileExportController.getContentByExtension(input, station, extension, m, None, None).get) match {
            case Success(result) => new String(java.util.Base64.getEncoder.encode(result))
            // A generation failure still answers with a file object, carrying the model's file
            // name and empty content, not an error code.
            case Failure(err) =>
              logUtil.error(s"Error during AEP model file generation : ${err.getMessage}")
              logUtil.printError(err)
              ""
          }
          Json.obj("file" -> Json.obj("filename" -> input.filenameModelExport, "content" -> content)).toString()
        case _ =>
          logUtil.error(s"No AEP installation ${input.stationId} or no model extension in ${input.filenameModelExport}")
          Json.obj("error" -> 404).toString()
      }
    )
  }
}
