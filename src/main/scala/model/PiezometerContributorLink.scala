/*
 * Holds one piezometer-to-contributor link and builds it from SQL rows with an Anorm parser, which
 * chains typed column reads with ~ and maps the combined result onto the case class.
 */
package model

import anorm.{~, RowParser}
import anorm.SqlParser.get
import org.joda.time.DateTime

case class PiezometerContributorLink(idPiezo: Double, idContributor: Option[Double], name: Option[String],
                                     startDate: Option[DateTime], endDate: Option[DateTime],
                                     internalReference: Option[String], contributorType: Option[Double])

object PiezometerContributorLink {

  /**
   * Only codepiezometre is read as a plain Double, so a null there makes the row fail to parse;
   * the other six columns are Options and give None when null.
   */
  val parser: RowParser[PiezometerContributorLink] = {
    get[Double]("codepiezometre") ~
      get[Option[Double]]("codeintervenant") ~
      get[Option[String]]("nom") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("referenceinterne") ~
      get[Option[Double]]("typeintervenant") map {
      case idPiezo ~ idContributor ~ name ~ startDate ~ endDate ~ internalReference ~ contributorType =>
        model.PiezometerContributorLink(idPiezo, idContributor, name, startDate, endDate, internalReference, contributorType)
    }
  }

}
