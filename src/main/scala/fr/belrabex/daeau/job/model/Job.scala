package fr.belrabex.daeau.job.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A job of a user: its type, its JSON parameters, and the job to run after it (jobNextId).
 */
case class Job(id: Option[Long], name: String, jobType: String, login: String, parameters: Option[String] = None,
               jobNextId: Option[Long] = None, updateDate: Option[DateTime] = None)

object Job {
  val parser: RowParser[Job] = {
    get[Long]("id") ~
      get[String]("nom") ~
      get[String]("typejob") ~
      get[String]("login") ~
      get[Option[String]]("parametres") ~
      get[Option[Long]]("idjobsuivant") ~
      get[Option[DateTime]]("datemaj") map {
      case id ~ name ~ jobType ~ login ~ parameters ~ jobNextId ~ updateDate =>
        Job(Some(id), name, jobType, login, parameters, jobNextId, updateDate)
    }
  }
}
