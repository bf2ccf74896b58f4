package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of mesures_generiques: up to four values of a measure type for an object at a date. */
case class GenericMeasure(objectType: String, objectId: Int, measureType: String, date: Option[DateTime],
                          value: Option[Double], value2: Option[Double], value3: Option[Double], value4: Option[Double])

object GenericMeasure {
  val parser: RowParser[GenericMeasure] = {
    get[String]("typeobjet") ~ get[Int]("idobjet") ~ get[String]("typemesure") ~ get[Option[DateTime]]("datemesure") ~
      get[Option[Double]]("valeur") ~ get[Option[Double]]("valeur2") ~ get[Option[Double]]("valeur3") ~
      get[Option[Double]]("valeur4") map {
      case objectType ~ objectId ~ measureType ~ date ~ value ~ value2 ~ value3 ~ value4 =>
        GenericMeasure(objectType, objectId, measureType, date, value, value2, value3, value4)
    }
  }
}
