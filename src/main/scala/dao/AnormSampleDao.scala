/*
 * Reads and writes rows of the prelevements table through Anorm. Each sample is identified by its
 * station code (codequalitometre) together with its sample number (numprelevement). Insert works
 * out the next number for the station from the rows already there, while update and the two
 * finders address one row by that pair or by operation code. The date queries map rows to
 * SampleEdilabo, and one of them starts from the operations table so its filters apply to
 * operation dates and producers. Each method opens and releases its own connection from the
 * injected Database, except updateWithOperationWithConnection, which runs on the connection its
 * caller passes in.
 */
package dao

import java.sql.Connection
import javax.inject.Inject

import play.api.db.Database
import anorm._
import dao.itf.SampleDao
import domain.output.OperationWithSample
import model.Sample
import model.{QualitometerPoint, SampleEdilabo}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class AnormSampleDao @Inject()(database: Database) extends SampleDao {

  /**
   * A station with no samples gets number 1 and one whose maximum is 7 gets 8. The read and the
   * insert run one after the other on the same connection, and the new number is returned.
   */
  override def insert(sample: Sample): Option[Double] = {
    database.withConnection { implicit c =>
      // next sample number for the station is the current maximum + 1
      val row = SQL("select coalesce(max(numprelevement),0) from prelevements where codequalitometre={qualitometre}").on('qualitometre -> sample.qualitometer).as(RowParser(Success(_)).single)
      row match {
        // The type pattern matches only when the single column comes back as a Double; any other
        // type returns None and nothing is inserted.
        case Row(pk: Double) => {
          val id = pk + 1
          // startDate and startHour are both bound as java.util.Date through toDate.
          SQL"""
                insert into prelevements(numprelevement, codequalitometre, datedebut, heuredebut,
                                          commentaire,codeproducteurprincipal, referenceproducteurprincipal,
                                          codesupportprincipal,codeoperation, niveaupiezoavantprelevement,
                                          representativite, operateur,profdebut, proffin)
             values ($id, ${sample.qualitometer},${sample.startDate.toDate},${sample.startHour.toDate},
                    ${sample.comment}, ${sample.producer}, ${sample.producerRef}, ${sample.support},
                    ${sample.operation}, ${sample.piezometerLevel}, ${sample.representativeness},
                    ${sample.operator}, ${sample.startDepth}, ${sample.endDepth})
                """.execute()
          Some(id)
        }
        case _ => None
      }
    }
  }

  /**
   * The require check runs before any connection is opened and rejects null or any name that is
   * not a plain identifier. Only the row matching both sample number and station is changed.
   */
  override def update(field: String, value: Any, sample: Double, qualitometer: Double): Unit = {
    require(field != null && field.matches("[A-Za-z_][A-Za-z0-9_]*"), s"Invalid column name: $field")
    database withConnection { implicit c =>
      // Only Int, String, Long, Double and DateTime are handled; any other value, including null,
      // throws a MatchError.
      val realValue: ParameterValue = value match {
        case x: Int => ParameterValue.toParameterValue(x)
        case x: String => ParameterValue.toParameterValue(x)
        case x: Long => ParameterValue.toParameterValue(x)
        case x: Double => ParameterValue.toParameterValue(x)
        case x: DateTime => ParameterValue.toParameterValue(x.toDate)
      }

      // the column name is spliced literally into the statement
      SQL"""
        update prelevements set #$field=$realValue where numprelevement=$sample and codequalitometre=$qualitometer
        """.execute()
    }
  }


  /**
   * The Int ids are widened to Double for the comparison. singleOpt gives None when no row matches
   * and throws when more than one does. A null heuredebut is returned as the fixed timestamp from
   * the coalesce.
   */
  override def find(qualitometerId: Int, sampleId: Int): Option[Sample] = {
    database withConnection { implicit c =>
      SQL"""select numprelevement, codequalitometre, datedebut, coalesce(heuredebut, '1899-12-30 00:00:00.000000') as heuredebut, codeoperation, commentaire,
               codeproducteurprincipal, referenceproducteurprincipal, codesupportprincipal, niveaupiezoavantprelevement, representativite, operateur, profdebut, proffin,
               numlaboprincipal, codelaboprincipal, referencelaboprincipal, codefractionprincipal
            from prelevements
            where numprelevement=${sampleId.toDouble} and codequalitometre=${qualitometerId.toDouble}""".as(Sample.parser.singleOpt)
    }
  }

  /**
   * Uses the same columns and heuredebut default as find, but selects by operation code instead of
   * sample number.
   */
  override def findByOperation(qualitometerId: Double, operationId: Double): Option[Sample] = {
    database withConnection { implicit c =>
      SQL"""select numprelevement, codequalitometre, datedebut, coalesce(heuredebut, '1899-12-30 00:00:00.000000') as heuredebut, codeoperation, commentaire,
                codeproducteurprincipal, referenceproducteurprincipal, codesupportprincipal, niveaupiezoavantprelevement, representativite, operateur, profdebut, proffin,
                numlaboprincipal, codelaboprincipal, referencelaboprincipal, codefractionprincipal
            from prelevements
            where codeoperation=$operationId and codequalitometre=$qualitometerId""".as(Sample.parser.singleOpt)
    }
  }

  /**
   * Sets the four producer and laboratory columns on every row of the station that carries this
   * operation code. Returns the count of changed rows, which is 0 when none match.
   */
  override def updateWithOperationWithConnection(operation: OperationWithSample)(implicit c:Connection): Int = {
    SQL"""UPDATE prelevements SET
             referenceproducteurprincipal=${operation.producerRef},
             codelaboprincipal=${operation.laboratoryId},
             numlaboprincipal=${operation.analysisNumber},
             codefractionprincipal=${operation.fraction}
             where codeoperation=${operation.id} and codequalitometre=${operation.qualitometer}""".executeUpdate()
  }

  /**
   * select * hands every column to Sample.parser, and heuredebut is passed through without the
   * default that find applies.
   */
  override def getAllByStation(id: Double): Seq[Sample] =
    database.withConnection { implicit c =>
      SQL"""select *
          from prelevements
          where codequalitometre=$id
    """.as(Sample.parser.*)
    }

  /**
   * Each bound is optional and inclusive. Bounds are printed with the pattern YYYY-MM-dd, so only
   * the day part of each DateTime is used.
   */
  override def getByDate(id : Double, startDate : Option[DateTime], endDate : Option[DateTime]) : Seq[SampleEdilabo]= {
    database.withConnection { implicit c =>
      var req = "SELECT * FROM prelevements WHERE codequalitometre=" + id
      if (startDate.isDefined) {
        req = req + " and datedebut >= '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(startDate.get) + "' "
      }
      if (endDate.isDefined) {
        req = req + " and datedebut <=  '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(endDate.get) + "' "
      }
      SQL(req).as(SampleEdilabo.parser.*)
    }
  }

  /**
   * Left-joining prelevements keeps operations that have no sample, with their sample columns
   * null. The date bounds apply to the operation's datedebut.
   */
  override def getByDateQuesu(id: Double, startDate: Option[DateTime], endDate: Option[DateTime],
                              listProducer: Seq[Double]): Seq[SampleEdilabo] = {
    database.withConnection { implicit c =>
      var req = "SELECT * " +
        "FROM qualitometres_points_operations qpo " +
        "left join prelevements p on qpo.codeoperation = p.codeoperation and qpo.codequalitometre = p.codequalitometre " +
        "WHERE qpo.codequalitometre=" + id
      if (startDate.isDefined) {
        req = req + " and qpo.datedebut >= '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(startDate.get) + "' "
      }
      if (endDate.isDefined) {
        req = req + " and qpo.datedebut <=  '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(endDate.get) + "' "
      }
      // With an empty list no producer filter is added. Otherwise the operation's producer is
      // used, falling back to the sample's principal producer. The Doubles are printed as text, so
      // Seq(3.0, 5.0) becomes in ('3.0','5.0').
      if(listProducer.nonEmpty) {
        req = req + " and coalesce(qpo.codeproducteur, p.codeproducteurprincipal) in ('" + listProducer.mkString("','") + "')"
      }
      SQL(req).as(SampleEdilabo.parser.*)
    }
  }

  /**
   * operationId is matched against codeoperation. This gives None when no point matches and throws if
   * more than one row comes back.
   */
  override def getcodePoint(id : Int, operationId : Int) : Option[QualitometerPoint] = {
    database.withConnection { implicit c =>
      // The tuple IN matches station and point code together, so only points linked to this
      // operation at this station are returned.
      SQL"""select codequalitometre,
                 codepoint,
                 identifiant,
                 nom,
                 x,
                 y,
                 longeurtotale,
                 largeurdebit,
                 xamont,
                 yamont,
                 xaval,
                 yaval,
                 profdebut,
                 proffin,
                 profondeurrecommandee,
                 datedebut,
                 datefin,
                 recommendation,
                 objetprincipal,
                 commentaires,
                 code
                 from qualitometres_points
                 where (codequalitometre, codepoint) in
              (select codequalitometre, codepoint from qualitometres_points_operations
                where codequalitometre = $id
                and codeoperation = $operationId)
           """.as(QualitometerPoint.parser.singleOpt)
    }
  }

}
