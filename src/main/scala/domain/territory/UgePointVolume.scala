/*
 * Carries a record of optional text and numeric values, including several volume figures, and
 * converts it to and from JSON and from SQL result rows. Reads parses each of the thirteen keys
 * separately through a shared helper, collects every failure so they are reported together, and
 * builds the record only when none failed. Writes emits the same keys and leaves out those whose
 * value serialises to null. The row parser maps result columns one to thirteen by position onto
 * the constructor, apart from the JSON path.
 */
package domain.territory

import ai.x.play.json.JsLookupResultExtensions
import anorm.SqlParser._
import anorm._
import play.api.libs.json._

/**
 * Every field is an Option, so a result row whose thirteen columns are all null still yields an
 * instance with every field None.
 */
case class UgePointVolume(   code               : Option[String]
                            ,name               : Option[String]
                            ,city               : Option[String]
                            ,typePrel           : Option[Double]
                            ,nature             : Option[Double]
                            ,codeParcelle       : Option[String]
                            ,x                  : Option[Double]
                            ,y                  : Option[Double]
                            ,projection         : Option[Double]
                            ,requestedVolumes   : Option[Double]
                            ,attributedVolumes  : Option[Double]
                            ,authorizedVolumes  : Option[Double]
                            ,consumedVolumes    : Option[Double]
                          )

object UgePointVolume {
  // Reads an optional field; on failure, a path resolution error takes precedence over the validation error
  private[this] def field[A : Reads](json: JsValue, name: String) = {
    val lookup = json \ name
    val path = JsPath \ name
    // A failure here only matters when the field itself fails, since it decides which of the two
    // errors is reported.
    val resolved = path. asSingleJsResult (json)
    val result = lookup.validateAuto[Option[A]].repath(path)
    // When the key resolves, resolved succeeds and flatMap hands back the field's own error; when
    // it does not, resolved's failure is returned instead.
    if (result.isInstanceOf[JsSuccess[_]]) result else resolved.flatMap(_ => result)
  }
  implicit val format: Format[UgePointVolume] = new Format[UgePointVolume] {
    override def reads(json: JsValue): JsResult[UgePointVolume] = {
      val codeResult = field[String](json, "code")
      val nameResult = field[String](json, "name")
      val cityResult = field[String](json, "city")
      val typePrelResult = field[Double](json, "typePrel")
      val natureResult = field[Double](json, "nature")
      val codeParcelleResult = field[String](json, "codeParcelle")
      val xResult = field[Double](json, "x")
      val yResult = field[Double](json, "y")
      val projectionResult = field[Double](json, "projection")
      val requestedVolumesResult = field[Double](json, "requestedVolumes")
      val attributedVolumesResult = field[Double](json, "attributedVolumes")
      val authorizedVolumesResult = field[Double](json, "authorizedVolumes")
      val consumedVolumesResult = field[Double](json, "consumedVolumes")
      // Errors from all thirteen results are flattened into one sequence, so a caller sees every
      // bad key at once rather than only the first one met.
      val errors = Seq(
        codeResult, nameResult, cityResult, typePrelResult
        ,natureResult, codeParcelleResult, xResult, yResult, projectionResult
        ,requestedVolumesResult, attributedVolumesResult, authorizedVolumesResult
        ,consumedVolumesResult)
        .collect { case JsError(e) => e }
        .flatten
      if (errors.isEmpty) try {
        // Each .get below is reached only when errors is empty, which means every result is a
        // JsSuccess, so none of these calls throws.
        JsSuccess(new UgePointVolume(
          code = codeResult.get
          ,name = nameResult.get
          ,city = cityResult.get
          ,typePrel = typePrelResult.get
          ,nature = natureResult.get
          ,codeParcelle = codeParcelleResult.get
          ,x = xResult.get
          ,y = yResult.get
          ,projection = projectionResult.get
          ,requestedVolumes = requestedVolumesResult.get
          ,attributedVolumes = attributedVolumesResult.get
          ,authorizedVolumes = authorizedVolumesResult.get
          ,consumedVolumes = consumedVolumesResult.get
        ))
      } catch {
        // The printed stack trace becomes the validation message, and the exception itself is kept
        // as the message argument.
        case e: IllegalArgumentException =>
          val sw = new java.io.StringWriter
          val pw = new java.io.PrintWriter(sw)
          e.printStackTrace(pw)
          JsError(JsonValidationError(sw.toString, e))
      } else {
        JsError(errors)
      }
    }
    // Empty options are expected to serialise to JsNull, and the filter at the end drops those
    // entries, so absent values are omitted rather than written as null.
    override def writes(obj: UgePointVolume): JsObject = JsObject(Seq(
      "code" -> Json.toJson(obj.code)
      ,"name" -> Json.toJson(obj.name)
      ,"city" -> Json.toJson(obj.city)
      ,"typePrel" -> Json.toJson(obj.typePrel)
      ,"nature" -> Json.toJson(obj.nature)
      ,"codeParcelle" -> Json.toJson(obj.codeParcelle)
      ,"x" -> Json.toJson(obj.x)
      ,"y" -> Json.toJson(obj.y)
      ,"projection" -> Json.toJson(obj.projection)
      ,"requestedVolumes" -> Json.toJson(obj.requestedVolumes)
      ,"attributedVolumes" -> Json.toJson(obj.attributedVolumes)
      ,"authorizedVolumes" -> Json.toJson(obj.authorizedVolumes)
      ,"consumedVolumes" -> Json.toJson(obj.consumedVolumes)
    ).filterNot(_._2 == JsNull))
  }

  /**
   * Columns are read by 1-based position, not by name, so the query's select list must keep this
   * exact order: column 4 feeds typePrel, column 6 codeParcelle and column 13 consumedVolumes.
   */
  val parser: RowParser[UgePointVolume] = {
    (get[Option[String]](1)
      ~ get[Option[String]](2)
      ~ get[Option[String]](3)
      ~ get[Option[Double]](4)
      ~ get[Option[Double]](5)
      ~ get[Option[String]](6)
      ~ get[Option[Double]](7)
      ~ get[Option[Double]](8)
      ~ get[Option[Double]](9)
      ~ get[Option[Double]](10)
      ~ get[Option[Double]](11)
      ~ get[Option[Double]](12)
      ~ get[Option[Double]](13) map {
      // The ~ pattern takes the chain apart from left to right, so its order must match the get
      // calls above and the constructor's parameter order.
      case (code ~ name ~ city ~ typePrel ~ nature ~ codeParcelle ~ x ~ y ~ projection ~ requestedVolumes ~ attributedVolumes ~ authorizedVolumes ~ consumedVolumes) =>
        UgePointVolume(code, name, city, typePrel, nature, codeParcelle, x, y, projection, requestedVolumes, attributedVolumes, authorizedVolumes, consumedVolumes)
    })
  }
}
