package fr.belrabex.daeau.referentials.sandreCode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** A code of a SANDRE list (codes_sandre): the list (field), the code, its label and reference. */
case class SandreCode(field: String, code: Int, name: String, reference: Option[String] = None,
                      status: Option[Int] = None, comment: Option[String] = None)

object SandreCode {
  val parser: RowParser[SandreCode] = {
    get[String]("champ") ~ get[Int]("code") ~ get[String]("libelle") ~ get[Option[String]]("codereference") ~
      get[Option[Int]]("statut") ~ get[Option[String]]("commentaire") map {
      case field ~ code ~ name ~ reference ~ status ~ comment => SandreCode(field, code, name, reference, status, comment)
    }
  }

  implicit val format: Format[SandreCode] = Json.format[SandreCode]
}
