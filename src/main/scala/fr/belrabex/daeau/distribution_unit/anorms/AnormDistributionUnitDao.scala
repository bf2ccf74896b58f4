/*
 * Reads, creates, updates and deletes distribution units in aep_udi, each call taking its own
 * connection from the injected database. Reads map rows with DistributionUnitOutput.parser and
 * writes return the executeUpdate row count.
 */
package fr.belrabex.daeau.distribution_unit.anorms

import anorm.SqlParser.{scalar, str}
import anorm._
import fr.belrabex.daeau.distribution_unit.domain.DistributionUnit
import fr.belrabex.daeau.distribution_unit.domain.input.DistributionUnitInput
import fr.belrabex.daeau.distribution_unit.domain.output.DistributionUnitOutput
import fr.belrabex.daeau.distribution_unit.itf.DistributionUnitDao
import javax.inject.{Inject, Singleton}
import play.api.db.Database

import scala.util.Try

/**
 * DistributionUnitDao on aep_udi, whose id is codeinstallation.
 */
@Singleton
class AnormDistributionUnitDao @Inject()(implicit database: Database) extends DistributionUnitDao {

  override def getAll(): Seq[DistributionUnitOutput] = database.withConnection { implicit c =>
    SQL"select * from aep_udi order by codeinstallation".as(DistributionUnitOutput.parser.*)
  }

  override def getAll(ids: Seq[Int]): Seq[DistributionUnitOutput] = database.withConnection { implicit c =>
    SQL"select * from aep_udi where codeinstallation in ($ids) order by codeinstallation".as(DistributionUnitOutput.parser.*)
  }

  override def getAllCodes(): Seq[String] = database.withConnection { implicit c =>
    SQL"select identifiant from aep_udi order by identifiant".as(str("identifiant").*)
  }

  override def get(id: Int): Option[DistributionUnitOutput] = database.withConnection { implicit c =>
    // singleOpt gives None when no row has the id and fails if several do.
    SQL"select * from aep_udi where codeinstallation = $id".as(DistributionUnitOutput.parser.singleOpt)
  }

  /**
   * Try turns any exception in the transaction, such as a duplicate key, into None after the
   * rollback.
   */
  override def insert(distributionUnit: DistributionUnitInput): Option[(Int, Int)] = Try(database.withTransaction { implicit c =>
    // The id is one more than the highest codeinstallation, 1 on an empty table, e.g. max 41 gives
    // 42; the Long is narrowed to Int.
    val id = SQL"select coalesce(max(codeinstallation), 0) + 1 from aep_udi".as(scalar[Long].single).toInt
    val inserted = SQL"""insert into aep_udi (codeinstallation, identifiant, nom, codesecteur)
          values ($id, ${distributionUnit.code}, ${distributionUnit.name}, ${distributionUnit.sectorCode})""".executeUpdate()
    (inserted, id)
  }).toOption

  override def update(distributionUnit: DistributionUnit): Int = database.withConnection { implicit c =>
    // Every column but the id is overwritten; a None name or sector writes null, and an unknown id
    // updates 0 rows.
    SQL"""update aep_udi set identifiant = ${distributionUnit.code}, nom = ${distributionUnit.name},
          codesecteur = ${distributionUnit.sectorCode} where codeinstallation = ${distributionUnit.id}""".executeUpdate()
  }

  override def delete(id: Int): Int = database.withConnection { implicit c =>
    SQL"delete from aep_udi where codeinstallation = $id".executeUpdate()
  }
}
