/*
 * Holds one row of an agency survey export for a water meter and turns it into spreadsheet-ready
 * cells. The companion's parser reads SQL result columns 1 to 57, in order, into the case class.
 * toExportData then emits one ExportedData per field in that same order, and getHeaders returns
 * the matching column titles. The parser indices, the case class fields, the toExportData entries
 * and the header titles all line up by position, so adding, removing or reordering a field means
 * editing all four together, or cells land under the wrong title.
 */
package domain.agence

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.~
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * One exported survey row with 57 fields, every one optional, so a null database column simply
 * becomes None. Field order is significant because both the parser and toExportData rely on it.
 * stopDate is the only Joda DateTime; the other date-like fields such as resumptionDate and
 * validationDateAgency arrive already as strings and are passed through untouched.
 */
case class ExportAgencySurvey(recipientInstitution: Option[String],
                              relevantInstitution: Option[String],
                              counterNum: Option[Int],
                              socialReason: Option[String],
                              siret: Option[String],
                              mainCollectionPoint: Option[String],
                              counterRef: Option[String],
                              counterRefRempl: Option[String],
                              designationWork: Option[String],
                              city: Option[String],
                              natureResource: Option[String],
                              usage: Option[String],
                              startIndex: Option[Double],
                              endIndex: Option[Double],
                              volume: Option[Double],
                              incident: Option[String],
                              stopDate: Option[DateTime],
                              stopIndex: Option[Double],
                              resumptionDate: Option[String],
                              resumptionIndex: Option[Double],
                              estimatedVol: Option[Double],
                              passage_0: Option[String],
                              noserie: Option[String],
                              brand: Option[String],
                              deviceType: Option[String],
                              validationDateAgency: Option[String],
                              dateInstallationReview: Option[String],
                              verificationType: Option[String],
                              dateInstallationNextReview: Option[String],
                              readingCoefficient: Option[Double],
                              installationFlow: Option[Double],
                              characteristicsMeter10: Option[String],
                              characteristicsMeter11: Option[String],
                              effectiveFlow: Option[Double],
                              characteristicsMeter13: Option[String],
                              sprayIrrigation: Option[Double],
                              otherMethodIrrigation: Option[Double],
                              gravityIrrigation: Option[Double],
                              characteristicActivity4: Option[String],
                              estimatedVolume: Option[String],
                              antifreezeVolume: Option[Double],
                              characteristicActivity7: Option[String],
                              characteristicActivity8: Option[String],
                              characteristicActivity9: Option[String],
                              authorizedVolume: Option[String],
                              sau: Option[String],
                              informationCompl3: Option[String],
                              informationPump: Option[String],
                              informationPoint: Option[String],
                              informationFolder: Option[String],
                              code_OUGC: Option[String],
                              descrIncident: Option[String],
                              advancement: Option[String],
                              informativeCounter: Option[String],
                              x: Option[Double], y: Option[Double],
                              projectionType: Option[String]) {
  /**
   * Builds the row's cells in field order, returning exactly 57 entries to match getHeaders. Text
   * fields are wrapped as-is, and None stays None. Numeric fields are turned into text with
   * toString and handed to ExportedData together with a display pattern and the type "number". For
   * example, startIndex Some(1234.5) gives the text "1234.5" with pattern "#,##0", and
   * installationFlow Some(2.0) gives "2.0" with "#,##0.0". counterNum uses the integer pattern
   * "0".
   */
  def toExportData(): Seq[ExportedData] = {
    // stopDate is rendered with the Joda pattern dd/MM/yyyy, so day and month are always two
    // digits. advancement is the one field never left as None: a missing value becomes an empty
    // string, and every occurrence of "125" in it is replaced by "100" (so "125" gives "100" and
    // "1250" gives "1000"). x and y become plain text with no number pattern or type.
    Seq(
      ExportedData(recipientInstitution),
      ExportedData(relevantInstitution),
      ExportedData(counterNum.map(_.toString), Some("0"), Some("number")),
      ExportedData(socialReason),
      ExportedData(siret),
      ExportedData(mainCollectionPoint),
      ExportedData(counterRef),
      ExportedData(counterRefRempl),
      ExportedData(designationWork),
      ExportedData(city),
      ExportedData(natureResource),
      ExportedData(usage),
      ExportedData(startIndex.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(endIndex.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(volume.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(incident),
      ExportedData(stopDate.map(_.toString("dd/MM/yyyy"))),
      ExportedData(stopIndex.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(resumptionDate),
      ExportedData(resumptionIndex.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(estimatedVol.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(passage_0),
      ExportedData(noserie),
      ExportedData(brand),
      ExportedData(deviceType),
      ExportedData(validationDateAgency),
      ExportedData(dateInstallationReview),
      ExportedData(verificationType),
      ExportedData(dateInstallationNextReview),
      ExportedData(readingCoefficient.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(installationFlow.map(_.toString), Some("#,##0.0"), Some("number")),
      ExportedData(characteristicsMeter10),
      ExportedData(characteristicsMeter11),
      ExportedData(effectiveFlow.map(_.toString), Some("#,##0.0"), Some("number")),
      ExportedData(characteristicsMeter13),
      ExportedData(sprayIrrigation.map(_.toString), Some("#,##0.0"), Some("number")),
      ExportedData(otherMethodIrrigation.map(_.toString), Some("#,##0.0"), Some("number")),
      ExportedData(gravityIrrigation.map(_.toString), Some("#,##0.0"), Some("number")),
      ExportedData(characteristicActivity4),
      ExportedData(estimatedVolume),
      ExportedData(antifreezeVolume.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(characteristicActivity7),
      ExportedData(characteristicActivity8),
      ExportedData(characteristicActivity9),
      ExportedData(authorizedVolume),
      ExportedData(sau),
      ExportedData(informationCompl3),
      ExportedData(informationPump),
      ExportedData(informationPoint),
      ExportedData(informationFolder),
      ExportedData(code_OUGC),
      ExportedData(descrIncident),
      ExportedData(Some(advancement.getOrElse("").replace("125", "100"))),
      ExportedData(informativeCounter),
      ExportedData(x.map(_.toString)),
      ExportedData(y.map(_.toString)),
      ExportedData(projectionType)
    )
  }
}

/**
 * Companion holding the JSON format, the database row parser and the export column titles for
 * ExportAgencySurvey.
 */
object ExportAgencySurvey {
  /**
   * JSON reads and writes derived from the case class field names. Jsonx is used because Play's
   * own Json.format macro cannot handle a case class with more than 22 fields, and this one has
   * 57.
   */
  implicit val exportAgencySurveyFormat: Format[ExportAgencySurvey] = Jsonx.formatCaseClass[ExportAgencySurvey]

  /**
   * Anorm row parser that reads columns by 1-based position rather than by name. The SQL query
   * feeding it must therefore select its columns in exactly this order. Reading each column as an
   * Option turns a SQL null into None, while a missing column or a value that cannot be converted
   * to the requested type makes the row parse fail.
   */
  val parser = {
    // The requested types must match the case class field at the same position: index 3 is an Int
    // (counterNum), index 17 a DateTime (stopDate), and the Double positions (13 to 15, 18, 20,
    // 21, 30, 31, 34, 36 to 38, 41, 55, 56) are the numeric fields. Every other position is read
    // as a String.
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[Int]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[Double]](13) ~
      get[Option[Double]](14) ~
      get[Option[Double]](15) ~
      get[Option[String]](16) ~
      get[Option[DateTime]](17) ~
      get[Option[Double]](18) ~
      get[Option[String]](19) ~
      get[Option[Double]](20) ~
      get[Option[Double]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[String]](29) ~
      get[Option[Double]](30) ~
      get[Option[Double]](31) ~
      get[Option[String]](32) ~
      get[Option[String]](33) ~
      get[Option[Double]](34) ~
      get[Option[String]](35) ~
      get[Option[Double]](36) ~
      get[Option[Double]](37) ~
      get[Option[Double]](38) ~
      get[Option[String]](39) ~
      get[Option[String]](40) ~
      get[Option[Double]](41) ~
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
      get[Option[Double]](55) ~
      get[Option[Double]](56) ~
      get[Option[String]](57) map {
      // The ~ combinator nests to the left, so this pattern unpacks the 57 parsed values in the
      // same left-to-right order as the get calls above. Each name binds whatever sits at that
      // position, regardless of what the name says.
      case recipientInstitution ~ relevantInstitution ~ counterNum ~ socialReason ~
        siret ~ mainCollectionPoint ~ counterRef ~ counterRefRempl ~ designationWork ~
        city ~ natureResource ~ usage ~ startIndex ~ endIndex ~ volume ~
        incident ~ stopDate ~ stopIndex ~ resumptionDate ~ resumptionIndex ~
        estimatedVol ~ passage_0 ~ noserie ~ brand ~ deviceType ~
        validationDateAgency ~ dateInstallationReview ~ verificationType ~
        dateInstallationNextReview ~ readingCoefficient ~ installationFlow ~
        characteristicsMeter10 ~ characteristicsMeter11 ~ effectiveFlow ~
        characteristicsMeter13 ~ sprayIrrigation ~ otherMethodIrrigation ~
        gravityIrrigation ~ characteristicActivity4 ~ estimatedVolume ~
        antifreezeVolume ~ characteristicActivity7 ~ characteristicActivity8 ~
        characteristicActivity9 ~ authorizedVolume ~ sau ~ informationCompl3 ~
        informationPump ~ informationPoint ~ informationFolder ~ code_OUGC ~
        descrIncident ~ advancement ~ informativeCounter ~ x ~ y ~ projectionType =>
        // Passes the bound values positionally into the constructor, so a name here must sit in
        // the same slot as the matching field in the case class declaration.
        ExportAgencySurvey(recipientInstitution, relevantInstitution, counterNum, socialReason,
          siret, mainCollectionPoint, counterRef, counterRefRempl, designationWork,
          city, natureResource, usage, startIndex, endIndex, volume,
          incident, stopDate, stopIndex, resumptionDate, resumptionIndex,
          estimatedVol, passage_0, noserie, brand, deviceType,
          validationDateAgency, dateInstallationReview, verificationType,
          dateInstallationNextReview, readingCoefficient, installationFlow,
          characteristicsMeter10, characteristicsMeter11, effectiveFlow,
          characteristicsMeter13, sprayIrrigation, otherMethodIrrigation,
          gravityIrrigation, characteristicActivity4, estimatedVolume,
          antifreezeVolume, characteristicActivity7, characteristicActivity8,
          characteristicActivity9, authorizedVolume, sau, informationCompl3,
          informationPump, informationPoint, informationFolder, code_OUGC,
          descrIncident, advancement, informativeCounter, x, y, projectionType)
    }
  }

  /**
   * Returns the 57 column titles for the export, one per entry of toExportData and in the same
   * order, so the header at position n describes cell n of every row.
   */
  def getHeaders(): Seq[String] = {
    // A few titles, such as "passage_0", "sau" and "Compteur_informatif", repeat raw field or
    // column names rather than descriptive labels. "Codification du dossier" is the title for the
    // code_OUGC cell and "X Point" and "Y Point" label the x and y coordinates.
    Seq("Etablissement destinataire", "Etablissement concerné", "Numéro compteur", "Raison sociale", "Siret", "Point de prélèvement principal",
      "Référence compteur", "Référence compteur remplacement", "Désignation ouvrage", "Commune", "Nature de la ressource", "Usage", "Index début",
      "Index fin", "Volume", "Incident", "Date arrêt", "Index arrêt", "Date de reprise", "Index de reprise", "Vol estimé", "passage_0", "Numéro série",
      "Marque", "Type dispositif", "Date validation agence", "Date révision pose", "Type de vérification", "Date prochaine vérification",
      "Coefficient de lecture", "Débit installation", "Caractéristiques compteur 10", "Caractéristiques compteur 11", "Débit efficace",
      "Caractéristiques compteur 13", "Irrigation aspersion", "Autre procédé d'irrigation", "Irrigation gravitaire", "Caractéristiques activité 4",
      "Volume estimé", "Volume antigel", "Caractéristiques activité 7", "Caractéristiques activité 8", "Caractéristiques activité 9", "Volume autorisé",
      "sau", "Renseignement complémentaire 3", "Renseignement pompe", "Renseignement point", "Renseignement dossier", "Codification du dossier",
      "Description incident", "Avancement", "Compteur_informatif", "X Point", "Y Point", "Type de projection")
  }
}
