package dao

import javax.inject.Inject

import dao.itf.LinkedStationDao
import model.LinkedStation
import anorm._
import play.api.db.Database

class AnormLinkedStationDao @Inject()(implicit database: Database) extends LinkedStationDao {
  /**
   * Returns one row per combination of the linked production unit, installation, distribution unit
   * and sector. When there are several links of more than one kind, the rows multiply.
   */
  override def getLinkedStations(codebss: String): Seq[LinkedStation] = {
    database.withConnection {
      implicit c =>
        // codebss is a bound parameter. An unknown code returns an empty list. A known code with
        // no links returns one row with every column null. The sector identifier is cast to
        // varchar(20) so it can be compared with lien_stations.idstation.
        SQL"""
           SELECT production.identifiant as uniteProductionCode,
           production.nom as uniteProductionNom,
           secteur.identifiant as secteurCode,
           secteur.libelle as secteurNom,
           distribution.nom as uniteDistributionNom,
           distribution.identifiant as uniteDistributionCode,
           installation.identifiant as installationCode,
           installation.nom as installationNom
           from qualitometres q left join
               (select distinct * from aep_unites_prod aup, lien_stations l
                where typestation = 5
                  and typestationliee = 3
                  and aup.identifiant = l.idstation) production
               on (q.codebss = production.idstationliee)
                           left join (select distinct * from aep_installations aei, lien_stations l
                                      where typestation = 7
                                        and typestationliee = 3
                                        and aei.identifiant = l.idstation) installation
               on (q.codebss = installation.idstationliee)
                           left join (select distinct * from aep_udi au, lien_stations l
                                      where typestation = 6
                                        and typestationliee = 3
                                        and au.identifiant = l.idstation) distribution
               on (q.codebss = distribution.idstationliee)
                           left join (select distinct * from aep_secteurs aes, lien_stations l
                                      where typestation = 8
                                       and typestationliee = 3
                                       and aes.identifiant::varchar(20) = l.idstation) secteur
               on (q.codebss = secteur.idstationliee)
            where q.codebss = $codebss
        """.as(LinkedStation.parser.*)
    }
  }
}
