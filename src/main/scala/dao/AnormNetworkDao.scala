package dao

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.itf.NetworkDao
import model.{Network, QualitometerNetworkLink}
import play.api.db.Database
import util.AbstractDao

class AnormNetworkDao @Inject() (implicit database: Database) extends NetworkDao {

  /**
    * Fetch the network by mnemonic
    *
    * @param mnemonic The network mnemonic
    * @return An optional network
    */
  override def get(mnemonic: String): Option[Network] = database.withConnection(implicit c =>
    SQL"SELECT * FROM reseaux WHERE mnemonique=$mnemonic LIMIT 1".as(Network.parser.singleOpt)
  )

  override def getAll: Seq[Network] = database.withConnection { implicit c =>
    SQL("SELECT codereseau, libelle, mnemonique, codesandre FROM reseaux").as(Network.parser.*)
  }

  /**
    * Insert network list
    *
    * @param networks list of networks
    */
  override def insert(networks: Seq[Network]) {
    // Skipping empty input is required, because the batch takes its first parameter set from
    // networks.head.
    if (!networks.isEmpty) {
      database.withConnection { implicit c =>
        // New ids continue from the highest existing code, or start at 1 on an empty table; with
        // max 12, three networks get 13, 14 and 15.
        val lastId = SQL"SELECT max(r.codereseau) FROM reseaux r".as(scalar[Int].singleOpt)
        var idNetwork: Int = lastId match {
          case Some(i: Int) => i+1
          case None => 1
        }
        BatchSql(AbstractDao.getStringInsert("reseaux", List("codereseau","libelle","mnemonique","codesandre")),
          getNamedParameter(networks.head, idNetwork), networks.tail.map { network =>
            // Incrementing before building each tail entry gives consecutive ids after the head's.
            idNetwork += 1
            getNamedParameter(network, idNetwork)
          }:_*).execute()
      }
    }
  }

  /**
    * Get named parameters for one network
    *
    * @param network the network
    * @param idNetwork the network id
    * @return Named parameters
    */
  private def getNamedParameter(network:Network, idNetwork:Int): Seq[NamedParameter] = {
    // Keys must match the column names given to getStringInsert.
    Seq[NamedParameter](
      "codereseau" -> idNetwork,
      "libelle" -> network.name,
      "mnemonique" -> network.mnemonic,
      "codesandre" -> network.sandreCode)
  }

  /**
    * Get a network from it's ID
    *
    * @param id The network ID.
    * @return The network, if any.
    */
  override def find(id: Double): Option[Network] = database.withConnection { implicit c =>
    SQL"select * from reseaux where codereseau = $id".as(Network.parser.singleOpt)
  }

  /**
    * Get the network links of a station
    *
    * @param id The station ID.
    * @return The network links that are still active.
    */
  override def findNetworksByStation(id: Double, linkTable: String, typeStationTable: String, codeDefinition: String): Seq[QualitometerNetworkLink] = database.withConnection { implicit c =>
    // Table and column names are spliced in verbatim by #$; only id is bound. A link counts as
    // active while datefin is null or in the future.
    SQL"select * from #${linkTable} where #${codeDefinition} = (select #${codeDefinition} from #${typeStationTable} where #${codeDefinition} = $id) and (datefin is null or datefin > now())".as(QualitometerNetworkLink.parser.*)
  }

}
