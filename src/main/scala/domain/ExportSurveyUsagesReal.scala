/*
 * Holds one flat export row of sixty optional values and moves it between three forms. An anorm
 * RowParser builds it from a SQL result row by column position, a hand-written Play JSON Format
 * reads and writes it key by key, and toExportData turns it into the cell sequence of an export.
 * getHeaders supplies that export's column titles, and nothing pairs a title with a cell by name,
 * only by position. The SQL column order, the constructor order and the export order are three
 * different orders. Adding or moving a field therefore means changing the case class, reads,
 * writes, parser, toExportData and getHeaders together.
 */
package domain

import java.io.{StringWriter, PrintWriter}

import ai.x.play.json.{JsLookupResultExtensions, OptionValidationDispatcher}
import play.api.libs.json.{JsonValidationError => ValidationError}
import play.api.libs.json._
import _root_.util.StringUtil
import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.export.ExportedData
/**
 * Every field is an Option, so a row with only some values filled in is valid at every stage. None
 * is what the parser produces for a SQL NULL, what is passed to ExportedData for an unset cell,
 * and what writes leaves out of the JSON object.
 */
case class ExportSurveyUsagesReal(surveyName : Option[String], year : Option[Int], codification : Option[String], exploitationName : Option[String],
                                  siret : Option[String], structureType : Option[String], point : Option[String], municipalityCode : Option[String],
                                  municipalityName : Option[String], location : Option[String], cadastralParcel : Option[String], parcel : Option[String],
                                  section :  Option[String], watershed : Option[String], idUge : Option[String], nameUge : Option[String],
                                  idUnderUge : Option[String], nameUnderUge : Option[String],  aquifer : Option[String], x : Option[Double],
                                  y : Option[Double], projectionType : Option[String], sampleType : Option[String], sampleNature : Option[String],
                                  actualStatus : Option[String], surveyStatus : Option[String], volumeAsked : Option[Double], volumeAttributed : Option[Double],
                                  volumeAttributedLowWater : Option[Double], volumeAuthorized : Option[Double], volumeAuthorizedLowWater : Option[Double],
                                  volumeAntiFreeze : Option[Double], volumeIrrig : Option[Double], volumeIrrigLowWater : Option[Double], volumeOthers : Option[Double], descriptionOthers : Option[String],
                                  pumps : Option[String], repPumps : Option[String], materielsPastYear : Option[String], repCounters : Option[String], lastIndexPastYear: Option[String],
                                  materielsJune : Option[String], indexJune : Option[String], materielsJuly : Option[String],
                                  indexJuly : Option[String], materielsAug : Option[String], indexAug : Option[String], materielsSept : Option[String],
                                  indexSept : Option[String], materielsOct : Option[String], indexOct : Option[String], lastMateriels : Option[String], lastIndex : Option[String],
                                  detentions : Option[String], detentionType : Option[String], tanks : Option[Double], comment : Option[String],
                                  workDepth : Option[Double], PAM : Option[Boolean], specificPrescriptions : Option[Boolean]) {

  /**
   * Builds the cells in the order of getHeaders, not constructor order: structureType comes before
   * exploitationName, PAM and specificPrescriptions follow point, and the detention fields sit
   * between projectionType and the statuses. Numbers become text through toString, so Some(1500.0)
   * turns into "1500.0". Only tanks and the nine volume fields also carry the "#,##0" pattern with
   * a "number" type; year, x, y and workDepth stay plain text. The two booleans go through
   * StringUtil.getBooleanYN. Moving one entry without moving its label in getHeaders puts every
   * later cell under the wrong title.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(surveyName), ExportedData(year.map(_.toString)), ExportedData(structureType), ExportedData(exploitationName),
    ExportedData(siret), ExportedData(codification), ExportedData(point), ExportedData(StringUtil.getBooleanYN(PAM)),
    ExportedData(StringUtil.getBooleanYN(specificPrescriptions)),
    ExportedData(sampleType), ExportedData(sampleNature), ExportedData(municipalityCode), ExportedData(municipalityName),
    ExportedData(location), ExportedData(cadastralParcel), ExportedData(parcel), ExportedData(section), ExportedData(watershed),
    ExportedData(idUge), ExportedData(nameUge), ExportedData(idUnderUge), ExportedData(nameUnderUge), ExportedData(aquifer), ExportedData(x.map(_.toString)),
    ExportedData(y.map(_.toString)), ExportedData(projectionType), ExportedData(detentions), ExportedData(detentionType), ExportedData(tanks.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(actualStatus), ExportedData(surveyStatus), ExportedData(volumeAsked.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeAttributed.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeAttributedLowWater.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeAuthorized.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeAuthorizedLowWater.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeAntiFreeze.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeIrrig.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeIrrigLowWater.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(volumeOthers.map(_.toString), format = Some("#,##0"), formatType = Some("number")),
    ExportedData(descriptionOthers), ExportedData(pumps), ExportedData(repPumps),
    ExportedData(materielsPastYear), ExportedData(repCounters), ExportedData(lastIndexPastYear),
    ExportedData(materielsJune), ExportedData(indexJune),
    ExportedData(materielsJuly),
    ExportedData(indexJuly), ExportedData(materielsAug), ExportedData(indexAug), ExportedData(materielsSept),
    ExportedData(indexSept), ExportedData(materielsOct), ExportedData(indexOct),
    ExportedData(lastMateriels),
    ExportedData(lastIndex), ExportedData(comment), ExportedData(workDepth.map(_.toString))
  )
}

/**
 * Companion that groups the JSON format, the positional SQL row parser and the export header
 * labels.
 */
object ExportSurveyUsagesReal {
  /**
   * Hand-written rather than derived, so each JSON key below is spelled out and must match the
   * field it feeds. reads reports every field's error at once instead of stopping at the first
   * one.
   */
  implicit val format: Format[ExportSurveyUsagesReal] = new Format[ExportSurveyUsagesReal] {
    // Keeps the field's value when it validates, otherwise reports the failure of resolving the path first
    def lookup[T](identifier: String, json: JsValue)(implicit dispatch: OptionValidationDispatcher[T]): JsResult[T] = {
      // Used both to test that the key resolves and to prefix error paths, so a failure on "year"
      // is reported at /year rather than at the root.
      val path = JsPath \ identifier
      // Only whether this succeeds matters; its resolved value is never read.
      val resolved = path.asSingleJsResult(json)
      // validateAuto decodes through the implicit OptionValidationDispatcher for T, so every
      // Option lookup in reads relies on that dispatcher for how an absent or null key is treated.
      // repath puts the field name in front of any error path the decode reports.
      val result = (json \ identifier).validateAuto[T].repath(path)
      (resolved, result) match {
        // A successful decode wins even when resolving the path failed, so whatever the dispatcher
        // accepts for a missing key is kept. The @unchecked silences the warning about matching on
        // the erased type T.
        case (_, success: JsSuccess[T @unchecked]) => success
        // flatMap on a failed resolve returns that resolve error, and on a successful resolve it
        // yields the decode error. For {"year": "abc"} the key resolves, the decode fails, and the
        // error returned is result's error at /year.
        case _ => resolved.flatMap(_ => result)
      }
    }

    // Looks up all sixty keys before checking any of them, so a document with three bad fields
    // yields one JsError carrying three entries. Keys in the input that are not listed here are
    // ignored.
    def reads(json: JsValue): JsResult[ExportSurveyUsagesReal] = {
      // Each val holds a JsResult, not a value. Its type parameter must match the constructor
      // field it feeds, since the .get calls below pass the results straight in.
      val surveyName = lookup[Option[String]]("surveyName", json)
      // year is the only Int field, so a JSON number with a fractional part or outside the Int
      // range fails here, with the error at /year.
      val year = lookup[Option[Int]]("year", json)
      val codification = lookup[Option[String]]("codification", json)
      val exploitationName = lookup[Option[String]]("exploitationName", json)
      val siret = lookup[Option[String]]("siret", json)
      val structureType = lookup[Option[String]]("structureType", json)
      val point = lookup[Option[String]]("point", json)
      val municipalityCode = lookup[Option[String]]("municipalityCode", json)
      val municipalityName = lookup[Option[String]]("municipalityName", json)
      val location = lookup[Option[String]]("location", json)
      val cadastralParcel = lookup[Option[String]]("cadastralParcel", json)
      val parcel = lookup[Option[String]]("parcel", json)
      val section = lookup[Option[String]]("section", json)
      val watershed = lookup[Option[String]]("watershed", json)
      val idUge = lookup[Option[String]]("idUge", json)
      val nameUge = lookup[Option[String]]("nameUge", json)
      val idUnderUge = lookup[Option[String]]("idUnderUge", json)
      val nameUnderUge = lookup[Option[String]]("nameUnderUge", json)
      val aquifer = lookup[Option[String]]("aquifer", json)
      val x = lookup[Option[Double]]("x", json)
      val y = lookup[Option[Double]]("y", json)
      val projectionType = lookup[Option[String]]("projectionType", json)
      val sampleType = lookup[Option[String]]("sampleType", json)
      val sampleNature = lookup[Option[String]]("sampleNature", json)
      val actualStatus = lookup[Option[String]]("actualStatus", json)
      val surveyStatus = lookup[Option[String]]("surveyStatus", json)
      val volumeAsked = lookup[Option[Double]]("volumeAsked", json)
      val volumeAttributed = lookup[Option[Double]]("volumeAttributed", json)
      val volumeAttributedLowWater = lookup[Option[Double]]("volumeAttributedLowWater", json)
      val volumeAuthorized = lookup[Option[Double]]("volumeAuthorized", json)
      val volumeAuthorizedLowWater = lookup[Option[Double]]("volumeAuthorizedLowWater", json)
      val volumeAntiFreeze = lookup[Option[Double]]("volumeAntiFreeze", json)
      val volumeIrrig = lookup[Option[Double]]("volumeIrrig", json)
      val volumeIrrigLowWater = lookup[Option[Double]]("volumeIrrigLowWater", json)
      val volumeOthers = lookup[Option[Double]]("volumeOthers", json)
      val descriptionOthers = lookup[Option[String]]("descriptionOthers", json)
      val pumps = lookup[Option[String]]("pumps", json)
      val repPumps = lookup[Option[String]]("repPumps", json)
      val materielsPastYear = lookup[Option[String]]("materielsPastYear", json)
      val repCounters = lookup[Option[String]]("repCounters", json)
      val lastIndexPastYear = lookup[Option[String]]("lastIndexPastYear", json)
      val materielsJune = lookup[Option[String]]("materielsJune", json)
      val indexJune = lookup[Option[String]]("indexJune", json)
      val materielsJuly = lookup[Option[String]]("materielsJuly", json)
      val indexJuly = lookup[Option[String]]("indexJuly", json)
      val materielsAug = lookup[Option[String]]("materielsAug", json)
      val indexAug = lookup[Option[String]]("indexAug", json)
      val materielsSept = lookup[Option[String]]("materielsSept", json)
      val indexSept = lookup[Option[String]]("indexSept", json)
      val materielsOct = lookup[Option[String]]("materielsOct", json)
      val indexOct = lookup[Option[String]]("indexOct", json)
      val lastMateriels = lookup[Option[String]]("lastMateriels", json)
      val lastIndex = lookup[Option[String]]("lastIndex", json)
      val detentions = lookup[Option[String]]("detentions", json)
      val detentionType = lookup[Option[String]]("detentionType", json)
      val tanks = lookup[Option[Double]]("tanks", json)
      val comment = lookup[Option[String]]("comment", json)
      val workDepth = lookup[Option[Double]]("workDepth", json)
      // The key is the capitalised "PAM", matching the field name; a lowercase "pam" key in the
      // input is not read.
      val PAM = lookup[Option[Boolean]]("PAM", json)
      val specificPrescriptions = lookup[Option[Boolean]]("specificPrescriptions", json)
      // Keeps only the failed lookups, in field order, and flattens them into (path, errors)
      // pairs; an empty result means all sixty succeeded. A lookup left out of this list would not
      // be checked before its .get below.
      val errors = Seq(surveyName, year, codification, exploitationName, siret, structureType, point, municipalityCode, municipalityName, location,
                        cadastralParcel, parcel, section, watershed, idUge, nameUge, idUnderUge, nameUnderUge, aquifer, x, y, projectionType, sampleType, sampleNature,
                        actualStatus, surveyStatus, volumeAsked, volumeAttributed, volumeAttributedLowWater, volumeAuthorized, volumeAuthorizedLowWater,
                        volumeAntiFreeze, volumeIrrig, volumeIrrigLowWater, volumeOthers, descriptionOthers, pumps, repPumps,
                        materielsPastYear, repCounters, lastIndexPastYear, materielsJune, indexJune, materielsJuly, indexJuly, materielsAug, indexAug, materielsSept,
                        indexSept, materielsOct, indexOct, lastMateriels, lastIndex, detentions, detentionType, tanks, comment, workDepth, PAM, specificPrescriptions)
          .collect { case e: JsError => e }
          .flatMap(_.errors)
      // Only IllegalArgumentException raised while building the success value is caught; any other
      // exception escapes reads.
      try {
        // The .get calls run only when errors is empty, which means every JsResult here is a
        // JsSuccess, so none of them can throw. The arguments follow constructor order, which
        // differs from the export order.
        if (errors.isEmpty) JsSuccess(new ExportSurveyUsagesReal(surveyName.get, year.get, codification.get, exploitationName.get, siret.get, structureType.get,
                                                                  point.get, municipalityCode.get, municipalityName.get, location.get, cadastralParcel.get,
                                                                  parcel.get, section.get, watershed.get, idUge.get, nameUge.get, idUnderUge.get, nameUnderUge.get, aquifer.get, x.get, y.get, projectionType.get,
                                                                    sampleType.get, sampleNature.get, actualStatus.get, surveyStatus.get, volumeAsked.get, volumeAttributed.get, volumeAttributedLowWater.get,
                                                                      volumeAuthorized.get, volumeAuthorizedLowWater.get, volumeAntiFreeze.get, volumeIrrig.get, volumeIrrigLowWater.get, volumeOthers.get, descriptionOthers.get,
                                                                      pumps.get, repPumps.get, materielsPastYear.get, repCounters.get, lastIndexPastYear.get,
                                                                      materielsJune.get, indexJune.get, materielsJuly.get, indexJuly.get, materielsAug.get,
                                                                      indexAug.get, materielsSept.get, indexSept.get, materielsOct.get, indexOct.get, lastMateriels.get, lastIndex.get,
                                                                      detentions.get, detentionType.get, tanks.get, comment.get, workDepth.get, PAM.get, specificPrescriptions.get))
                      else JsError(errors)
      } catch {
        // Turns the exception into a validation failure so callers get a JsError instead of a
        // thrown exception.
        case e: IllegalArgumentException =>
          val sw = new StringWriter()
          val pw = new PrintWriter(sw)
          e.printStackTrace(pw)
          // The error message is the whole printed stack trace, and the exception itself is kept
          // as the error's argument. A JsError built from a single ValidationError sits at the
          // root path, not under any field.
          JsError(ValidationError(sw.toString, e))
      }
    }

    // Writes one key per field, using the same names that reads looks up.
    def writes(obj: ExportSurveyUsagesReal): JsObject =
      // Json.toJson turns each None into JsNull, and the filter at the end drops those pairs. An
      // object with only surveyName set therefore becomes {"surveyName": "S1"}, with no null keys.
      JsObject(Seq(
        "surveyName" -> Json.toJson(obj.surveyName),
        "year" -> Json.toJson(obj.year),
        "codification" -> Json.toJson(obj.codification),
        "exploitationName" -> Json.toJson(obj.exploitationName),
        "siret" -> Json.toJson(obj.siret),
        "structureType" -> Json.toJson(obj.structureType),
        "point" -> Json.toJson(obj.point),
        "municipalityCode" -> Json.toJson(obj.municipalityCode),
        "municipalityName" -> Json.toJson(obj.municipalityName),
        "location" -> Json.toJson(obj.location),
        "cadastralParcel" -> Json.toJson(obj.cadastralParcel),
        "parcel" -> Json.toJson(obj.parcel),
        "section" -> Json.toJson(obj.section),
        "watershed" -> Json.toJson(obj.watershed),
        "idUge" -> Json.toJson(obj.idUge),
        "nameUge" -> Json.toJson(obj.nameUge),
        "idUnderUge" -> Json.toJson(obj.idUnderUge),
        "nameUnderUge" -> Json.toJson(obj.nameUnderUge),
        "aquifer" -> Json.toJson(obj.aquifer),
        "x" -> Json.toJson(obj.x),
        "y" -> Json.toJson(obj.y),
        "projectionType" -> Json.toJson(obj.projectionType),
        "sampleType" -> Json.toJson(obj.sampleType),
        "sampleNature" -> Json.toJson(obj.sampleNature),
        "actualStatus" -> Json.toJson(obj.actualStatus),
        "surveyStatus" -> Json.toJson(obj.surveyStatus),
        "volumeAsked" -> Json.toJson(obj.volumeAsked),
        "volumeAttributed" -> Json.toJson(obj.volumeAttributed),
        "volumeAttributedLowWater" -> Json.toJson(obj.volumeAttributedLowWater),
        "volumeAuthorized" -> Json.toJson(obj.volumeAuthorized),
        "volumeAuthorizedLowWater" -> Json.toJson(obj.volumeAuthorizedLowWater),
        "volumeAntiFreeze" -> Json.toJson(obj.volumeAntiFreeze),
        "volumeIrrig" -> Json.toJson(obj.volumeIrrig),
        "volumeIrrigLowWater" -> Json.toJson(obj.volumeIrrigLowWater),
        "volumeOthers" -> Json.toJson(obj.volumeOthers),
        "descriptionOthers" -> Json.toJson(obj.descriptionOthers),
        "pumps" -> Json.toJson(obj.pumps),
        "repPumps" -> Json.toJson(obj.repPumps),
        "materielsPastYear" -> Json.toJson(obj.materielsPastYear),
        "repCounters" -> Json.toJson(obj.repCounters),
        "lastIndexPastYear" -> Json.toJson(obj.lastIndexPastYear),
        "materielsJune" -> Json.toJson(obj.materielsJune),
        "indexJune" -> Json.toJson(obj.indexJune),
        "materielsJuly" -> Json.toJson(obj.materielsJuly),
        "indexJuly" -> Json.toJson(obj.indexJuly),
        "materielsAug" -> Json.toJson(obj.materielsAug),
        "indexAug" -> Json.toJson(obj.indexAug),
        "materielsSept" -> Json.toJson(obj.materielsSept),
        "indexSept" -> Json.toJson(obj.indexSept),
        "materielsOct" -> Json.toJson(obj.materielsOct),
        "indexOct" -> Json.toJson(obj.indexOct),
        "lastMateriels" -> Json.toJson(obj.lastMateriels),
        "lastIndex" -> Json.toJson(obj.lastIndex),
        "detentions" -> Json.toJson(obj.detentions),
        "detentionType" -> Json.toJson(obj.detentionType),
        "tanks" -> Json.toJson(obj.tanks),
        "comment" -> Json.toJson(obj.comment),
        "workDepth" -> Json.toJson(obj.workDepth),
        "PAM" -> Json.toJson(obj.PAM),
        "specificPrescriptions" -> Json.toJson(obj.specificPrescriptions)
      ).filterNot(_._2 == JsNull))
  }

  /**
   * Reads a result row by column position, 1 to 60, in constructor order, so the query feeding it
   * must select its columns in exactly that order; column names are never consulted. A NULL column
   * becomes None, and a column that cannot convert to the requested type makes the row fail to
   * parse.
   */
  val parser : RowParser[ExportSurveyUsagesReal] = {
    // Column 2 is read as an Int, columns 20, 21, 27 to 35, 56 and 58 as Doubles, 59 and 60 as
    // Booleans, and all others as Strings.
    get[Option[String]](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[Double]](20) ~
      get[Option[Double]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[Double]](27) ~
      get[Option[Double]](28) ~
      get[Option[Double]](29) ~
      get[Option[Double]](30) ~
      get[Option[Double]](31) ~
      get[Option[Double]](32) ~
      get[Option[Double]](33) ~
      get[Option[Double]](34) ~
      get[Option[Double]](35) ~
      get[Option[String]](36) ~
      get[Option[String]](37) ~
      get[Option[String]](38) ~
      get[Option[String]](39) ~
      get[Option[String]](40) ~
      get[Option[String]](41) ~
      get[Option[String]](42) ~
      get[Option[String]](43) ~
      get[Option[String]](44) ~
      get[Option[String]](45) ~
      get[Option[String]](46) ~
      get[Option[String]](47) ~
      get[Option[String]](48) ~
      get[Option[String]](49) ~
      get[Option[String]](50) ~
      get[Option[String]](51) ~
      get[Option[String]](52) ~
      get[Option[String]](53) ~
      get[Option[String]](54) ~
      get[Option[String]](55) ~
      get[Option[Double]](56) ~
      get[Option[String]](57) ~
      get[Option[Double]](58) ~
      get[Option[Boolean]](59) ~
      get[Option[Boolean]](60) map {
      // The ~ chain nests pairs left to right, so these sixty names bind columns 1 to 60 in order,
      // and pam takes column 59. Each name is then passed positionally to the constructor, so two
      // names swapped here or below silently move a column into another field whenever their types
      // agree.
      case  surveyName ~ year ~ codification ~  exploitationName ~
        siret ~ structureType ~ point ~  municipalityCode ~  municipalityName ~
        location ~  cadastralParcel ~  parcel ~  section ~ watershed ~  idUge ~
        nameUge ~ idUnderUge ~ nameUnderUge ~ aquifer ~  x ~  y ~  projectionType ~  sampleType ~
        sampleNature ~ actualStatus ~  surveyStatus ~  volumeAsked ~  volumeAttributed ~
        volumeAttributedLowWater ~ volumeAuthorized ~ volumeAuthorizedLowWater ~
        volumeAntiFreeze ~ volumeIrrig ~ volumeIrrigLowWater ~ volumeOthers ~ descriptionOthers ~ pumps ~
        repPumps ~ materielsPastYear ~ repCounters ~ lastIndexPastYear ~ materielsJune ~ indexJune ~
        materielsJuly ~ indexJuly ~ materielsAug ~ indexAug ~ materielsSept ~  indexSept ~
        materielsOct ~  indexOct ~  lastMateriels ~ lastIndex ~
        detentions ~ detentionType ~ tanks ~ comment ~ workDepth ~ pam ~
        specificPrescriptions  =>
        // Arguments follow the same order as the pattern, so column n fills the nth constructor
        // field and pam fills PAM.
        ExportSurveyUsagesReal( surveyName,  year,  codification,  exploitationName,
          siret,  structureType,  point,  municipalityCode,  municipalityName, location,
           cadastralParcel,  parcel,  section,  watershed,  idUge, nameUge, idUnderUge, nameUnderUge,
           aquifer,  x,  y,  projectionType,  sampleType, sampleNature, actualStatus,
           surveyStatus,  volumeAsked, volumeAttributed, volumeAttributedLowWater, volumeAuthorized, volumeAuthorizedLowWater, volumeAntiFreeze,
           volumeIrrig, volumeIrrigLowWater, volumeOthers,  descriptionOthers,  pumps,
           repPumps,  materielsPastYear, repCounters, lastIndexPastYear, materielsJune,  indexJune,
          materielsJuly,  indexJuly,  materielsAug,  indexAug,  materielsSept, indexSept,
          materielsOct,  indexOct,  lastMateriels,  lastIndex,  detentions, detentionType, tanks,  comment, workDepth, pam,
           specificPrescriptions)
    }
  }

  /**
   * Returns the sixty export column titles. The nth title labels the nth cell of toExportData, so
   * the two lists must always change together.
   */
  def getHeaders() : Seq[String] = {
    // Labels appear in the export exactly as written here, accents and spaces included. By
    // position, "Année_Réel" labels year, "ID_Usager" labels codification, and "ID_RE", "RE_Type"
    // and "RE_Capacité" label detentions, detentionType and tanks.
    Seq("Enquête", "Année_Réel", "Type_Usager", "Nom_Usager", "SIRET", "ID_Usager", "ID_Point_Prélèvement", "PAM", "Prescriptions Particulières",
      "Type_Prélèvement", "Nature_Prélèvement", "Code_INSEE_Commune", "NOM_Commune", "Lieu-Dit_Parcelle", "Code_Parcelle",
      "Section", "Parcelle", "BV", "ID_UG", "Libellé_UG", "ID_SUG", "Libellé_SUG", "Aquifère", "X", "Y", "Projection",
      "ID_RE", "RE_Type", "RE_Capacité", "Statut_Point_Année_N-1", "Statut_Point_Année_N", "Volume_Demandé", "Volume_Attribué",
      "Volume_Attribué_Etiage", "Volume_Autorisé", "Volume_Autorisé_Etiage", "Volume_Lutte_Antigel", "Volume_Irrigation", "Volume_Irrigation_Etiage",
      "Volume_Autres_Usages", "Description_Autres_Usages", "ID_EP", "%_Affectation_EP", "ID_DC_Début_Année", "%_Affectation_DC", "Index_Début_Année",
      "ID_DC_Juin", "Index_Juin", "ID_DC_Juillet", "Index_Juillet", "ID_DC_Août", "Index_Août", "ID_DC_Septembre", "Index_Septembre",
      "ID_DC_Octobre", "Index_Octobre", "ID_DC_Fin_Année", "Index_Fin_Année", "Commentaire", "Profondeur_Ouvrage")
  }

}
