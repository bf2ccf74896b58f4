package fr.belrabex.daeau.referentials.sector.anorm

import java.sql.Connection

import fr.belrabex.daeau.distribution_unit.domain.output.SectorOutput
import fr.belrabex.daeau.referentials.sector.domain.Sector
import dao.itf.SectorDao
import anorm._
import anorm.SqlParser.scalar
import domain.LinkedStation
import fr.belrabex.daeau.station.links.stationlink.StationLink
import javax.inject.Inject
import play.api.db.Database

class AnormSectorDao @Inject()(implicit database: Database) extends SectorDao{

  /**
    * Find the sectors of the distribution units
    * @return sectors with their distribution unit
    */
  override def getAllOfDistributonUnit(): Seq[SectorOutput] = {
    database.withConnection{ implicit c =>
      // The inner join drops distribution units whose codesecteur matches no sector.
      SQL"""SELECT unite.codeinstallation, unite.codesecteur, secteur.libelle, secteur.commentaire
                 FROM aep_udi AS unite
                 INNER JOIN aep_secteurs AS secteur
                    ON secteur.identifiant = unite.codesecteur""".as(SectorOutput.parser.*)
    }
  }

  /**
    * Find all sectors
    * @return all sectors
    */
  override def getAll(): Seq[Sector] = {
    database.withConnection{ implicit c =>
      SQL"select * from aep_secteurs".as(Sector.parser.*)
    }
  }

  /**
    * Get the number of sectors
    * @return the count of sectors
    */
  override def getCount(): Int = {
    database.withConnection{ implicit c =>
      // count(*) always yields exactly one row, so single cannot fail on an empty table.
      SQL"select count(*) from aep_secteurs".as(scalar[Int].single)
    }
  }

  /**
    * Find a sector with its id
    * @param id - id of sector
    * @return the sector if found
    */
  override def getSector(id: Long): Option[Sector] = {
    database.withConnection{ implicit c =>
      // singleOpt gives None when no row matches and fails if several share the id.
      SQL"select * from aep_secteurs where identifiant=$id".as(Sector.parser.singleOpt)
    }
  }

  /**
    * Insert a sector
    * @param sector - a sector
    * @return inserted line number and id of sector link
    */
  override def insert(sector: Sector): (Int, Long) = {
    // Play's withTransaction commits when insertWC returns and rolls back if it throws.
    database.withTransaction{ implicit c =>
      insertWC(sector)
    }
  }

  /**
    * Insert a sector
    * @param sector - a sector
    * @param c - implicit connection
    * @return inserted line number and id of sector inserted
    */
  override def insertWC(sector: Sector)(implicit c: Connection): (Int, Long) = {
    // A supplied id is used as is. Otherwise the id is max + 1, for example 41 gives 42, and
    // coalesce makes an empty table start at 1.
    val newID: Long = sector.id.getOrElse(SQL"select coalesce(max(identifiant),0) + 1 from aep_secteurs".as(scalar[Long].single))
    val insert =
    SQL"""insert into aep_secteurs (
                identifiant, libelle, commentaire, x, y, typeprojection, codeGestionnaire, modeGestion
            ) values (
                $newID,
                ${sector.name},
                ${sector.comment},
                ${sector.x},
                ${sector.y},
                ${sector.typeprojection},
                ${sector.administratorCode},
                ${sector.managementMode}
            )""".executeUpdate()
    (insert, newID)
  }

  /**
    * Delete a sector
    * @param id - id of sector
    * @return number of line deleted
    */
  override def delete(id: Long): Int = {
    database.withTransaction{ implicit c =>
      deleteWC(id)
    }
  }

  /**
    * Delete a sector
    * @param id - id of sector
    * @param c - implicit connection
    * @return number of line deleted
    */
  override def deleteWC(id: Long)(implicit c: Connection): Int = {
    SQL"delete from aep_secteurs where identifiant = $id".executeUpdate()
  }

  /**
    * Update a sector
    * @param sector - a new sector
    * @param id - id of sector to change
    * @return deleted and inserted line number
    */
  override def updateSector(sector: Sector, id: Long): Int = {
    database.withTransaction{ implicit c =>
      // Both steps share one transaction, so a failed insert also undoes the delete. The result
      // adds both counts, for example 1 + 1 = 2 when the sector existed.
      deleteWC(id) + insertWC(sector)._1
    }
  }

  /**
    * Get qualitometers from id sector
    * @param idSector - id of sector
    * @return list of qualitometers link keys
    */
  override def getQualitometers(idSector: Long) : Seq[StationLink] = {

    val listStationFromProductionUnit = database.withConnection{implicit c =>
      // This goes two hops, from sector to linked stations of type 5, then to their type 3 links.
      SQL"select * from lien_stations where typestationliee = 3 and idstation in (select idstationliee from lien_stations where typestationliee = 5 and idstation in ( select idstationliee from lien_stations where idstation = ${idSector.toString})) ".as(StationLink.parser.*)
    }

    val listQualito = database.withConnection{ implicit c =>
      // These are type 3 links of stations linked directly to the sector.
      SQL"select * from lien_stations where typestationliee = 3 and idstation in ( select idstationliee from lien_stations where idstation = ${idSector.toString}) ".as(StationLink.parser.*)
    }

    // Direct links come first, and ++ keeps duplicates reachable by both paths.
    listQualito ++ listStationFromProductionUnit
  }

  override def getSector(id: String): Option[Sector] = {

         database.withConnection { implicit connection =>
           // singleOpt throws when more than one sector has this identifier, and returns None when
           // none has it.
           SQL"select * from aep_secteurs where identifiant::varchar(20)=$id".as(Sector.parser.singleOpt)
          }
  }

  override def getQualitometers(idSector : String): Seq[LinkedStation] = {

       //récupérer id secteur ==> chercher tous les id stationLiee correspondant qui sont forcément du type 5 ==> à partir de cette liste on cherche les correspondant avec typeStationLiee=3.
       val listStationFromProductionUnit = database.withConnection { implicit c =>
         // This follows two links: from the sector's linked stations to their type-5 links, then
         // to the type-3 links of those.
         SQL"select * from lien_stations where typestationliee = 3 and idstation in (select idstationliee from lien_stations where typestationliee = 5 and idstation in ( select idstationliee from lien_stations where idstation = $idSector)) ".as(LinkedStation.parser.*)
            }

      //à partir de l'id secteur, on va chercher direct les qualitos si elles existent avec typestationliee=3
      // ( cas où il n'y a pas d'unité de production)
      val listQualito = database.withConnection { implicit c =>
        // If the sector has no links, this query and the one above both return empty, so the
        // result is an empty Seq.
        SQL"select * from lien_stations where typestationliee = 3 and idstation in ( select idstationliee from lien_stations where idstation = $idSector) ".as(LinkedStation.parser.*)
           }

      // Direct qualitometers come first, and rows found by both queries are not removed, so one
      // can appear twice.
      listQualito ++ listStationFromProductionUnit  // Scala's method to concatenate lists.

  }

}
