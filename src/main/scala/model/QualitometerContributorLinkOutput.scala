/*
 * Maps a row of a contributor's link to a qualitometer, together with the contributor's name, to
 * QualitometerContributorLinkOutput.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A contributor's link to a qualitometer, with the contributor's name.
 */
case class QualitometerContributorLinkOutput(idQualitometer: Double, idContributor: Option[Double], name: Option[String],
                                             internalReference: Option[String], contributorType: Option[Double],
                                             startDate: Option[DateTime], endDate: Option[DateTime])

object QualitometerContributorLinkOutput {

  val parser: RowParser[QualitometerContributorLinkOutput] = {
    // Only codequalitometre is required. A null contributor code, name, reference, type or date
    // becomes None, so such a row still reads.
    get[Double]("codequalitometre") ~
      get[Option[Double]]("codeintervenant") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("referenceinterne") ~
      get[Option[Double]]("typeintervenant") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") map {
      // Values bind by position in the get order, so name comes from "nom" and contributorType
      // from "typeintervenant".
      case idQualitometer ~ idContributor ~ name ~ internalReference ~ contributorType ~ startDate ~ endDate =>
        QualitometerContributorLinkOutput(idQualitometer, idContributor, name, internalReference, contributorType,
          startDate, endDate)
    }
  }
}
