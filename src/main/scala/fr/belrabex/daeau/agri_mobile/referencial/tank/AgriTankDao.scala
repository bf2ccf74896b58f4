/*
 * Defines the tank type, its DAO contract bound by Guice, and the Anorm implementation that reads
 * agri_retenues_types.
 */
package fr.belrabex.daeau.agri_mobile.referencial.tank

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import play.api.db.Database

/**
 * A type of tank (agri_retenues_types).
 */
case class AgriTankType(id: Int, name: Option[String])

@ImplementedBy(classOf[AnormAgriTankDao])
trait AgriTankDao {
  def getAgriTanksType(id: Int): Option[AgriTankType]
}

@Singleton
class AnormAgriTankDao @Inject()(implicit database: Database) extends AgriTankDao {

  override def getAgriTanksType(id: Int): Option[AgriTankType] = database.withConnection { implicit c =>
    // The row parser is built inline. singleOpt gives None for an unknown id and raises an error
    // if several rows share it.
    SQL"select id, nom from agri_retenues_types where id = $id"
      .as((get[Int]("id") ~ get[Option[String]]("nom")).map { case id ~ name => AgriTankType(id, name) }.singleOpt)
  }
}
