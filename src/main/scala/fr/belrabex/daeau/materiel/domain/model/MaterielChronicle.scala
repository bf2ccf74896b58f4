/*
 * Parses a mat_chroniques row into MaterielChronicle. idmateriel and typemesure must be non-null;
 * the equipment type, both dates and the measure may be null and become None.
 */
package fr.belrabex.daeau.materiel.domain.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A measure of an equipment (mat_chroniques): measureType 1 is a volume, 2 an index reading. */
case class MaterielChronicle(idMat: Long, materielType: Option[String], measureType: Long,
                             measureDate: Option[DateTime], endDate: Option[DateTime], value: Option[Double])

object MaterielChronicle {
  val parser: RowParser[MaterielChronicle] = {
    get[Long]("idmateriel") ~
      get[Option[String]]("typemateriel") ~
      get[Long]("typemesure") ~
      get[Option[DateTime]]("datemesure") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[Double]]("mesure") map {
      // Fields are bound by position in this pattern, so its order must match the chain above.
      case idMat ~ materielType ~ measureType ~ measureDate ~ endDate ~ value =>
        MaterielChronicle(idMat, materielType, measureType, measureDate, endDate, value)
    }
  }
}
