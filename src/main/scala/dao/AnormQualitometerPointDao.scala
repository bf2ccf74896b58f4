/*
 * Reads and writes qualitometer point rows in qualitometres_points through Anorm, and lists the
 * site data of a campaign's qualitometers for EDILABO. The get method keeps only the newest
 * matching row by datedebut, while find returns every match. Both insert methods compute the next
 * codepoint as the highest existing one for the qualitometer plus one. They also write the fixed
 * identifiant '031' and nom 'Eau', and turn Joda dates into java.util.Date through getDate. Each
 * public method borrows its own connection from the injected Database.
 */
package dao

import java.util.Date

import anorm.SqlParser.scalar
import anorm._
import dao.itf.QualitometerPointDao
import fr.belrabex.daeau.quality.domain.QualitometerEDILABO
import javax.inject.Inject
import model.QualitometerPoint
import org.joda.time.DateTime
import play.api.db.Database
import util.AbstractDao

import scala.util.Try

class AnormQualitometerPointDao @Inject()(implicit database: Database) extends QualitometerPointDao {

    /**
     * With a support code, rows must also match identifiant. Rows are sorted by datedebut
     * descending and cut to one, so the latest-starting point wins, and singleOpt yields None when
     * nothing matches.
     */
    override def get(id: Double, support: Option[String]): Option[QualitometerPoint] = {
        support match {
            case Some(code) => database.withConnection { implicit c =>
                SQL"SELECT * FROM qualitometres_points WHERE codequalitometre=$id AND identifiant=$code order by datedebut desc limit 1"
                  .on('id -> id).as(QualitometerPoint.parser.singleOpt)
            }
            case _ => database.withConnection { implicit c =>
                SQL"SELECT * FROM qualitometres_points WHERE codequalitometre=$id order by datedebut desc limit 1"
                  .on('id -> id).as(QualitometerPoint.parser.singleOpt)
            }
        }
    }

    /**
     * Picks the qualitometres whose code appears as codesite in campagnes_sites for the campaign.
     * The left join keeps sites with no matching commune, leaving nomcommune null for them, and
     * codification is always returned as 0.
     */
    override def getAllEDILABOByCampaign(campaignId: Double): Seq[QualitometerEDILABO] = {
        database.withConnection {implicit c =>
            SQL"""
      select codequalitometre,
        codebss,
        qualitometres.nom,
        qualitometres.x,
        qualitometres.y,
        qualitometres.typeprojection,
        communes.nom as nomcommune,
        designation,
        localisation,
        qualitometres.codecommune,
        0 as codification
      from qualitometres
        left join communes on qualitometres.codecommune = communes.codecommune
      where codequalitometre in (select codesite
          from campagnes_sites where codecampagne = $campaignId)""".as(QualitometerEDILABO.parser.*)
        }
    }

    /**
     * An empty sequence returns at once without opening a connection.
     */
    override def insert(qualitometerPoints: Seq[QualitometerPoint], idqualito: Double): Unit = {
        if (qualitometerPoints.nonEmpty) {
            database.withConnection { implicit c =>
                // Point codes continue from the highest existing one for this qualitometer
                var idQualitometerPoint =
                    // When the query yields no value, numbering starts at 1. Otherwise, if the max
                    // is 4, three points receive codes 5, 6 and 7.
                    SQL("select max(q.codepoint) from qualitometres_points q where q.codequalitometre={idqualito}")
                        .on('idqualito -> idqualito)
                        .as(scalar[Int].singleOpt) match {
                        case Some(pk) => pk + 1
                        case _ => 1
                    }
                // All rows go in one batch statement. The head takes the starting code, and each
                // tail element takes the next one.
                BatchSql(
                    AbstractDao.getStringInsert(
                        "qualitometres_points",
                        List(
                            "codequalitometre", "codepoint", "identifiant", "nom", "datedebut", "datefin", "profdebut", "proffin", "commentaires"
                        )
                    ),
                    getNamedParameter(qualitometerPoints.head, idqualito, idQualitometerPoint),
                    qualitometerPoints.tail.map {
                        qualitometerPoint =>
                            // Incrementing before building the parameters keeps codes consecutive
                            // after the head's code.
                            idQualitometerPoint += 1
                            getNamedParameter(qualitometerPoint, idqualito, idQualitometerPoint)
                    }: _*
                ).execute()
            }
        }
    }

    /**
     * Writes one point and returns the stored row parsed from RETURNING. idqualito only scopes the
     * max lookup, while the inserted codequalitometre comes from point.codequalitometre.
     */
    override def insert(point: QualitometerPoint, idqualito: Double): Option[QualitometerPoint] = {
        database.withConnection{ implicit c =>
            val pointId: Double =
                // coalesce turns an empty table slice into 0, so the first point of a qualitometer
                // gets code 1.
                SQL"""
                SELECT coalesce(MAX(codepoint), 0)
                FROM qualitometres_points
                WHERE codequalitometre=$idqualito
            """.as(scalar[Double].singleOpt) match {
                    case Some(pk) => pk + 1
                    case _ => 1
                }

            SQL"""
                INSERT INTO qualitometres_points (
                    codequalitometre,
                    codepoint,
                    identifiant,
                    nom,
                    datedebut,
                    datefin,
                    profdebut,
                    proffin,
                    commentaires
                ) VALUES (
                    ${point.codequalitometre},
                    $pointId,
                    '031',
                    'Eau',
                    ${getDate(point.start)},
                    ${getDate(point.end)},
                    ${point.startDepth},
                    ${point.endDepth},
                    ${point.comment}
                ) RETURNING *
            """.as(QualitometerPoint.parser.singleOpt)
        }
    }

    /**
     * Any failure while querying or parsing becomes None through Try. No matching rows gives Some
     * of an empty list, so callers can tell an error from an empty result.
     */
    override def find(idQualito: Double, support: Option[String]): Option[List[QualitometerPoint]] = {
        database.withConnection{ implicit c =>
            support match {
                case Some(code) =>
                    Try (
                        SQL(AbstractDao.findBy("qualitometres_points", Seq("codequalitometre", "identifiant")))
                            .on(
                                'codequalitometre -> idQualito,
                                'identifiant -> code
                            ).as(QualitometerPoint.parser.*)
                    ).toOption
                case None =>
                    Try (
                        SQL(AbstractDao.findBy("qualitometres_points", "codequalitometre"))
                            .on('codequalitometre -> idQualito).as(QualitometerPoint.parser.*)
                    ).toOption
            }
        }
    }

    /**
     * Builds one batch row. Its parameter names match the column list given to
     * AbstractDao.getStringInsert in the batch insert, so renaming one side requires renaming the
     * other.
     */
    private def getNamedParameter(qualitometerPoint: QualitometerPoint, idqualito: Double, idQualitometerPoint: Int): Seq[NamedParameter] = {
        val dateDebut: Option[Date] = getDate(qualitometerPoint.start)
        val dateFin: Option[Date] = getDate(qualitometerPoint.end)
        Seq(
            "codequalitometre" -> idqualito,
            "codepoint" -> idQualitometerPoint,
            "identifiant" -> "031",
            "nom" -> "Eau",
            "datedebut" -> dateDebut,
            "datefin" -> dateFin,
            "profdebut" -> qualitometerPoint.startDepth,
            "proffin" -> qualitometerPoint.endDepth,
            "commentaires" -> qualitometerPoint.comment
        )
    }

    /**
     * Converts a Joda DateTime to java.util.Date for binding, and an absent date stays None.
     */
    private def getDate(date: Option[DateTime]): Option[Date] =
        date.map(_.toDate)

}
