/*
 * Maps a whole row of qualitometres_points_operations to OperationSieau and converts it to and
 * from JSON. The parser reads thirty-six columns, all as Option, so a null in any of them gives
 * None instead of failing the row, even in the qualitometer or operation code. The match then
 * passes the values to the case class in declaration order. The format built by Jsonx serves both
 * reading and writing, and every field has a None default.
 */
package model

import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * A whole row of qualitometres_points_operations: an operation of a qualitometer at one of its points.
 */
case class OperationSieau(qualitometer: Option[Double] = None,
                          id: Option[Double] = None,
                          dateStart: Option[DateTime] = None,
                          hourStart: Option[DateTime] = None,
                          dateEnd: Option[DateTime] = None,
                          hourEnd: Option[DateTime] = None,
                          length: Option[Double] = None,
                          averageWidth: Option[Double] = None,
                          interpretation: Option[String] = None,
                          qualification: Option[Int] = None,
                          status: Option[Int] = None,
                          comment: Option[String] = None,
                          principalConservationMode: Option[String] = None,
                          secondConservationMode: Option[String] = None,
                          wetArea: Option[Double] = None,
                          particularSituation: Option[String] = None,
                          point: Option[Double] = None,
                          determiner: Option[Double] = None,
                          producer: Option[Double] = None,
                          sampler: Option[Double] = None,
                          support: Option[Double] = None,
                          biologicalProtocol: Option[String] = None,
                          speed: Option[Double] = None,
                          shady: Option[String] = None,
                          continue: Option[String] = None,
                          resultComment: Option[String] = None,
                          microSampling: Option[String] = None,
                          seasonality: Option[String] = None,
                          localization: Option[String] = None,
                          producerContact: Option[Double] = None,
                          samplerContact: Option[Double] = None,
                          determinerContact: Option[Double] = None,
                          analysisMethod: Option[String] = None,
                          accreditation: Option[String] = None,
                          bankingAuthorization: Option[String] = None,
                          campaignCode: Option[Double] = None)

/**
 * OperationAnalysis's Json.writes finds the implicit format here when it writes its operation
 * field.
 */
object OperationSieau {
  val parser: RowParser[OperationSieau] = {
    // The column names are the database's own spellings, including "longeur" and "ombrag", and
    // must match the query's labels exactly. A missing column fails the row even though its value
    // is optional.
    get[Option[Double]]("codequalitometre") ~
      get[Option[Double]]("codeoperation") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[DateTime]]("heurefin") ~
      get[Option[Double]]("longeur") ~
      get[Option[Double]]("largeurmoyenne") ~
      get[Option[String]]("interpretation") ~
      get[Option[Int]]("qualification") ~
      get[Option[Int]]("statut") ~
      get[Option[String]]("commentaires") ~
      get[Option[String]]("modeconservationprincipal") ~
      get[Option[String]]("modeconservationsecondaire") ~
      get[Option[Double]]("superficiemouillee") ~
      get[Option[String]]("situationparticuliere") ~
      get[Option[Double]]("codepoint") ~
      get[Option[Double]]("codedeterminateur") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codepreleveur") ~
      get[Option[Double]]("supportbiologique") ~
      get[Option[String]]("protocolebiologique") ~
      get[Option[Double]]("vitesse") ~
      get[Option[String]]("ombrag") ~
      get[Option[String]]("continu") ~
      get[Option[String]]("commentaireresultat") ~
      get[Option[String]]("microprelevement") ~
      get[Option[String]]("saisonnalite") ~
      get[Option[String]]("localisation") ~
      get[Option[Double]]("contactproducteur") ~
      get[Option[Double]]("contactpreleveur") ~
      get[Option[Double]]("contactdeterminateur") ~
      get[Option[String]]("methodeanalyse") ~
      get[Option[String]]("accreditation") ~
      get[Option[String]]("bancarisationautorise") ~
      get[Option[Double]]("codecampagne") map {
      // The ~ chain nests to the left, so these names bind by position: the first is
      // codequalitometre, the second codeoperation, and so on down to codecampagne. A column
      // inserted above needs its name inserted at the same place here and in the constructor call
      // below.
      case qualitometer ~ id ~ dateStart ~ hourStart ~ dateEnd ~ hourEnd ~
        length ~ averageWidth ~ interpretation ~ qualification ~ status ~ comment ~
        principalConservationMode ~ secondConservationMode ~ wetArea ~ particularSituation ~ point ~ determiner ~
        producer ~ sampler ~ support ~ biologicalProtocol ~ speed ~ shady ~
        continue ~ resultComment ~ microSampling ~ seasonality ~ localization ~ producerContact ~
        samplerContact ~ determinerContact ~ analysisMethod ~ accreditation ~ bankingAuthorization ~ campaignCode =>
        // The constructor takes the fields in declaration order, which is the parser's order, so
        // each value reaches its own field.
        OperationSieau(qualitometer, id, dateStart, hourStart, dateEnd, hourEnd, length,
          averageWidth, interpretation, qualification, status, comment, principalConservationMode, secondConservationMode,
          wetArea, particularSituation, point, determiner, producer, sampler, support,
          biologicalProtocol, speed, shady, continue, resultComment, microSampling, seasonality,
          localization, producerContact, samplerContact, determinerContact, analysisMethod, accreditation, bankingAuthorization,
          campaignCode)
    }
  }

  /**
   * Jsonx.formatCaseClass builds a Format for a case class of more than 22 fields, which Play's
   * own macros and builders cannot handle. The DateTime fields rely on the JodaReads and
   * JodaWrites implicits imported above, and the JSON keys are the field names, such as "continue"
   * and "wetArea".
   */
  implicit val format: Format[OperationSieau] = Jsonx.formatCaseClass[OperationSieau]
}
