/*
 * Looks up irrigation types from the referential DAO and answers with JSON strings. A single
 * lookup by integer id can fail with status 400 when the id can't be read, or with 404 when no
 * type has that id.
 */
package controllers

import javax.inject.Inject

import fr.belrabex.daeau.agri_mobile.referencial.irrigations.itf.TypeIrrigationDao
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json.{JsValue, Json}
import fr.belrabex.utils.CommonReadUtil._

class IrrigationController @Inject()(typeIrrigationDao: TypeIrrigationDao, logUtil : LogUtil) {

  def getTypeIrrigation(message : JsValue) : String = {
    // Unlike the events controller, the validation errors are left out of this error message.
    message.validate[Int].fold(
      errors => ErrorUtil.getJsonError(logUtil, s"Can't validate id from path.", 400),
      idRead => {
        // The DAO returns an Option, so a missing id yields the 404 error string instead of an
        // exception.
        typeIrrigationDao.get(idRead) match {
          case Some(typeIrrigation: TypeIrrigation) =>
            Json.toJson(typeIrrigation).toString()
          case None =>
            ErrorUtil.getJsonError(logUtil, s"Can't find typeIrrigation.", 404)
        }
      }
    )
  }

  def getAllTypesIrrigations(message : JsValue) : String = {
    Json.toJson(typeIrrigationDao.getAll()).toString()
  }

}
