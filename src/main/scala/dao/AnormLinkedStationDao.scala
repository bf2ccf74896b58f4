package dao

import anorm._
import dao.itf.LinkedStationDao
import domain.LinkedStation
import javax.inject.Inject
import play.api.db.Database

/**
 * Each method opens its own connection through Play's Database for the length of its block, and
 * the class keeps no state between calls.
 */
class AnormLinkedStationDao @Inject()(database: Database) extends LinkedStationDao {

  /**
   * Returns every lien_stations row whose idstation equals parentCode, read with
   * LinkedStation.parser; no match gives an empty Seq. Anorm's interpolation binds parentCode as a
   * query parameter rather than pasting it into the SQL text.
   */
  override def getStationLinks(parentCode:String): Seq[LinkedStation] = {
      database.withConnection { implicit connection =>
        SQL"select * from lien_stations where idstation=$parentCode".as(LinkedStation.parser.*)
       }
  }

    override def getSector(parentCode:String): Option[LinkedStation] = {

      // tester le cas d'une qualito passée en paramètre (on la teste en tant que idstation)
      val resultTest = database.withConnection { implicit c =>
         // singleOpt gives None when no row matches and throws an error if more than one row
         // matches.
         SQL"select * from lien_stations where idstation=$parentCode and typestationliee=8".as(LinkedStation.parser.singleOpt)
       }
      // The second lookup runs only when the first finds nothing, so a match on idstation wins
      // over a match on idstationliee; each lookup uses its own connection.
      if (resultTest == None) { // on teste le cas d'une unité de production passée en paramètre (on la teste en tant que idstationliee)
        database.withConnection { implicit c =>
          SQL"select * from lien_stations where idstationliee=$parentCode and typestation=8".as(LinkedStation.parser.singleOpt)
        }
      }
      else  resultTest
    }

  /**
   * Left joins keep the qualitometres row even when nothing is linked, leaving nulls in the
   * unmatched columns; a codebss absent from qualitometres gives an empty Seq.
   */
  override def getLinkedStations(codebss: String): Seq[model.LinkedStation] = {
    database.withConnection {
      implicit c =>
        // Rows multiply across the joins: two linked installations and one distribution give two
        // result rows. aes.identifiant is cast to varchar(20) so it can be compared with the text
        // idstation.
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
        """.as(model.LinkedStation.parser.*)
    }
  }

}
