/*
 * Converts a per-installation record of optional flow, area, volume and resource figures to and
 * from JSON and SQL rows. The JSON writer leaves out absent values. The reader checks every field
 * on its own so that all errors are reported together. The row parser reads columns by position in
 * field order.
 */
package domain.edition.agri.declaration

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{ JsObject, Json, _ }

case class EditionEmptyVolume(
    idInstallation: Long,
    flowAllowed: Option[Double] = None,
    irrigatedArea: Option[Double] = None,
    totalVolumeAllowed: Option[Double] = None,
    totalVolumeAllowedEtiage: Option[Double] = None,
    resourceOrFlow: Option[String] = None
)

object EditionEmptyVolume {
  implicit val format = new Format[EditionEmptyVolume] {
    // Json.toJson of None gives JsNull, and those pairs are filtered out, so a record with only
    // flowAllowed = Some(2.0) writes just idInstallation and flowAllowed.
    override def writes(obj: EditionEmptyVolume): JsObject = JsObject(
      Seq(
        "idInstallation"           -> Json.toJson(obj.idInstallation),
        "flowAllowed"              -> Json.toJson(obj.flowAllowed),
        "irrigatedArea"            -> Json.toJson(obj.irrigatedArea),
        "totalVolumeAllowed"       -> Json.toJson(obj.totalVolumeAllowed),
        "totalVolumeAllowedEtiage" -> Json.toJson(obj.totalVolumeAllowedEtiage),
        "resourceOrFlow"           -> Json.toJson(obj.resourceOrFlow)
      ).filterNot(
        _._2 == JsNull
      )
    )

    override def reads(json: JsValue): JsResult[EditionEmptyVolume] = {
      // Each field is read from the whole object independently. readNullable gives None for a
      // missing key or a null value, while a missing idInstallation fails.
      val fields = Seq(
        json.validate[Long]((JsPath \ "idInstallation").read[Long]),
        json.validate[Option[Double]]((JsPath \ "flowAllowed").readNullable[Double]),
        json.validate[Option[Double]]((JsPath \ "irrigatedArea").readNullable[Double]),
        json.validate[Option[Double]]((JsPath \ "totalVolumeAllowed").readNullable[Double]),
        json.validate[Option[Double]]((JsPath \ "totalVolumeAllowedEtiage").readNullable[Double]),
        json.validate[Option[String]]((JsPath \ "resourceOrFlow").readNullable[String])
      )
      // A missing idInstallation together with a string irrigatedArea yields two path errors, both
      // returned.
      val errors = fields.collect { case JsError(e) => e }.flatten
      if (errors.nonEmpty)
        JsError(errors)
      else {
        // Indices 0 to 5 must match the order of the Seq above, and the casts are needed because
        // the Seq's element type has lost the field types. get cannot throw here because any
        // JsError was returned above.
        try JsSuccess(
          EditionEmptyVolume(
            fields(0).get.asInstanceOf[Long],
            fields(1).get.asInstanceOf[Option[Double]],
            fields(2).get.asInstanceOf[Option[Double]],
            fields(3).get.asInstanceOf[Option[Double]],
            fields(4).get.asInstanceOf[Option[Double]],
            fields(5).get.asInstanceOf[Option[String]]
          )
        )
        catch {
          case e: IllegalArgumentException =>
            val sw = new java.io.StringWriter
            val pw = new java.io.PrintWriter(sw)
            e.printStackTrace(pw)
            JsError(play.api.libs.json.JsonValidationError(sw.toString, e))
        }
      }
    }
  }
  implicit val parser: RowParser[EditionEmptyVolume] = {
    // Positions are 1-based, so the query must select exactly these six columns in this order.
    get[Long](1) ~
      get[Option[Double]](2) ~
      get[Option[Double]](3) ~
      get[Option[Double]](4) ~
      get[Option[Double]](5) ~
      get[Option[String]](6) map {
      case idInstallation ~ flowAllowed ~ irrigatedArea ~ totalVolumeAllowed ~ totalVolumeAllowedEtiage ~ resourceOrFlow =>
        EditionEmptyVolume(
          idInstallation,
          flowAllowed,
          irrigatedArea,
          totalVolumeAllowed,
          totalVolumeAllowedEtiage,
          resourceOrFlow
        )
    }
  }
}
