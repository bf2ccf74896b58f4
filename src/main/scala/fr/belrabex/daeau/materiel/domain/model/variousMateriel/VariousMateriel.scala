/*
 * Parses a mat_divers row into VariousMateriel. Only id must be non-null; every other column
 * becomes an Option.
 */
package fr.belrabex.daeau.materiel.domain.model.variousMateriel

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An equipment of the agri module (mat_divers): a pump, a counter... with its reference and serial number. */
case class VariousMateriel(id: Int, reference: Option[String], materielType: Option[Long], administrator: Option[Long],
                           mobilityCode: Option[Int], serialNumber: Option[String], isShared: Option[Boolean],
                           comment: Option[String], updateDate: Option[DateTime])

object VariousMateriel {
  val parser: RowParser[VariousMateriel] = {
    // Column names differ from field names: code becomes reference, type materielType,
    // codegestionnaire administrator, noserie serialNumber and partage isShared.
    get[Int]("id") ~ get[Option[String]]("code") ~ get[Option[Long]]("type") ~ get[Option[Long]]("codegestionnaire") ~
      get[Option[Int]]("codemobilite") ~ get[Option[String]]("noserie") ~ get[Option[Boolean]]("partage") ~
      get[Option[String]]("commentaire") ~ get[Option[DateTime]]("datemaj") map {
      case id ~ reference ~ materielType ~ administrator ~ mobilityCode ~ serialNumber ~ isShared ~ comment ~ updateDate =>
        VariousMateriel(id, reference, materielType, administrator, mobilityCode, serialNumber, isShared, comment, updateDate)
    }
  }
}
