/*
 * Converts a record of eight optional values (six strings, then two doubles) to and from JSON, and
 * builds it from SQL result rows. Reading parses every field on its own and reports the type
 * errors of all of them together. A field that is missing or null reads as None. Writing leaves
 * out every None field, so the JSON written by writes reads back to an equal value. The row parser
 * takes the values by column position, in the same order as the case class fields.
 */
package domain.territory

import anorm.SqlParser.get
import anorm.~
import play.api.libs.json.{JsonValidationError => ValidationError}
import play.api.libs.json._

import scala.language.postfixOps

case class UgeSamplerVolume(codification: Option[String],
                            sampler: Option[String],
                            city: Option[String],
                            phoneTel: Option[String],
                            mobile: Option[String],
                            email: Option[String],
                            requestedVolumes: Option[Double],
                            consumedVolumes: Option[Double])

object UgeSamplerVolume {

  implicit val format : Format[UgeSamplerVolume] = new Format[UgeSamplerVolume] {
    override def reads(json: JsValue): JsResult[UgeSamplerVolume] = {
      def parseOpt[A](name: String)(implicit r : Reads[A]) = (JsPath \ name).readNullable[A].reads(json)

      val results = Seq(
        parseOpt[String]("codification"),
        parseOpt[String]("sampler"),
        parseOpt[String]("city"),
        parseOpt[String]("phoneTel"),
        parseOpt[String]("mobile"),
        parseOpt[String]("email"),
        parseOpt[Double]("requestedVolumes"),
        parseOpt[Double]("consumedVolumes")
      )

      // Errors from every field are gathered before any result is built, so one bad input reports
      // all of its wrong fields at once, not just the first.
      val errors : Seq[(JsPath, Seq[ValidationError])] = results.collect { case JsError(e) => e } flatten

      if (errors isEmpty)
        try {
          // The indices and casts depend on the Seq order above matching the constructor order.
          // The get calls cannot fail here, because no error was found.
          JsSuccess(UgeSamplerVolume(
            results.head.get.asInstanceOf[Option[String]],
            results(1).get.asInstanceOf[Option[String]],
            results(2).get.asInstanceOf[Option[String]],
            results(3).get.asInstanceOf[Option[String]],
            results(4).get.asInstanceOf[Option[String]],
            results(5).get.asInstanceOf[Option[String]],
            results(6).get.asInstanceOf[Option[Double]],
            results(7).get.asInstanceOf[Option[Double]]
          ))
        }
        catch {
          // An IllegalArgumentException becomes a JsError at the root path, carrying the stack
          // trace text, so that reads returns an error result and does not throw.
          case ex : IllegalArgumentException =>
            val sw = new java.io.StringWriter()
            val pw = new java.io.PrintWriter(sw)
            ex.printStackTrace(pw)

            JsError(Seq(
              (JsPath(), Seq(ValidationError(sw.toString, ex)))
            ))
        }
      else {
        JsError(errors)
      }
    }

    // Entries that are JsNull are filtered out, so a None field is left out of the object rather
    // than written as null.
    override def writes(obj: UgeSamplerVolume): JsObject = JsObject(
      Seq(
        "codification" -> Json.toJson(obj.codification),
        "sampler" -> Json.toJson(obj.sampler),
        "city" -> Json.toJson(obj.city),
        "phoneTel" -> Json.toJson(obj.phoneTel),
        "mobile" -> Json.toJson(obj.mobile),
        "email" -> Json.toJson(obj.email),
        "requestedVolumes" -> Json.toJson(obj.requestedVolumes),
        "consumedVolumes" -> Json.toJson(obj.consumedVolumes)
      ).filterNot( _._2 == JsNull)
    )
  }

  /**
   * Columns 1 through 8 map to the fields in declaration order; a SQL NULL in any column gives
   * None.
   */
  val parser = {
    get[Option[String]](1) ~
    get[Option[String]](2) ~
    get[Option[String]](3) ~
    get[Option[String]](4) ~
    get[Option[String]](5) ~
    get[Option[String]](6) ~
    get[Option[Double]](7) ~
    get[Option[Double]](8) map {
      case codification ~ sampler ~ city ~ phoneTel ~ mobile ~ email ~ requestedVolumes ~ consumedVolumes =>
        UgeSamplerVolume(codification, sampler, city, phoneTel, mobile, email, requestedVolumes, consumedVolumes)
    }
  }
}
