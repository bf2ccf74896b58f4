/*
 * Reads and writes qualitometers and their links to networks and water masses. Lookups share
 * Qualitometer's column list and parser, and list lookups return Seq() for no ids without
 * querying. Create, update, link updates, delete and data deletion each run in one transaction, so
 * a failing statement rolls back the others. Create and update rewrite links through setLinks on
 * that same connection.
 */
package fr.belrabex.daeau.quality.anorms

import java.sql.Connection

import anorm.SqlParser.{double, flatten, scalar}
import anorm._
import fr.belrabex.daeau.quality.domain.QualitometerWithLinks
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.daeau.quality.model.{Qualitometer, QualitometerLight}
import fr.belrabex.daeau.station.links.contributor.QualitometerProducers
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormQualitometerDao @Inject()(implicit database: Database) extends QualitometerDao {

  override def get(id: Int): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"select #${Qualitometer.columns} from qualitometres where codequalitometre = $id".as(Qualitometer.parser.singleOpt)
  }

  /**
   * Several rows may share a BSS code; ordering by id with limit 1 returns the one with the lowest
   * id.
   */
  override def get(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"select #${Qualitometer.columns} from qualitometres where codebss = $code order by codequalitometre limit 1"
      .as(Qualitometer.parser.singleOpt)
  }

  /**
   * Empty ids return Seq() at once, which avoids an in () clause; ids not present are just absent.
   */
  override def getAll(ids: Seq[Double]): Seq[Qualitometer] =
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"select #${Qualitometer.columns} from qualitometres where codequalitometre in ($ids) order by codequalitometre"
        .as(Qualitometer.parser.*)
    }

  override def getAllLight(ids: Seq[Int]): Seq[QualitometerLight] =
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"""select codequalitometre, codebss, nom, codecommune, x, y, typeprojection from qualitometres
            where codequalitometre in ($ids) order by codequalitometre""".as(QualitometerLight.parser.*)
    }

  override def getAll(): Seq[Qualitometer] = database.withConnection { implicit c =>
    SQL"select #${Qualitometer.columns} from qualitometres order by codequalitometre".as(Qualitometer.parser.*)
  }

  override def getAllLight(): Seq[QualitometerLight] = database.withConnection { implicit c =>
    SQL"select codequalitometre, codebss, nom, codecommune, x, y, typeprojection from qualitometres order by codequalitometre"
      .as(QualitometerLight.parser.*)
  }

  override def getAllCodes(): Seq[String] = database.withConnection { implicit c =>
    SQL"select codebss from qualitometres where codebss is not null order by codebss".as(scalar[String].*)
  }

  override def getTypes(): Seq[Double] = database.withConnection { implicit c =>
    SQL"select distinct typequalitometre from qualitometres where typequalitometre is not null order by typequalitometre"
      .as(scalar[Double].*)
  }

  override def getByWatershed(watershed: Double): Seq[Qualitometer] = database.withConnection { implicit c =>
    SQL"select #${Qualitometer.columns} from qualitometres where codebassinversant = $watershed order by codequalitometre"
      .as(Qualitometer.parser.*)
  }

  override def getByWatermass(code: String): Seq[Qualitometer] = database.withConnection { implicit c =>
    SQL"""select #${Qualitometer.columns} from qualitometres
          where codequalitometre in (select codequalitometre from lien_qualito_masse_eau where code_me = $code)
          order by codequalitometre""".as(Qualitometer.parser.*)
  }

  override def create(qualitometer: QualitometerWithLinks): Double = database.withTransaction { implicit c =>
    // The new id is the current maximum plus one, or 1 on an empty table thanks to coalesce.
    val id = SQL"select coalesce(max(codequalitometre), 0) + 1 from qualitometres".as(scalar[Double].single)
    val q = qualitometer.qualitometer
    // Values follow the order of Qualitometer.columns, which must list these twelve columns in the
    // same order.
    SQL"""insert into qualitometres (#${Qualitometer.columns})
          values ($id, ${q.code}, ${q.name}, ${q.townCode}, ${q.x}, ${q.y}, ${q.projection}, ${q.river}, ${q.watershed},
                  ${q.frType}, ${q.qualitometerType}, ${q.contact})""".executeUpdate()
    setLinks(id, qualitometer.link_networks, qualitometer.link_watermasses)
    id
  }

  override def update(qualitometer: QualitometerWithLinks): Int = database.withTransaction { implicit c =>
    val q = qualitometer.qualitometer
    val updated =
      SQL"""update qualitometres set codebss = ${q.code}, nom = ${q.name}, codecommune = ${q.townCode}, x = ${q.x}, y = ${q.y},
              typeprojection = ${q.projection}, riviere = ${q.river}, codebassinversant = ${q.watershed}, typefr = ${q.frType},
              typequalitometre = ${q.qualitometerType}, codecontact = ${q.contact}
            where codequalitometre = ${q.id}""".executeUpdate()
    // Links are rewritten only when a station row was updated, so an unknown id leaves the link
    // tables alone. The result is the station row count, not the link count.
    if (updated > 0) setLinks(q.id, qualitometer.link_networks, qualitometer.link_watermasses)
    updated
  }

  override def updateLinks(id: Double, networks: Option[Seq[Int]], watermasses: Option[Seq[String]]): Int =
    database.withTransaction { implicit c => setLinks(id, networks, watermasses) }

  /**
   * For each link kind, None leaves existing links alone and an empty Seq deletes them all. A list
   * replaces them: delete first, then one insert per code, duplicates included. The result counts
   * inserted rows; networks Some(Seq(1, 2)) with watermasses None gives 2.
   */
  private def setLinks(id: Double, networks: Option[Seq[Int]], watermasses: Option[Seq[String]])(implicit c: Connection): Int = {
    val networkLinks = networks.map { codes =>
      SQL"delete from lien_qualito_reseaux where codequalitometre = $id".executeUpdate()
      codes.map(code => SQL"insert into lien_qualito_reseaux (codequalitometre, codereseau) values ($id, $code)".executeUpdate()).sum
    }
    val watermassLinks = watermasses.map { codes =>
      SQL"delete from lien_qualito_masse_eau where codequalitometre = $id".executeUpdate()
      codes.map(code => SQL"insert into lien_qualito_masse_eau (codequalitometre, code_me) values ($id, $code)".executeUpdate()).sum
    }
    networkLinks.getOrElse(0) + watermassLinks.getOrElse(0)
  }

  /**
   * Link rows are deleted before the station row, and only the count from the qualitometres delete
   * is returned.
   */
  override def delete(id: Double): Int = database.withTransaction { implicit c =>
    SQL"delete from lien_qualito_reseaux where codequalitometre = $id".executeUpdate()
    SQL"delete from lien_qualito_masse_eau where codequalitometre = $id".executeUpdate()
    SQL"delete from qualitometres where codequalitometre = $id".executeUpdate()
  }

  override def deleteData(id: Double): Int = database.withTransaction { implicit c =>
    // The analyses table name comes from the BSS code, lowercased with the root locale so it
    // doesn't depend on the default locale. Any double quote is doubled inside the quoted name,
    // and the name is spliced raw with #$ because names can't be bound. An unknown id drops
    // nothing.
    SQL"select codebss from qualitometres where codequalitometre = $id".as(scalar[String].singleOpt).foreach { code =>
      SQL"drop table if exists #${"\"analyses_" + code.toLowerCase(java.util.Locale.ROOT).replace("\"", "\"\"") + "\""}".execute()
    }
    // Returns the deleted prelevements plus operations. The dropped table is not counted, and the
    // qualitometres row itself stays.
    SQL"delete from prelevements where codequalitometre = $id".executeUpdate() +
      SQL"delete from qualitometres_points_operations where codequalitometre = $id".executeUpdate()
  }

  /**
   * One statement with no transaction; None writes NULL, and an unknown id gives 0.
   */
  override def updateContact(id: Double, contact: Option[Int]): Int = database.withConnection { implicit c =>
    SQL"update qualitometres set codecontact = $contact where codequalitometre = $id".executeUpdate()
  }

  override def updateLocalisation(id: Double, x: Option[Double], y: Option[Double], projection: Option[Int]): Int =
    database.withConnection { implicit c =>
      SQL"update qualitometres set x = $x, y = $y, typeprojection = $projection where codequalitometre = $id".executeUpdate()
    }

  /**
   * Pairs come distinct and sorted, but groupBy builds an unordered Map, so groups are sorted by
   * id again; producers inside a group keep query order. Rows (1,5), (1,7), (2,5) give producers 5
   * and 7 for station 1 and 5 for station 2.
   */
  override def getProducers(ids: Seq[Double]): Seq[QualitometerProducers] =
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"""select distinct codequalitometre, codeproducteur from qualitometres_points_operations
            where codequalitometre in ($ids) and codeproducteur is not null order by codequalitometre, codeproducteur"""
        .as((double("codequalitometre") ~ double("codeproducteur")).map(flatten).*)
        .groupBy(_._1).toSeq.sortBy(_._1)
        .map { case (id, rows) => QualitometerProducers(id, rows.map(_._2)) }
    }

  /**
   * Returns (codepoint, x, y) tuples in point order, with flatten turning the ~ chain into a
   * tuple; NULL coordinates come back as None.
   */
  override def getPointLocations(id: Double): Seq[(Double, Option[Double], Option[Double])] =
    database.withConnection { implicit c =>
      SQL"select codepoint, x, y from qualitometres_points where codequalitometre = $id order by codepoint"
        .as((double("codepoint") ~ SqlParser.get[Option[Double]]("x") ~ SqlParser.get[Option[Double]]("y")).map(flatten).*)
    }
}
