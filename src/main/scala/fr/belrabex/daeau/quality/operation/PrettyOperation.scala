/*
 * Row parsers for operations and their analyses. operationParser reads an operation row, with its
 * optional point code and name, into a tuple. analysisParser reads one analysis row. Both read
 * codequalitometre and codeoperation, which are the keys an analysis shares with its operation
 * when a PrettyOperation groups them into anaList.
 */
package fr.belrabex.daeau.quality.operation

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An operation at a qualitometer point (qualitometres_points_operations): its date and producer. */
case class Operation(qualitometer: Double, id: Double, date: DateTime, producer: Option[Double])

/** An analysis of an operation, with the sample's support and the codes an export shows. */
case class PrettyOperationAnalysis(qualitometer: Double, operation: Double, labo: Option[Double],
                                   analysisDate: Option[DateTime], parameter: Option[String], result: Option[Double],
                                   unit: Option[String], support: Option[String], fraction: Option[String],
                                   remark: Option[String], status: Option[String], qualification: Option[String],
                                   localization: Option[String], ld: Option[Double], lq: Option[Double])

/** An operation with its point and its analyses. */
case class PrettyOperation(operation: Operation, pointCode: Option[String], pointName: Option[String],
                           anaList: Seq[PrettyOperationAnalysis])

object PrettyOperation {
  /**
   * Returns a tuple rather than a PrettyOperation because the analyses come from a separate
   * parser. datedebut is read as a plain DateTime, so an operation row with a NULL start date
   * fails.
   */
  val operationParser: RowParser[(Operation, Option[String], Option[String])] = {
    get[Double]("codequalitometre") ~ get[Double]("codeoperation") ~ get[DateTime]("datedebut") ~
      get[Option[Double]]("codeproducteur") ~ get[Option[String]]("codepoint") ~ get[Option[String]]("nompoint") map {
      case qualitometer ~ id ~ date ~ producer ~ pointCode ~ pointName =>
        (Operation(qualitometer, id, date, producer), pointCode, pointName)
    }
  }

  val analysisParser: RowParser[PrettyOperationAnalysis] = {
    // Fifteen columns are read in the order of the PrettyOperationAnalysis fields. Only the two
    // keys are mandatory, and any other NULL becomes None. limitedetection fills ld and
    // limitequantification fills lq.
    get[Double]("codequalitometre") ~ get[Double]("codeoperation") ~ get[Option[Double]]("codelabo") ~
      get[Option[DateTime]]("dateanalyse") ~ get[Option[String]]("codeparametre") ~ get[Option[Double]]("resultat") ~
      get[Option[String]]("codeunite") ~ get[Option[String]]("codesupport") ~ get[Option[String]]("codefraction") ~
      get[Option[String]]("coderemarque") ~ get[Option[String]]("statutmesure") ~ get[Option[String]]("codequalification") ~
      get[Option[String]]("codelieu") ~ get[Option[Double]]("limitedetection") ~ get[Option[Double]]("limitequantification") map {
      case qualitometer ~ operation ~ labo ~ analysisDate ~ parameter ~ result ~ unit ~ support ~ fraction ~ remark ~
        status ~ qualification ~ localization ~ ld ~ lq =>
        PrettyOperationAnalysis(qualitometer, operation, labo, analysisDate, parameter, result, unit, support, fraction,
          remark, status, qualification, localization, ld, lq)
    }
  }
}
