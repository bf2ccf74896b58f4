/*
 * Turns one SQL result row of analysis data into an AnalysisExcel and writes it out as JSON. The
 * parser reads 22 nullable columns in a fixed order and builds the case class by position.
 * analysisExcelWrites goes through the same fields, in the same order via unapply, under English
 * keys. codeStationRead separately pulls a string out of a JSON body.
 */
package model

import anorm.SqlParser.get
import anorm.~
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JsPath
import play.api.libs.json.Reads
import play.api.libs.json.Writes
import play.api.libs.json.Writes.StringWrites
import play.api.libs.json.Writes.DoubleWrites
import play.api.libs.json.JodaWrites._

/**
 * Every field is optional, so a NULL column or an absent value becomes None rather than failing.
 * The four threshold defaults only matter for callers using named arguments; the parser passes all
 * 22 by position.
 */
case class AnalysisExcel(startDate: Option[DateTime], parameterLabel: Option[String], unitLabel: Option[String], result: Option[Double], remarkCode: Option[String], qualification: Option[Double], status: Option[Double], remarkLabel: Option[String], qualificationLabel: Option[String], statusLabel: Option[String], threshold1: Option[String] = None, threshold2: Option[String] = None, threshold3: Option[String] = None, threshold4: Option[String] = None, 
		parameterCode: Option[String], unitCode: Option[String], symbolUnit: Option[String], methodCode: Option[String], methodLabel: Option[String], parameterGroupLabel: Option[String], parameterUnderGroupLabel: Option[String], supportCode: Option[String])

object AnalysisExcel {

  // Anorm row parser
  val parser = {
    // Each column is read as an Option, so SQL NULL yields None instead of a parse error. The
    // order of these columns must match the order of names in the case pattern below, which must
    // in turn match the constructor's parameter order.
    get[Option[DateTime]]("dateDebut")~
    get[Option[String]]("nomParametre")~
    get[Option[String]]("nomUnite")~
    get[Option[Double]]("resultat")~
    get[Option[String]]("codeRemarque")~
    get[Option[Double]]("codeQualification")~
    get[Option[Double]]("codeStatut")~
    get[Option[String]]("nomRemarque")~
    get[Option[String]]("nomQualification")~
    get[Option[String]]("nomStatut")~
    get[Option[String]]("seuil1")~
    get[Option[String]]("seuil2")~
    get[Option[String]]("seuil3")~
    get[Option[String]]("seuil4")~
    get[Option[String]]("codeParametre")~
    get[Option[String]]("codeUnite")~
    get[Option[String]]("symboleUnite")~
    get[Option[String]]("codeMethode")~
    get[Option[String]]("nomMethode")~
    get[Option[String]]("nomGroupeParametre")~
    get[Option[String]]("nomSousGroupeParametre")~
    get[Option[String]]("codeSupport") map {
      // Binding is purely positional: swapping two same-typed columns here, such as seuil1 and
      // seuil2, compiles but silently swaps the values.
      case startDate~parameterLabel~unitLabel~result~remarkCode~qualification~status~remarkLabel~qualificationLabel~statusLabel~threshold1~threshold2~threshold3~threshold4~parameterCode~unitCode~symbolUnit~methodCode~methodLabel~parameterGroupLabel~parameterUnderGroupLabel~supportCode => AnalysisExcel(startDate, parameterLabel, unitLabel, result, remarkCode, qualification, status, remarkLabel, qualificationLabel, statusLabel, threshold1, threshold2, threshold3, threshold4, parameterCode, unitCode, symbolUnit, methodCode, methodLabel, parameterGroupLabel, parameterUnderGroupLabel, supportCode)
    }
  }
  
  /**
   * Succeeds only when the JSON has a string at the top-level codebss key; otherwise the read
   * yields a JsError.
   */
  val codeStationRead: Reads[String] = (JsPath \ "codebss").read[String]

  /**
   * writeNullable leaves out the key entirely when a field is None. For example, a row whose
   * resultat is NULL produces JSON with no result key. The builder pairs each path with the tuple
   * from unapply by position, so the order here must follow the case class fields.
   */
  implicit val analysisExcelWrites: Writes[AnalysisExcel] = (
  	(JsPath \ "startDate").writeNullable[DateTime] and
  	(JsPath \ "parameterLabel").writeNullable[String] and
  	(JsPath \ "unitLabel").writeNullable[String] and
  	(JsPath \ "result").writeNullable[Double] and
  	(JsPath \ "remarkCode").writeNullable[String] and
  	(JsPath \ "qualification").writeNullable[Double] and
  	(JsPath \ "status").writeNullable[Double] and
  	(JsPath \ "remarkLabel").writeNullable[String] and
  	(JsPath \ "qualificationLabel").writeNullable[String] and
  	(JsPath \ "statusLabel").writeNullable[String] and
    (JsPath \ "threshold1").writeNullable[String] and
    (JsPath \ "threshold2").writeNullable[String] and
    (JsPath \ "threshold3").writeNullable[String] and
    (JsPath \ "threshold4").writeNullable[String] and
  	(JsPath \ "parameterCode").writeNullable[String] and
  	(JsPath \ "unitCode").writeNullable[String] and
  	(JsPath \ "symbolUnit").writeNullable[String] and
  	(JsPath \ "methodCode").writeNullable[String] and
  	(JsPath \ "methodLabel").writeNullable[String] and
  	(JsPath \ "parameterGroupLabel").writeNullable[String] and
  	(JsPath \ "parameterUnderGroupLabel").writeNullable[String] and
  	(JsPath \ "supportCode").writeNullable[String]
  )(unlift(AnalysisExcel.unapply))
}
