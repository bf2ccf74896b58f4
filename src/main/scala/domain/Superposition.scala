package domain

import anorm.SqlParser._
import anorm._
import play.api.libs.json._

/**
 * A superposition (qualitometres_superpositions) that a user keeps: the parameters of the qualitometers (ids) to
 * show together.
 */
case class Superposition(id: Int,
                         user: String,
                         name: String,
                         stations: Seq[Double],
                         parameters: Seq[String])

object Superposition {
  val parser: RowParser[Superposition] = {
    get[Int]("id") ~
      get[String]("login") ~
      get[String]("nom") ~
      get[Array[Double]]("stations") ~
      get[Array[String]]("parametres") map {
      case id ~ user ~ name ~ stations ~ parameters => Superposition(id, user, name, stations.toSeq, parameters.toSeq)
    }
  }

  implicit val writes: OWrites[Superposition] = Json.writes[Superposition]

  /**
   * Reads the login of {"user": login}.
   */
  val superpositionUserRead: Reads[String] = (JsPath \ "user").read[String]

  /**
   * Reads the superposition id of {"id": id}.
   */
  val superpositionRead: Reads[Int] = (JsPath \ "id").read[Int]

  /**
   * Reads a whole superposition, its id included.
   */
  val superpositionInputRead: Reads[Superposition] = Json.reads[Superposition]
}
