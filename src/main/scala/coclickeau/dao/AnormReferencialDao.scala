/*
 * Reads the referentials from the Play database with Anorm. Each method borrows a connection for
 * one select ordered by id and parses every row with its model's parser. The parsers read columns
 * by position, so the select order must match them.
 */
package coclickeau.dao

import anorm._
import coclickeau.dao.itf.ReferencialDao
import coclickeau.model.{Culture, Referencial, RotationRule}
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormReferencialDao @Inject()(implicit database: Database) extends ReferencialDao {

  /**
   * The left join keeps cultures without a family; their family is then None.
   */
  override def getCultures: Seq[Culture] = database.withConnection { implicit c =>
    SQL"""select c.cid, c.libelle, f.libelle from agri_cultures c
          left join agri_cultures_familles f on (f.idfamille = c.idfamille) order by c.cid""".as(Culture.parser.*)
  }

  override def getDrivingModes: Seq[Referencial] = database.withConnection { implicit c =>
    SQL"select mcid, libelle from agri_modes_conduite order by mcid".as(Referencial.parser.*)
  }

  override def getZones: Seq[Referencial] = database.withConnection { implicit c =>
    SQL"select id, libelle from agri_zones order by id".as(Referencial.parser.*)
  }

  override def getIndicators: Seq[Referencial] = database.withConnection { implicit c =>
    SQL"select iid, libelle from agri_indicateurs order by iid".as(Referencial.parser.*)
  }

  /**
   * Left joins keep rules whose culture or next culture has no row; those names are then None.
   */
  override def getRotationRules: Seq[RotationRule] = database.withConnection { implicit c =>
    SQL"""select r.cid, c.libelle, r.cidsuivante, s.libelle from agri_regles_rotation r
          left join agri_cultures c on (c.cid = r.cid)
          left join agri_cultures s on (s.cid = r.cidsuivante)
          order by r.cid, r.cidsuivante""".as(RotationRule.parser.*)
  }
}
