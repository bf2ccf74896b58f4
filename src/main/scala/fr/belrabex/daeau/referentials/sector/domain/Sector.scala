package fr.belrabex.daeau.referentials.sector.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/**
  * Sector (aep_secteurs)
  *
  * @param id                Sector id (identifiant), None for a sector to create
  * @param name              Name (libelle)
  * @param comment           Comment
  * @param x                 X coordinate
  * @param y                 Y coordinate
  * @param typeprojection    Projection type
  * @param administratorCode Administrator code (codegestionnaire)
  * @param managementMode    Management mode (modegestion)
  */
case class Sector(id: Option[Long],
                  name: Option[String],
                  comment: Option[String],
                  x: Option[Double],
                  y: Option[Double],
                  typeprojection: Option[Int],
                  administratorCode: Option[Int],
                  managementMode: Option[Int]
                 )

object Sector {
  implicit val sectorWrites: Writes[Sector] = Json.writes[Sector]

  val parser: RowParser[Sector] = {
    get[Option[Long]]("identifiant") ~ get[Option[String]]("libelle") ~ get[Option[String]]("commentaire") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
      get[Option[Int]]("codegestionnaire") ~ get[Option[Int]]("modegestion") map {
      case id ~ name ~ comment ~ x ~ y ~ typeprojection ~ administratorCode ~ managementMode =>
        Sector(id, name, comment, x, y, typeprojection, administratorCode, managementMode)
    }
  }
}
