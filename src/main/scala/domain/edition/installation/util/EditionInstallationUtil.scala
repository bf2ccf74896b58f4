/*
 * Helpers that turn optional Sandre codes into display text, look up code labels and references
 * through a SandreCodeDao, and build compressed-picture URLs. Extending Producer lets
 * compressPicture send a blocking RPC on the file routing key. DAO lookups send -1 as the code
 * when the value is absent.
 */
package domain.edition.installation.util

import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.daeau.referentials.sandreCode.model.SandreCode
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.FileRouting
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._

object EditionInstallationUtil extends Producer {

  def getSandreLabel(sandreCode: Option[SandreCode]): String =
    sandreCode match {
      case Some(sandreCode: SandreCode) => sandreCode.name
      case None => ""
    }

  def getSandreLabelAndReference(sandreCode: Option[SandreCode]): String =
    sandreCode match {
      // A missing reference still keeps the separator, so a code named "Pump" with no reference
      // gives " - Pump".
      case Some(sandreCode: SandreCode) => sandreCode.reference.getOrElse("") + " - "+ sandreCode.name
      case None => ""
    }

  def compressPicture(name: String): String =
    // Blocks the calling thread for up to two minutes; Await.result rethrows on timeout or when
    // the RPC future fails.
    Await.result(
      sendRPC[String](FileRouting.FILE_GET_URL_COMPRESS_PICTURE, Json.obj(
        "name" -> name,
        "tx" -> 0.1
      ).toString), 2 minutes
    )

  def getPicturesUrl(pictureName: String): String = {
    val applicationUrl = if(System.getenv("APPLICATION_URL") == null) "https://app.example" else System.getenv("APPLICATION_URL")
    // An empty APPLICATION_URL gives an empty prefix, so the result is relative.
    val envPictureDirectory: String  = if (applicationUrl == null || applicationUrl.length <= 0) {
      ""
    } else if (applicationUrl.charAt(applicationUrl.length - 1).toString == "/") {
      applicationUrl + "api/files/compressPicture/"
    } else {
      applicationUrl + "/api/files/compressPicture/"
    }
    envPictureDirectory + pictureName.replace(" ", "_") + "/taux/0.1"
  }

  def getEquipmentTypeName(sandreCodeDao : SandreCodeDao, typeInst: Option[Int], equipmentType: Option[Long]) : Option[String] = {

    equipmentType match {
      // The Long code is narrowed with toInt; a missing type or unknown code yields Some(""),
      // never None.
      case Some(equType) => sandreCodeDao.findByCode(getSandreType(typeInst), equType.toInt) match {
        case Some(equipType) => Some(equipType.name);
        case _ => Some("")
      }
      case _ => Some("")
    }
  }
  def getSandreType(typeInst: Option[Int]) : String = {
    if(typeInst.isDefined){
      // These type codes map to the AEP category and any other defined code maps to ASST; None
      // gives an empty category.
      if(typeInst.get == 0 || typeInst.get == 10 || typeInst.get == 11 || typeInst.get == 12 || typeInst.get == 13
        || typeInst.get == 14 || typeInst.get == 16 || typeInst.get == 17 || typeInst.get == 20){
        "EQUIPEMENTS.TYPE_AEP"
      } else {
        "EQUIPEMENTS.TYPE_ASST"
      }
    } else {
      ""
    }
  }

  def getSandreLabel(sandreCode: String, value: Option[Long])
                    (implicit sandreCodeDao:SandreCodeDao): Option[String] =
    sandreCodeDao.findByCode(sandreCode, value.map(_.intValue()).getOrElse(-1)).map(_.name)

  def getSandreRef(sandreCode: String, value: Option[Long])
                  (implicit sandreCodeDao: SandreCodeDao): Option[String] =
    sandreCodeDao.findByCode(sandreCode, value.map(_.intValue()).getOrElse(-1))
      .map(_.reference.getOrElse("0"))

  def getSandreLabelInt(sandreCode: String, value: Option[Int])
                    (implicit sandreCodeDao:SandreCodeDao): Option[String] =
    sandreCodeDao.findByCode(sandreCode, value.getOrElse(-1)).map(_.name)
}
