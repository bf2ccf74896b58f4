/*
 * Converts breakdown survey records between JSON and database rows. The companion's Format writes
 * a record as a JSON object with its empty optional fields left out. It reads a record back field
 * by field, collecting every field's errors before it builds the value. An anorm row parser builds
 * the same record from eight positional result columns. The reader, the writer and the parser each
 * list the fields in constructor order, so a change to the case class must be made in all three,
 * and a separate reader pulls an integer id from a JSON object.
 */
package domain.survey

import java.io.{PrintWriter, StringWriter}

import anorm.SqlParser._
import play.api.libs.json.{JsonValidationError => ValidationError}
import play.api.libs.json.Reads._
import play.api.libs.json._
import anorm._
import ai.x.play.json.JsLookupResultExtensions

/**
 * Only survey is required; every other field may be absent in JSON or null in a row and then holds
 * None.
 */
case class BreakdownSurvey(
                            survey: String,
                            idUge: Option[String],
                            nameUge: Option[String],
                            idSubUge: Option[String],
                            nameSubUge: Option[String],
                            samplesType: Option[String],
                            requestedVolume: Option[Double],
                            capacity: Option[Double]
                          )

object BreakdownSurvey {
  implicit val breakdownSurveyFormat: Format[BreakdownSurvey] = new Format[BreakdownSurvey]{
    // Each None serialises to JsNull and is dropped by the filter, so a record with only survey
    // set writes as an object with the single survey key; survey is a String and is never dropped.
    def writes(obj: BreakdownSurvey): JsObject = JsObject(
      Seq(
        "survey" -> Json.toJson(obj.survey),
        "idUge" -> Json.toJson(obj.idUge),
        "nameUge" -> Json.toJson(obj.nameUge),
        "idSubUge" -> Json.toJson(obj.idSubUge),
        "nameSubUge" -> Json.toJson(obj.nameSubUge),
        "samplesType" -> Json.toJson(obj.samplesType),
        "requestedVolume" -> Json.toJson(obj.requestedVolume),
        "capacity" -> Json.toJson(obj.capacity)
      ).filterNot(field => field._2 == JsNull)
    )

    // Each of the eight fields goes through the same lookup, validate and fallback steps, and no
    // failure stops the others, so one call reports every failing field at once.
    def reads(json: JsValue): JsResult[BreakdownSurvey] = {
      val surveyLookup = json \ "survey"
      val surveyPath: JsPath = JsPath \ "survey"
      // The resolved result succeeds only when the key exists at this path; it is used below only
      // to choose which error is reported on failure.
      val surveyResolved = surveyPath.asSingleJsResult(json)
      // Both match arms run the same validation, so whether the key is defined does not change
      // this result.
      val surveyResult: JsResult[String] = (surveyLookup match {
        case _: JsDefined => surveyLookup.validateAuto[String].repath(surveyPath)
        case _ => surveyLookup.validateAuto[String].repath(surveyPath)
      })
      // On failure, a missing key yields the path-lookup error from surveyResolved, while a
      // present but invalid value yields the validation error from surveyResult, repathed to
      // /survey.
      val surveyValue = surveyResult match {
        case s: JsSuccess[String] => s
        case _ => surveyResolved.flatMap { _ => surveyResult }
      }

      val idUgeLookup = json \ "idUge"
      val idUgePath: JsPath = JsPath \ "idUge"
      val idUgeResolved = idUgePath.asSingleJsResult(json)
      val idUgeResult: JsResult[Option[String]] = (idUgeLookup match {
        case _: JsDefined => idUgeLookup.validateAuto[Option[String]].repath(idUgePath)
        case _ => idUgeLookup.validateAuto[Option[String]].repath(idUgePath)
      })
      val idUgeValue = idUgeResult match {
        case s: JsSuccess[Option[String]] => s
        case _ => idUgeResolved.flatMap { _ => idUgeResult }
      }

      val nameUgeLookup = json \ "nameUge"
      val nameUgePath: JsPath = JsPath \ "nameUge"
      val nameUgeResolved = nameUgePath.asSingleJsResult(json)
      val nameUgeResult: JsResult[Option[String]] = (nameUgeLookup match {
        case _: JsDefined => nameUgeLookup.validateAuto[Option[String]].repath(nameUgePath)
        case _ => nameUgeLookup.validateAuto[Option[String]].repath(nameUgePath)
      })
      val nameUgeValue = nameUgeResult match {
        case s: JsSuccess[Option[String]] => s
        case _ => nameUgeResolved.flatMap { _ => nameUgeResult }
      }

      val idSubUgeLookup = json \ "idSubUge"
      val idSubUgePath: JsPath = JsPath \ "idSubUge"
      val idSubUgeResolved = idSubUgePath.asSingleJsResult(json)
      val idSubUgeResult: JsResult[Option[String]] = (idSubUgeLookup match {
        case _: JsDefined => idSubUgeLookup.validateAuto[Option[String]].repath(idSubUgePath)
        case _ => idSubUgeLookup.validateAuto[Option[String]].repath(idSubUgePath)
      })
      val idSubUgeValue = idSubUgeResult match {
        case s: JsSuccess[Option[String]] => s
        case _ => idSubUgeResolved.flatMap { _ => idSubUgeResult }
      }

      val nameSubUgeLookup = json \ "nameSubUge"
      val nameSubUgePath: JsPath = JsPath \ "nameSubUge"
      val nameSubUgeResolved = nameSubUgePath.asSingleJsResult(json)
      val nameSubUgeResult: JsResult[Option[String]] = (nameSubUgeLookup match {
        case _: JsDefined => nameSubUgeLookup.validateAuto[Option[String]].repath(nameSubUgePath)
        case _ => nameSubUgeLookup.validateAuto[Option[String]].repath(nameSubUgePath)
      })
      val nameSubUgeValue = nameSubUgeResult match {
        case s: JsSuccess[Option[String]] => s
        case _ => nameSubUgeResolved.flatMap { _ => nameSubUgeResult }
      }

      val samplesTypeLookup = json \ "samplesType"
      val samplesTypePath: JsPath = JsPath \ "samplesType"
      val samplesTypeResolved = samplesTypePath.asSingleJsResult(json)
      val samplesTypeResult: JsResult[Option[String]] = (samplesTypeLookup match {
        case _: JsDefined => samplesTypeLookup.validateAuto[Option[String]].repath(samplesTypePath)
        case _ => samplesTypeLookup.validateAuto[Option[String]].repath(samplesTypePath)
      })
      val samplesTypeValue = samplesTypeResult match {
        case s: JsSuccess[Option[String]] => s
        case _ => samplesTypeResolved.flatMap { _ => samplesTypeResult }
      }

      val requestedVolumeLookup = json \ "requestedVolume"
      val requestedVolumePath: JsPath = JsPath \ "requestedVolume"
      val requestedVolumeResolved = requestedVolumePath.asSingleJsResult(json)
      val requestedVolumeResult: JsResult[Option[Double]] = (requestedVolumeLookup match {
        case _: JsDefined => requestedVolumeLookup.validateAuto[Option[Double]].repath(requestedVolumePath)
        case _ => requestedVolumeLookup.validateAuto[Option[Double]].repath(requestedVolumePath)
      })
      val requestedVolumeValue = requestedVolumeResult match {
        case s: JsSuccess[Option[Double]] => s
        case _ => requestedVolumeResolved.flatMap { _ => requestedVolumeResult }
      }

      val capacityLookup = json \ "capacity"
      val capacityPath: JsPath = JsPath \ "capacity"
      val capacityResolved = capacityPath.asSingleJsResult(json)
      val capacityResult: JsResult[Option[Double]] = (capacityLookup match {
        case _: JsDefined => capacityLookup.validateAuto[Option[Double]].repath(capacityPath)
        case _ => capacityLookup.validateAuto[Option[Double]].repath(capacityPath)
      })
      val capacityValue = capacityResult match {
        case s: JsSuccess[Option[Double]] => s
        case _ => capacityResolved.flatMap { _ => capacityResult }
      }

      // Error lists from all failing fields are merged, so a bad survey together with a bad
      // capacity gives one JsError holding entries for both paths.
      val errors = Seq(surveyValue,idUgeValue,nameUgeValue,idSubUgeValue,nameSubUgeValue,samplesTypeValue,requestedVolumeValue,capacityValue).collect{ case JsError(e) => e }.flatten

      errors.isEmpty match {
        case true =>
          try {
            // This branch runs only when errors is empty, meaning all eight results are JsSuccess,
            // so none of these get calls can throw for a missing value.
            JsSuccess(BreakdownSurvey(surveyValue.get,idUgeValue.get,nameUgeValue.get,idSubUgeValue.get,nameSubUgeValue.get,samplesTypeValue.get,requestedVolumeValue.get,capacityValue.get))
          } catch {
            // An IllegalArgumentException raised while building the record is returned as a
            // JsError rather than escaping reads; its message is the full stack trace text and the
            // exception itself is kept as the error argument.
            case iae: IllegalArgumentException =>
              val sw = new StringWriter
              val pw = new PrintWriter(sw)
              iae.printStackTrace(pw)
              JsError(ValidationError(sw.toString, iae))
          }
        // Only the collected field errors are returned; no partial record is built.
        case false => JsError(errors)
      }
    }
  }

  // Columns are read by position
  val parser: RowParser[BreakdownSurvey] = {
      // Anorm numbers columns from 1. Column 1 must hold a non-null string, columns 2 to 8 map SQL
      // null to None, and the column order must match the constructor arguments below.
      get[String](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[Double]](7) ~
      get[Option[Double]](8) map {
      case survey ~ idUge ~ nameUge ~ idSubUge ~ nameSubUge ~ samplesType ~ requestedVolume ~ capacity =>
        BreakdownSurvey(survey,idUge,nameUge,idSubUge,nameSubUge,samplesType,requestedVolume,capacity)
    }
  }

  /**
   * Reads a required integer from the top-level id key, independently of the format above; it
   * fails if id is missing or not an integer.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
