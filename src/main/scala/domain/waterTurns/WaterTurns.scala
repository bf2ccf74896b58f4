/*
 * Converts weekly water-turn records between database rows and JSON. The case class holds optional
 * ids, seven day strings, a comment, a slot id and a year. The companion gives an anorm RowParser
 * that reads them by column position, and a Play JSON Format. The Format checks each key on its
 * own, gathers every failure into one error, and builds the record only when no key failed.
 * Writing leaves out each key whose value is None.
 */
package domain.waterTurns

import ai.x.play.json.JsLookupResultExtensions
import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{JsonValidationError => ValidationError}
import play.api.libs.json._

import java.io.{PrintWriter, StringWriter}

/**
 * Every field is an Option, so a NULL column or an absent JSON key never stops a record from being
 * built; it just leaves that field as None.
 */
case class WaterTurns(id: Option[Long],
                      idExploitation: Option[Long],
                      idInstallation: Option[Long],
                      idMat: Option[Long],
                      day1: Option[String],
                      day2: Option[String],
                      day3: Option[String],
                      day4: Option[String],
                      day5: Option[String],
                      day6: Option[String],
                      day7: Option[String],
                      comment: Option[String],
                      idSlot: Option[Long],
                      year: Option[Int])

object WaterTurns {

  // Columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[WaterTurns] = {
    // The numbers are anorm's 1-based column indexes. get of an Option type gives None for SQL
    // NULL. Adding a field needs a new index here and a new name in the pattern below, in the same
    // place.
    get[Option[Long]](1) ~
    get[Option[Long]](2) ~
    get[Option[Long]](3) ~
    get[Option[Long]](4) ~
    get[Option[String]](5) ~
    get[Option[String]](6) ~
    get[Option[String]](7) ~
    get[Option[String]](8) ~
    get[Option[String]](9) ~
    get[Option[String]](10) ~
    get[Option[String]](11) ~
    get[Option[String]](12) ~
    get[Option[Long]](13) ~
    get[Option[Int]](14) map {
      // The ~ chain nests to the left, so this pattern must list exactly fourteen names, in the
      // same order as the getters above, or the match will not compile.
      case id ~ idExploitation ~ idInstallation ~ idMat ~ day1 ~ day2 ~ day3 ~ day4 ~ day5 ~ day6 ~ day7 ~ comment ~ idSlot ~ year =>
        WaterTurns(id, idExploitation, idInstallation, idMat, day1, day2, day3, day4, day5, day6, day7, comment, idSlot, year)
    }
  }

  /**
   * Written by hand instead of using a macro, so every field's error is reported with its own path
   * and a failing field does not stop the others from being checked.
   */
  implicit val format: Format[WaterTurns] = new Format[WaterTurns]{
    override def reads(json: JsValue): JsResult[WaterTurns] = {
      // A failed field reports the path resolution error first, if any
      val idOpt: JsResult[Option[Long]] = {
        val path = JsPath() \ "id"
        val resolved = path.asSingleJsResult(json)
        // validateAuto comes from the imported extension syntax. repath prefixes any error with
        // "/id", so the caller sees which key failed.
        val result = (json \ "id").validateAuto[Option[Long]].repath(path)
        (resolved, result) match {
          // A successful parse wins whatever the path lookup said. Otherwise flatMap returns the
          // lookup's error if it failed, and the parse error only when the lookup itself
          // succeeded.
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      // Each of the following blocks repeats the id block for one key, changing only the key name
      // and the target type.
      val idExploitationOpt: JsResult[Option[Long]] = {
        val path = JsPath() \ "idExploitation"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "idExploitation").validateAuto[Option[Long]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val idInstallationOpt: JsResult[Option[Long]] = {
        val path = JsPath() \ "idInstallation"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "idInstallation").validateAuto[Option[Long]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val idMatOpt: JsResult[Option[Long]] = {
        val path = JsPath() \ "idMat"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "idMat").validateAuto[Option[Long]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      // The day keys are read as plain strings. Any format inside them is not checked here.
      val day1Opt: JsResult[Option[String]] = {
        val path = JsPath() \ "day1"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "day1").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val day2Opt: JsResult[Option[String]] = {
        val path = JsPath() \ "day2"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "day2").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val day3Opt: JsResult[Option[String]] = {
        val path = JsPath() \ "day3"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "day3").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val day4Opt: JsResult[Option[String]] = {
        val path = JsPath() \ "day4"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "day4").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val day5Opt: JsResult[Option[String]] = {
        val path = JsPath() \ "day5"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "day5").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val day6Opt: JsResult[Option[String]] = {
        val path = JsPath() \ "day6"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "day6").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val day7Opt: JsResult[Option[String]] = {
        val path = JsPath() \ "day7"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "day7").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val commentOpt: JsResult[Option[String]] = {
        val path = JsPath() \ "comment"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "comment").validateAuto[Option[String]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      val idSlotOpt: JsResult[Option[Long]] = {
        val path = JsPath() \ "idSlot"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "idSlot").validateAuto[Option[Long]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }
      // Read as Int rather than Long, matching the parser's getter for column 14.
      val yearOpt: JsResult[Option[Int]] = {
        val path = JsPath() \ "year"
        val resolved = path.asSingleJsResult(json)
        val result = (json \ "year").validateAuto[Option[Int]].repath(path)
        (resolved, result) match {
          case (_, JsSuccess(_, _)) => result
          case _ => resolved.flatMap(_ => result)
        }
      }

      // JsError.errors is a sequence of (path, messages) pairs. Flattening them from every failed
      // field lets one response list all bad keys together. For example, if "id" and "year" both
      // hold wrong types, both paths appear.
      val errors = Seq(idOpt, idExploitationOpt, idInstallationOpt, idMatOpt, day1Opt, day2Opt, day3Opt, day4Opt, day5Opt, day6Opt, day7Opt, commentOpt, idSlotOpt, yearOpt).collect{case err:JsError => err.errors}.flatten
      if (errors.isEmpty) {
        // An empty error list means all fourteen results are JsSuccess, so each .get below returns
        // its value instead of throwing.
        try {
          JsSuccess(WaterTurns(
            idOpt.get,
            idExploitationOpt.get,
            idInstallationOpt.get,
            idMatOpt.get,
            day1Opt.get,
            day2Opt.get,
            day3Opt.get,
            day4Opt.get,
            day5Opt.get,
            day6Opt.get,
            day7Opt.get,
            commentOpt.get,
            idSlotOpt.get,
            yearOpt.get
          ))
        } catch {
          // An IllegalArgumentException raised while building the record becomes a JsError rather
          // than escaping from reads. Its message is the full stack trace, and the exception is
          // kept as the error argument.
          case e: IllegalArgumentException =>
            // printStackTrace writes into the StringWriter through the PrintWriter, so sw.toString
            // holds the whole trace as text.
            val sw = new StringWriter
            val pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            JsError(ValidationError(sw.toString, e))
        }
      }
      else JsError(errors)
    }

    // Json.toJson on a None gives JsNull, and the final filter drops those pairs, so absent fields
    // are left out of the object instead of written as null. For example, a record with only id =
    // Some(3) writes {"id":3}.
    override def writes(obj: WaterTurns): JsObject = JsObject(Seq[(String, JsValue)](
      "id" -> Json.toJson(obj.id),
      "idExploitation" -> Json.toJson(obj.idExploitation),
      "idInstallation" -> Json.toJson(obj.idInstallation),
      "idMat" -> Json.toJson(obj.idMat),
      "day1" -> Json.toJson(obj.day1),
      "day2" -> Json.toJson(obj.day2),
      "day3" -> Json.toJson(obj.day3),
      "day4" -> Json.toJson(obj.day4),
      "day5" -> Json.toJson(obj.day5),
      "day6" -> Json.toJson(obj.day6),
      "day7" -> Json.toJson(obj.day7),
      "comment" -> Json.toJson(obj.comment),
      "idSlot" -> Json.toJson(obj.idSlot),
      "year" -> Json.toJson(obj.year)
    ).filterNot(t => (t._2 == JsNull)))

  }

}
