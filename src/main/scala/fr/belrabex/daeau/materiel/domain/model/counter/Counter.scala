/*
 * Parses a mat_comptages row into Counter, taking the id from codeinstallation. Only that column
 * is required; the type, coefficient, brand, three dates and the impossibiliteaveree flag become
 * None when null. Columns are read by name, so any query feeding this parser must select all
 * eight.
 */
package fr.belrabex.daeau.materiel.domain.model.counter

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** The counter details of an equipment (mat_comptages; codeinstallation holds the equipment id). */
case class Counter(id: Int, counterType: Option[Int], readingCoefficient: Option[Double], brand: Option[String],
                   installationDate: Option[DateTime], revisionDate: Option[DateTime],
                   provenImpossibility: Option[Boolean], agencyDecisionDate: Option[DateTime])

object Counter {
  val parser: RowParser[Counter] = {
    get[Int]("codeinstallation") ~ get[Option[Int]]("type") ~ get[Option[Double]]("coefflecture") ~
      get[Option[String]]("marque") ~ get[Option[DateTime]]("datepose") ~ get[Option[DateTime]]("daterevision") ~
      get[Option[Boolean]]("impossibiliteaveree") ~ get[Option[DateTime]]("datedecisionagence") map {
      case id ~ counterType ~ readingCoefficient ~ brand ~ installationDate ~ revisionDate ~ provenImpossibility ~
        agencyDecisionDate =>
        Counter(id, counterType, readingCoefficient, brand, installationDate, revisionDate, provenImpossibility,
          agencyDecisionDate)
    }
  }
}
