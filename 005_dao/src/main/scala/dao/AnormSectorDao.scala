package dao

import anorm._
import dao.itf.SectorDao
import domain.{LinkedStation, Sector}
import javax.inject.Inject
import play.api.db.Database

class AnormSectorDao @Inject()(database: Database) extends SectorDao {

  override def getAll(): Seq[Sector] = {
      database.withConnection { implicit connection =>
        SQL"select * from aep_secteurs".as(Sector.parser.*)
       }
  }

  override def getSector(id: String): Option[Sector] = {

         database.withConnection { implicit connection =>
           // singleOpt throws when more than one sector has this identifier, and returns None when
           // none has it.
           SQL"select * from aep_secteurs where identifiant=$id".as(Sector.parser.singleOpt)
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
