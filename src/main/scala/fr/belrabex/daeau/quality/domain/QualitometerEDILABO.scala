/*
 * Builds a QualitometerEDILABO from a query row of a qualitometer with its town, using an Anorm
 * row parser. The query must return every column the parser names. A null codequalitometre fails
 * the row, and any other null column reads as None.
 */
package fr.belrabex.daeau.quality.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A qualitometer of a campaign, with its town name, as the EDILABO planning lists it.
 */
case class QualitometerEDILABO(id: Double, codeBss: Option[String], name: Option[String], x: Option[Double],
                               y: Option[Double], projection: Option[Double], townName: Option[String],
                               designation: Option[String], location: Option[String], townCode: Option[String],
                               codification: Option[Int])

object QualitometerEDILABO {
  val parser: RowParser[QualitometerEDILABO] = {
    get[Double]("codequalitometre") ~
      get[Option[String]]("codebss") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Double]]("typeprojection") ~
      get[Option[String]]("nomcommune") ~
      get[Option[String]]("designation") ~
      get[Option[String]]("localisation") ~
      get[Option[String]]("codecommune") ~
      get[Option[Int]]("codification") map {
      // The ~ pattern takes values in chain order, so a new field goes at the same place in the
      // chain, the pattern and the call.
      case id ~ codeBss ~ name ~ x ~ y ~ projection ~ townName ~ designation ~ location ~ townCode ~ codification =>
        QualitometerEDILABO(id, codeBss, name, x, y, projection, townName, designation, location, townCode, codification)
    }
  }
}
