package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A qualitometer (qualitometres): a water quality station, code being its BSS code. */
case class Qualitometer(id: Double, code: String, name: Option[String] = None, townCode: Option[String] = None,
                        x: Option[Double] = None, y: Option[Double] = None, projection: Option[Int] = None,
                        river: Option[String] = None, watershed: Option[Double] = None, frType: Option[Double] = None,
                        qualitometerType: Option[Double] = None)

object Qualitometer {
  val columns = "codequalitometre, codebss, nom, codecommune, x, y, typeprojection, riviere, codebassinversant, typefr, typequalitometre"

  val parser: RowParser[Qualitometer] = {
    get[Double]("codequalitometre") ~ get[String]("codebss") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") ~ get[Option[String]]("riviere") ~ get[Option[Double]]("codebassinversant") ~
      get[Option[Double]]("typefr") ~ get[Option[Double]]("typequalitometre") map {
      case id ~ code ~ name ~ townCode ~ x ~ y ~ projection ~ river ~ watershed ~ frType ~ qualitometerType =>
        Qualitometer(id, code, name, townCode, x, y, projection, river, watershed, frType, qualitometerType)
    }
  }
}
