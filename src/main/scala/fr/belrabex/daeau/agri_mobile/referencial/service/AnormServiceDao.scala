/*
 * Lists, updates and deletes the services of agri_compta_services.
 */
package fr.belrabex.daeau.agri_mobile.referencial.service

import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormServiceDao @Inject()(implicit database: Database) extends ServiceDao {

  override def getAllServices: Seq[Service] = database.withConnection { implicit c =>
    SQL"select idservice, datedebut, codeproduit from agri_compta_services order by idservice".as(Service.parser.*)
  }

  /**
   * Returns the number of rows changed, which is 0 when no service has this id.
   */
  override def updateService(id: Long, service: Option[Service], user: String): Int = database.withConnection { implicit c =>
    service match {
      case Some(s) =>
        // The row is chosen by the id argument. s.idService is not read, so this update cannot
        // move a service to another id.
        SQL"""update agri_compta_services set datedebut = ${s.startDate.map(_.toDate)}, codeproduit = ${s.productCode},
              datemaj = now(), loginmaj = $user where idservice = $id""".executeUpdate()
      case None => SQL"delete from agri_compta_services where idservice = $id".executeUpdate()
    }
  }
}
