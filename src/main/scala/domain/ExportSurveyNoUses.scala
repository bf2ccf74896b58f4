/*
 * Holds one survey export row whose eight fields are all optional, filled either from a SQL result
 * row through parser or from JSON through format. toExportData turns a row into eight cells whose
 * order must stay aligned with getHeaders. JSON reading checks every field on its own and gathers
 * all errors before building a row.
 */
package domain

import java.io.{PrintWriter, StringWriter}

import ai.x.play.json.{JsLookupResultExtensions, OptionValidationDispatcher}
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.belrabex.daeau.export.ExportedData
import play.api.libs.json.{JsonValidationError => ValidationError}
import play.api.libs.json._

case class ExportSurveyNoUses(codification: Option[String],
                              exploitationName: Option[String],
                              municipalityCode: Option[String],
                              municipalityName: Option[String],
                              year: Option[Int],
                              advancement: Option[String],
                              nbPointsUses: Option[Int],
                              nbPointsWithoutUsages: Option[Int]) {
  def toExportData(): Seq[ExportedData] = {
    // Cells follow the getHeaders order, so year comes first even though it is the fifth
    // constructor field. Advancement is always a present cell: a missing value becomes "", and
    // each "125" inside it becomes "100", so "125%" is exported as "100%".
    Seq (
      ExportedData(year.map(_.toString)),
      ExportedData(codification),
      ExportedData(exploitationName),
      ExportedData(municipalityCode),
      ExportedData(municipalityName),
      ExportedData(Some(advancement.getOrElse("").replace("125", "100"))),
      ExportedData(nbPointsUses.map(_.toString)),
      ExportedData(nbPointsWithoutUsages.map(_.toString))
    )
  }
}

object ExportSurveyNoUses {
  implicit val format = new Format[ExportSurveyNoUses] {
    // Keeps the field's own result when it is valid, otherwise the path lookup error takes precedence
    private def readField[T](json: JsValue, name: String)(implicit dispatcher: OptionValidationDispatcher[T]): JsResult[T] = {
      val path = JsPath \ name
      val resolved = path.asSingleJsResult(json)
      val result = (json \ name).validateAuto[T].repath(path)
      // A successful result is returned even when the key is absent, so an optional field may
      // simply be left out; the lookup error is only reported when validation itself failed.
      result match {
        case JsSuccess(_, _) => result
        case _ => resolved.flatMap(_ => result)
      }
    }

    override def reads(json: JsValue): JsResult[ExportSurveyNoUses] = {
      val codification = readField[Option[String]](json, "codification")
      val exploitationName = readField[Option[String]](json, "exploitationName")
      val municipalityCode = readField[Option[String]](json, "municipalityCode")
      val municipalityName = readField[Option[String]](json, "municipalityName")
      val year = readField[Option[Int]](json, "year")
      val advancement = readField[Option[String]](json, "advancement")
      val nbPointsUses = readField[Option[Int]](json, "nbPointsUses")
      val nbPointsWithoutUsages = readField[Option[Int]](json, "nbPointsWithoutUsages")
      // Errors from all eight fields are collected, so one bad field does not hide the others. An
      // empty list means every result is a JsSuccess, so the .get calls below cannot fail.
      Seq(codification, exploitationName, municipalityCode, municipalityName, year, advancement, nbPointsUses, nbPointsWithoutUsages).collect{case JsError(e) => e}.flatten match{
        case List() => try {
          JsSuccess(ExportSurveyNoUses(codification.get, exploitationName.get, municipalityCode.get, municipalityName.get, year.get, advancement.get, nbPointsUses.get, nbPointsWithoutUsages.get))
        } catch {
          // An IllegalArgumentException becomes a JsError whose message is the full stack trace
          // text.
          case e: IllegalArgumentException =>
            val sw = new StringWriter
            val pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            JsError(ValidationError(sw.toString, e))
        }
        case err => JsError(err)
      }
    }
    // None values serialize to JsNull and are filtered out, so absent fields are left out as keys
    // rather than written as nulls.
    override def writes(obj: ExportSurveyNoUses) = JsObject(Seq(
      "codification" -> Json.toJson(obj.codification),
      "exploitationName" -> Json.toJson(obj.exploitationName),
      "municipalityCode" -> Json.toJson(obj.municipalityCode),
      "municipalityName" -> Json.toJson(obj.municipalityName),
      "year" -> Json.toJson(obj.year),
      "advancement" -> Json.toJson(obj.advancement),
      "nbPointsUses" -> Json.toJson(obj.nbPointsUses),
      "nbPointsWithoutUsages" -> Json.toJson(obj.nbPointsWithoutUsages)
    ).filterNot(_._2 == JsNull ))
  }

  /**
   * Columns are read by index 1 to 8 in constructor order, which differs from the export order
   * because year is column 5 here.
   */
  val parser: RowParser[ExportSurveyNoUses] =
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[Int]](5) ~
      get[Option[String]](6) ~
      get[Option[Int]](7) ~
      get[Option[Int]](8) map {
      case codification ~
        exploitationName ~
        municipalityCode ~
        municipalityName ~
        year ~
        advancement ~
        nbPointsUses ~ nbPointsWithoutUsages =>
        ExportSurveyNoUses(codification, exploitationName, municipalityCode, municipalityName, year, advancement,
          nbPointsUses, nbPointsWithoutUsages)
    }

  /**
   * These eight headers match the cell order of toExportData one to one; reordering either one
   * shifts every exported column.
   */
  def getHeaders(): Seq[String] = {
    Seq("Année_Enquête", "Codification_Usager", "Nom_Usager", "Code_INSEE_Commune", "NOM_Commune", "Avancement",
      "Nb_Points_Utilises", "Nb_Points_Sans_Usages")
  }
}
