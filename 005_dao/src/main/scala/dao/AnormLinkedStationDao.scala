package dao

import anorm._
import dao.itf.LinkedStationDao
import domain.LinkedStation
import javax.inject.Inject
import play.api.db.Database

class AnormLinkedStationDao @Inject()(database: Database) extends LinkedStationDao {

  /**
   * Returns every link whose idstation is the code given, or an empty Seq when there is none.
   */
  override def getStationLinks(parentCode:String): Seq[LinkedStation] = {
      database.withConnection { implicit connection =>
        SQL"select * from lien_stations where idstation=$parentCode".as(LinkedStation.parser.*)
       }
  }

    override def getSector(parentCode:String): Option[LinkedStation] = {

      // tester le cas d'une qualito passée en paramètre (on la teste en tant que idstation)
      val resultTest = database.withConnection { implicit c =>
         // singleOpt throws if more than one row matches, so this lookup expects at most one
         // type-8 link.
         SQL"select * from lien_stations where idstation=$parentCode and typestationliee=8".as(LinkedStation.parser.singleOpt)
       }
      // The second lookup runs only when the first finds nothing, so a match on idstation always
      // wins.
      if (resultTest == None) { // on teste le cas d'une unité de production passée en paramètre (on la teste en tant que idstationliee)
        database.withConnection { implicit c =>
          SQL"select * from lien_stations where idstationliee=$parentCode and typestation=8".as(LinkedStation.parser.singleOpt)
        }
      }
      else  resultTest
    }

}
