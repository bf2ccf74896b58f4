/*
 * Reads and writes piezometer measures in a PostgreSQL database through Anorm. It works on the
 * shared chroniques and chroniques_brutes tables, on per-station tables whose names are built from
 * a code with the pz_ or piezometre_prelevement_ prefix, and on the parametrage_data lookup. Batch
 * methods open a connection or transaction from the injected Database and hand it, as an implicit
 * Connection, to the per-row insert, update and delete methods, so every row of a batch shares one
 * transaction. Corrected columns are written only when a value differs from its initial one, and
 * reads coalesce them over the originals. Raw-measure changes are reported to
 * quesoutJournalDao.updateJournal with a date from the batch.
 */
package fr.belrabex.daeau.piezometry.anorms

import java.sql.Connection

import javax.inject.Inject
import anorm.SqlParser.get
import anorm._
import fr.belrabex.daeau.export.qesout.QuesoutJournalDao
import fr.belrabex.daeau.piezometry.domain.SPIMeasure
import fr.belrabex.daeau.piezometry.domain.input.{PiezometerChronicMeasureInput, PiezometerMeasureInput, PiezometerSampleInput}
import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDao
import fr.belrabex.daeau.piezometry.model.measure.{PiezometerChronicMeasure, PiezometerChronicRawMeasure, PiezometerMeasureStatistics, PiezometryDataType}
import fr.belrabex.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.belrabex.daeau.station.links.landmark.Landmark
import fr.belrabex.daeau.station.model.MeasureDate
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.{DateUtil, MathUtil, PiezometryUtils}
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.Try

class AnormPiezometerMeasureDao @Inject()(implicit database: Database, logUtil: LogUtil, quesoutJournalDao: QuesoutJournalDao)
    extends PiezometerMeasureDao {

  /**
   * Select list for chroniques_brutes reads: it returns both the stored and the effective values,
   * with the aliases valeur and ngf holding the corrected column when it is not NULL and the
   * original otherwise.
   */
  val columns = "codepiezometre,typeid,datemesure,valeurmesure,valeurngf,cotechronique,coalesce(valeurmesurecorrigee, valeurmesure) valeur," +
    "coalesce(valeurngfcorrigee, valeurngf) ngf,modemesure,statutmesure,qualificationmesure,naturemesure,pointinitial,referencealtimetrique,repere," +
    "coderesponsablevalidation,codegestionnaire,codeproducteur,jobexecutionid,datecreation,datemaj,loginmaj"

  /**
   * The to_timestamp expression keeps only the characters of heure's text from position 12 onward
   * and puts them on the fixed day 1970-12-31; for example '2020-05-04 13:45:00' becomes
   * '1970-12-31 13:45:00', so every hour value lands on the same date.
   */
  val columnName = "datecreation, to_timestamp('1970-12-31 ' || substr(heure::text, 12), 'YYYY-mm-DD HH24:mi:ss') as heure, valeur, continuite, " +
    "modeobtention, precision, validite, qualification, naturemesure"

  /**
   * Same projection as columnName, with the type and suppression columns added before
   * naturemesure.
   */
  val columNameData = "datecreation, to_timestamp('1970-12-31 ' || substr(heure::text, 12), 'YYYY-mm-DD HH24:mi:ss') as heure, valeur, continuite, " +
    "modeobtention, precision, validite, qualification, type, suppression, naturemesure"

  /**
   * Builds a double-quoted identifier for table names spliced in with #$. Only ASCII A to Z is
   * lowercased, and any embedded quote is doubled; for example pz_AB"1 becomes "pz_ab""1".
   */
  private def tableIdentifier(name: String): String =
    "\"" + name.map(ch => if (ch >= 'A' && ch <= 'Z') ch.toLower else ch).replace("\"", "\"\"") + "\""

  /**
   * Both bounds are strict, so rows dated exactly at start or end are left out. With both dates
   * and withWhere false the result is "AND datemesure > X AND datemesure < Y", with one date it is
   * a single condition, and with none it is an empty string. Every caller in this class passes
   * false because its query already has a WHERE clause.
   */
  def getDatesSQL(start: Option[DateTime], end: Option[DateTime], withWhere: Boolean = true) = {
      val result = Seq(start.map("datemesure > " + DateUtil.getPostgreDate(_)),
          end.map("datemesure < " + DateUtil.getPostgreDate(_))).flatten
          .mkString(" AND ")

      if(withWhere) {
          if(result.nonEmpty) "WHERE " + result
          else ""
      }
      else {
          if(result.nonEmpty) "AND " + result
          else ""
      }
  }

  /**
   * Reads chroniques rows with typecumul = 0; the next method differs only in asking for typecumul
   * = 1.
   */
  override def getAllPiezometerMeasure(id: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[PiezometerChronicMeasure] =
    database.withConnection { implicit c =>
      SQL"select * from chroniques WHERE codepiezometre = $id AND typeid = -1 AND typecumul = 0 #${getDatesSQL(startDate, endDate, false)}"
          .as(PiezometerChronicMeasure.parser.*)
    }

  override def getAllPiezometerMinMeasure(id: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[PiezometerChronicMeasure] =
    database.withConnection { implicit c =>
      SQL"select * from chroniques WHERE codepiezometre = $id AND typeid = -1 AND typecumul = 1 #${getDatesSQL(startDate, endDate, false)}"
          .as(PiezometerChronicMeasure.parser.*)
    }

  /**
   * Opens a connection and delegates to the WC variant.
   */
  def getPiezometerMeasuresFromType(id: Int, dataType: Int,
                                    startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c => getPiezometerMeasuresFromTypeWC(id, dataType, startDate, endDate) }

  def getPiezometerMeasuresFromTypeWC(id: Int, dataType: Int,
                                      startDate: Option[DateTime] = None,
                                      endDate: Option[DateTime] = None)(implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c =>
      // The type id is bound as a parameter, while the date filter is spliced in as SQL text.
      SQL"select #$columns from chroniques_brutes WHERE codepiezometre = $id AND typeid = $dataType #${getDatesSQL(startDate, endDate, false)}"
          .as(PiezometerChronicRawMeasure.parser.*)
    }

  def getPiezometersMeasuresFromType(ids: Seq[Int], dataType: Int,
                                     startDate: Option[DateTime] = None,
                                     endDate: Option[DateTime] = None): Seq[PiezometerChronicRawMeasure] =
    // Opens a connection and delegates to the WC variant.
    database.withConnection { implicit c => getPiezometersMeasuresFromTypeWC(ids, dataType, startDate, endDate) }

  def getPiezometersMeasuresFromTypeWC(ids: Seq[Int], dataType: Int,
                                       startDate: Option[DateTime] = None,
                                       endDate: Option[DateTime] = None)(implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c =>
      // An empty id list returns at once, because "IN ()" would not be valid SQL.
      if(ids.isEmpty) Seq()
      else {
        // The Int ids are joined into literal SQL text; for example Seq(12, 7) gives "IN (12,7)".
        SQL"select #$columns from chroniques_brutes WHERE codepiezometre IN #${ids.mkString("(", ",", ")")} AND typeid = $dataType #${getDatesSQL(startDate, endDate, false)}"
            .as(PiezometerChronicRawMeasure.parser.*)
      }
    }

  def getPiezometerBruteMeasures(id: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c => getPiezometerBruteMeasuresWC(id, startDate, endDate) }

  /**
   * Runs on the caller's connection, and typeid is fixed at -1.
   */
  override def getPiezometerBruteMeasuresWC(id: Int, startDate: Option[DateTime], endDate: Option[DateTime])(implicit c: Connection): Seq[PiezometerChronicRawMeasure] = {
    SQL"select #$columns from chroniques_brutes WHERE codepiezometre = $id AND typeid = -1 #${getDatesSQL(startDate, endDate, false)}"
        .as(PiezometerChronicRawMeasure.parser.*)
  }

  /**
   * Any exception raised inside, including the two thrown below or a MatchError, comes back as a
   * Failure rather than propagating.
   */
  override def getAllMonthAverages(id: Int): Try[Seq[SPIMeasure]] =
    database.withConnection { implicit c =>
      Try {
        // The first query returns the span of typeid -1 dates, and the monthly averages are only
        // computed once that span covers at least ten years.
        SQL"select min(datemesure), max(datemesure) from chroniques_brutes where codepiezometre=$id and typeid=-1"
            .as((get[Option[DateTime]](1) ~ get[Option[DateTime]](2)).single) match {
          case None ~ None =>
            throw new Exception("No measures found.")
          case Some(min) ~ Some(max) =>
            // At least 10 years between first measure and last measure
            if (max.minusYears(10).getMillis < min.getMillis) {
              throw new Exception("Need 10 years of history to calculate SPI.")
            }

            // The inner query keeps one row per calendar day, with that day's latest date and
            // highest valeurngf taken independently. The outer query averages those daily maxima
            // per 'YYYY-MM' in ascending order, using the stored valeurngf rather than the
            // corrected column.
            SQL"""SELECT to_char(maxj.datemesure,'YYYY-MM') as mois, avg(maxj.valeurngf) as valeur FROM (
                                  select max(datemesure) datemesure, max(valeurngf) valeurngf FROM chroniques_brutes WHERE codepiezometre = $id AND typeid=-1 GROUP BY to_char(datemesure,'YYYY-MM-DD')
                                 ) maxj GROUP BY to_char(maxj.datemesure,'YYYY-MM') ORDER BY to_char(maxj.datemesure,'YYYY-MM') ASC;"""
              .as(SPIMeasure.parser.*)
        }
      }
    }

  override def getLastMeasureDate(id: Int): Option[DateTime] =
    database.withConnection { implicit c =>
      // Latest typeid -1 measure date for the piezometer.
      SQL"select max(datemesure) from chroniques_brutes WHERE codepiezometre = $id AND typeid=-1"
        .as(SqlParser.scalar[DateTime].singleOpt)
    }

  override def getLastDefinedMeasureDate(id: Int): Option[MeasureDate] =
    database.withConnection { implicit c =>
      // The subquery finds the latest date whose valeurmesure is not NULL, and the outer query
      // joins back on that date to fetch the row. The result is None when no such row exists.
      SQL"""
            select datemesure as date, valeurmesure as valeur
            from chroniques_brutes,
                 (select max(datemesure) as maxdate
                  from chroniques_brutes
                  where codepiezometre = $id and typeid = -1 and valeurmesure notnull) as max
            where codepiezometre = $id
              and typeid = -1
              and datemesure = maxdate
        """.as(MeasureDate.parser.singleOpt)
    }

  override def getPiezometryDataTypes(): Seq[PiezometryDataType] = {
    database.withConnection { implicit c =>
      // Only rows with projet 'SIES' and id above 3 are returned.
      SQL"select id, libelle, afficherdata, warningdelai, alertesdelai, unite, ordreaffichage from parametrage_data where projet='SIES' and id > 3"
          .as(PiezometryDataType.parser.*)
    }
  }

  override def updatePiezometerMaxMeasures(bssCode: String, measures: Seq[PiezometerMeasureInput]): (Int, Int) = {
    // A single transaction covers the whole batch, so an exception in any row rolls back the rows
    // already written.
    database.withTransaction { implicit c =>
      val tableName = tableIdentifier("pz_" + bssCode)
      measures.foldLeft[(Int, Int)]((0, 0)) {(acc, measure) =>
        // isNew Some(true) means insert, while None or Some(false) means update. The fold returns
        // (inserted, updated); for example, inputs flagged Some(true), None and Some(false), each
        // touching one row, give (1, 2).
        if(measure.isNew.isDefined && measure.isNew.get)
          (acc._1 + insertPiezometerMaxMeasure(tableName, measure), acc._2)
        else (acc._1, acc._2 + updatePiezometerMaxMeasure(tableName, measure))
      }
    }
  }

  override def updatePiezometerMaxMeasure(tableName: String, measure: PiezometerMeasureInput)(implicit c: Connection): Int = {
    // Requires initialCreationDate and initialHour to be set, since .get throws on None. The row
    // is matched on its original date and hour, which lets this update move the measure to a new
    // date or hour.
    val criteria = DateUtil.getDateRequest(measure.initialCreationDate.get, measure.initialHour.get)
      SQL"""UPDATE #$tableName SET
             datecreation = ${measure.creationDate.toDate},
             heure = ${measure.hour.toDate},
             valeur = ${measure.value},
             continuite = ${measure.continuity},
             modeobtention = ${measure.obtainingMode},
             precision = 0,
             validite = ${measure.validity},
             qualification = ${measure.qualification},
             naturemesure = ${measure.nature}
        WHERE #$criteria""".executeUpdate()
  }

  /**
   * Inserts one row into the already quoted table name, with precision always written as 0.
   */
  override def insertPiezometerMaxMeasure(tableName: String, measure: PiezometerMeasureInput)(implicit c: Connection): Int = {
      SQL"""INSERT INTO #$tableName (datecreation, heure, valeur, continuite, modeobtention, precision, validite, qualification, naturemesure)
            VALUES (
               ${measure.creationDate.toDate},
               ${measure.hour.toDate},
               ${measure.value},
               ${measure.continuity},
               ${measure.obtainingMode},
               0,
               ${measure.validity},
               ${measure.qualification},
               ${measure.nature}
            )""".executeUpdate()
  }

  override def deletePiezometerMaxMeasures(bssCode: String, measures: Seq[PiezometerMeasureInput]): Int = {
    // Each measure deletes the rows matching its initial date and hour, and the returned total is
    // the sum of rows removed.
    database.withTransaction { implicit c =>
      val tableName = tableIdentifier("pz_" + bssCode)
      measures.foldLeft[Int](0) {(acc, measure) =>
        acc + SQL"DELETE FROM #$tableName where #${DateUtil.getDateRequest(measure.initialCreationDate.get, measure.initialHour.get)}".executeUpdate()
      }
    }
  }

  override def updatePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) = {
    database.withTransaction {implicit c =>
        // Same insert-or-update tally as updatePiezometerMaxMeasures, applied to chroniques_brutes
        // with the caller's data type.
        measures.foldLeft[(Int, Int)]((0, 0)) { (acc, piezoChronicMeasureInput) =>
            if(piezoChronicMeasureInput.isNew.isDefined && piezoChronicMeasureInput.isNew.get)
              (acc._1 + insertPiezometerTypedMeasure(piezoChronicMeasureInput, user), acc._2)
            else (acc._1, acc._2 + updatePiezometerTypedMeasure(piezoChronicMeasureInput, user))
        }
    }
  }

  override def updatePiezometerTypedMeasure(measure: PiezometerChronicMeasureInput, user: String)
                                           (implicit c: Connection) : Int = {

    // When value equals initialValue, including both being None, the two corrected columns are set
    // to NULL so reads fall back to the originals. For example, initialValue Some(2.5) with value
    // Some(2.7) stores 2.7 as the corrected measure and measure.NGF as the corrected NGF.
    val valueMesure = if(measure.value == measure.initialValue) None
    else measure.value
    val valueNGF = if(measure.value == measure.initialValue) None
    else measure.NGF
    
    // The row is keyed by piezometer, type and measure date, and datemaj and loginmaj record the
    // current time and the given user.
    SQL"""UPDATE chroniques_brutes SET
         valeurmesurecorrigee = $valueMesure,
         valeurngfcorrigee = $valueNGF,
         modemesure = ${measure.measureMode},
         statutmesure = ${measure.status},
         qualificationmesure = ${measure.qualification},
         naturemesure = ${measure.nature},
         pointinitial = ${measure.initialPoint},
         referencealtimetrique = ${measure.refAlti},
         repere = ${measure.landmark},
         coderesponsablevalidation = ${measure.validator},
         codegestionnaire = ${measure.manager},
         codeproducteur = ${measure.producer},
         datemaj = ${new DateTime().toDate},
         loginmaj = $user
           WHERE codepiezometre=${measure.piezoId} AND typeid = ${measure.dataType} AND datemesure = ${measure.date.toDate}
           """.executeUpdate()
  }

  override def insertPiezometerTypedMeasure(measure: PiezometerChronicMeasureInput, user: String)
                                           (implicit c: Connection): Int = {

    // Same correction rule as the update: the corrected columns stay NULL unless value differs
    // from initialValue.
    val valueMesure = if(measure.value == measure.initialValue) None
                      else measure.value
    val valueNGF = if(measure.value == measure.initialValue) None
                   else measure.NGF

        // The submitted value and NGF are also stored as the original valeurmesure and valeurngf.
        // datecreation and datemaj each take their own current instant.
        SQL"""INSERT INTO chroniques_brutes (codepiezometre,typeid,datemesure,valeurmesure,valeurngf,cotechronique,valeurmesurecorrigee,valeurngfcorrigee,modemesure,statutmesure,
              qualificationmesure,naturemesure,pointinitial,referencealtimetrique,repere,coderesponsablevalidation,codegestionnaire,codeproducteur,datecreation,datemaj,loginmaj)
            VALUES (
             ${measure.piezoId},
             ${measure.dataType},
             ${measure.date.toDate},
             ${measure.value},
             ${measure.NGF},
             ${measure.cote},
             $valueMesure,
             $valueNGF,
             ${measure.measureMode},
             ${measure.status},
             ${measure.qualification},
             ${measure.nature},
             ${measure.initialPoint},
             ${measure.refAlti},
             ${measure.landmark},
             ${measure.validator},
             ${measure.manager},
             ${measure.producer},
             ${new DateTime().toDate},
             ${new DateTime().toDate},
             $user
            )""".executeUpdate()
  }

  override def deletePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput]): Int =
    database.withTransaction { implicit c =>
      // Deletes each row by its piezometer, type and date key, and returns the total number of
      // rows removed.
      measures.map(measure =>
        SQL"DELETE FROM chroniques_brutes where codepiezometre=${measure.piezoId} and typeid=${measure.dataType} and datemesure=${measure.date.toDate}".executeUpdate()).sum
    }

  override def resetPiezometerTypedMeasures(id: Int, start: DateTime, end:DateTime, dataType: Int, user: String): Int =
    // Runs without a transaction. Unlike getDatesSQL, both bounds are inclusive, and the corrected
    // values are cleared while statutmesure and qualificationmesure are reset to fixed codes.
    database.withConnection { implicit c =>
      SQL"""UPDATE chroniques_brutes SET
              valeurmesurecorrigee = NULL,
              valeurngfcorrigee = NULL,
              statutmesure = 1,
              qualificationmesure = 4,
              datemaj = ${new DateTime().toDate},
              loginmaj = $user
              WHERE codepiezometre = $id AND typeid = $dataType AND datemesure >= ${start.toDate} AND  datemesure <= ${end.toDate}
           """.executeUpdate()
    }

  override def updatePiezometerSampleMeasures(bssCode: String, measures: Seq[PiezometerSampleInput]): (Int, Int) = {
      // Same insert-or-update tally as updatePiezometerMaxMeasures, applied to the station's
      // sample table.
      database.withTransaction { implicit c =>
          val tableName = tableIdentifier("piezometre_prelevement_" + bssCode)
          measures.foldLeft[(Int, Int)]((0, 0)) {(acc, measure) =>
              if(measure.isNew.isDefined && measure.isNew.get)
                (acc._1 + insertPiezometerSampleMeasure(tableName, measure), acc._2)
              else (acc._1, acc._2 + updatePiezometerSampleMeasure(tableName, measure))
          }
      }
  }

  override def updatePiezometerSampleMeasure(tableName: String, measure: PiezometerSampleInput)(implicit c: Connection): Int = {
      // Matches the row on its original sample date and hour, so initialSampleDate and
      // initialSampleHour must be set, and passes the sample table's own column names to
      // getDateRequest.
      val criteria = DateUtil.getDateRequest(measure.initialSampleDate.get, measure.initialSampleHour.get, "dateprelevement", "heureprelevement")
      SQL"""UPDATE #$tableName SET
             dateprelevement = ${measure.sampleDate.toDate},
             heureprelevement = ${measure.sampleHour.toDate},
             valeur = ${measure.value},
             usage = ${measure.usage},
             preleveur = ${measure.sampler}
        WHERE #$criteria""".executeUpdate()
  }

  /**
   * Inserts one sample row into the already quoted table name.
   */
  override def insertPiezometerSampleMeasure(tableName: String, measure: PiezometerSampleInput)(implicit c: Connection): Int = {
      SQL"""INSERT INTO #$tableName (dateprelevement, heureprelevement, valeur, usage, preleveur)
            VALUES (
               ${measure.sampleDate.toDate},
               ${measure.sampleHour.toDate},
               ${measure.value},
               ${measure.usage},
               ${measure.sampler}
            )""".executeUpdate()
  }

  override def deletePiezometerSampleMeasures(bssCode: String, measures: Seq[PiezometerSampleInput]): Int = {
      database.withTransaction { implicit c =>
          // Each input deletes the rows matching its initial sample date and hour, and the
          // returned total is the sum of rows removed.
          val tableName = tableIdentifier("piezometre_prelevement_" + bssCode)
          measures.foldLeft[Int](0) {(acc, measure) =>
              acc + SQL"DELETE FROM #$tableName where #${DateUtil.getDateRequest(measure.initialSampleDate.get, measure.initialSampleHour.get, "dateprelevement", "heureprelevement")}".executeUpdate()
          }
      }
  }

  override def updatePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) = {
    database.withTransaction { implicit c =>
      // The third accumulator gathers the inputs whose insert or update touched at least one row.
      // Prepending reverses their order, which does not matter because only the minimum date is
      // used.
      val res = measures.foldLeft[(Int, Int, Seq[PiezometerChronicMeasureInput])]((0, 0, Seq())) { (acc, piezoChronicMeasureInput) =>
        if(piezoChronicMeasureInput.isNew.isDefined && piezoChronicMeasureInput.isNew.get) {
          val insertRes = insertPiezometerRawMeasure(piezoChronicMeasureInput, user)
          (acc._1 + insertRes, acc._2,
             if(insertRes > 0) piezoChronicMeasureInput +: acc._3
             else acc._3)
        }
        else {
          val updateRes = updatePiezometerRawMeasure(piezoChronicMeasureInput, user)
          (acc._1, acc._2 + updateRes,
             if(updateRes > 0) piezoChronicMeasureInput +: acc._3
             else acc._3)
        }
      }

      // The journal is updated once, and only if something changed, using the earliest affected
      // date together with that same measure's piezoId.
      if(res._3.nonEmpty) {
        val oldest = res._3.minBy(_.date.getMillis)
        quesoutJournalDao.updateJournal(oldest.date, oldest.piezoId)
      }

      (res._1, res._2)
    }
  }

  override def updatePiezometerRawMeasure(measure: PiezometerChronicMeasureInput, user: String)
                                         (implicit c: Connection): Int = {

    // Unlike the typed variant, the decision here compares NGF with initialNGF. When they are
    // equal, both corrected columns are cleared even if value changed.
    val valueMesure = if(measure.NGF == measure.initialNGF) None
    else measure.value
    val valueNGF = if(measure.NGF == measure.initialNGF) None
    else measure.NGF

    // typeid is fixed at -1, and the other columns are overwritten from the input.
    SQL"""UPDATE chroniques_brutes SET
         valeurmesurecorrigee = $valueMesure,
         valeurngfcorrigee = $valueNGF,
         modemesure = ${measure.measureMode},
         statutmesure = ${measure.status},
         qualificationmesure = ${measure.qualification},
         naturemesure = ${measure.nature},
         pointinitial = ${measure.initialPoint},
         referencealtimetrique = ${measure.refAlti},
         repere = ${measure.landmark},
         coderesponsablevalidation = ${measure.validator},
         codegestionnaire = ${measure.manager},
         codeproducteur = ${measure.producer},
         datemaj = ${new DateTime().toDate},
         loginmaj = $user
           WHERE codepiezometre=${measure.piezoId} AND typeid = -1 AND datemesure = ${measure.date.toDate}
           """.executeUpdate()
  }

  override def insertPiezometerRawMeasure(measure: PiezometerChronicMeasureInput, user: String)
                                         (implicit c: Connection): Int = {

    // Uses the same NGF-based correction rule as updatePiezometerRawMeasure.
    val valueMesure = if(measure.NGF == measure.initialNGF) None
    else measure.value
    val valueNGF = if(measure.NGF == measure.initialNGF) None
    else measure.NGF

    // Inserts with typeid -1, storing the submitted value and NGF as the originals.
    SQL"""INSERT INTO chroniques_brutes (codepiezometre,typeid,datemesure,valeurmesure,valeurngf,cotechronique,valeurmesurecorrigee,valeurngfcorrigee,modemesure,statutmesure,
              qualificationmesure,naturemesure,pointinitial,referencealtimetrique,repere,coderesponsablevalidation,codegestionnaire,codeproducteur,datecreation,datemaj,loginmaj)
            VALUES (
             ${measure.piezoId},
             -1,
             ${measure.date.toDate},
             ${measure.value},
             ${measure.NGF},
             ${measure.cote},
             $valueMesure,
             $valueNGF,
             ${measure.measureMode},
             ${measure.status},
             ${measure.qualification},
             ${measure.nature},
             ${measure.initialPoint},
             ${measure.refAlti},
             ${measure.landmark},
             ${measure.validator},
             ${measure.manager},
             ${measure.producer},
             ${new DateTime().toDate},
             ${new DateTime().toDate},
             $user
            )""".executeUpdate()
  }

  override def purgePiezometerAllMeasures(id: Int, start: DateTime, end: DateTime): Int =
    database.withTransaction { implicit c =>
      // Both date bounds are inclusive.
      val result = SQL"DELETE FROM chroniques_brutes WHERE codepiezometre=$id AND typeid=-1 AND datemesure >= ${start.toDate} AND datemesure <= ${end.toDate}".executeUpdate()
      // The journal is touched with the range start only when at least one row was deleted.
      if(result >= 1) {
        quesoutJournalDao.updateJournal(start, id)
      }
      result
    }

  override def replacePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], start: DateTime, end: DateTime, user: String): (Int, Int) =
    database.withTransaction { implicit c =>
      // measures(0) throws on an empty sequence. The delete uses only the first measure's
      // piezometer, while each insert uses its own piezoId.
      val id = measures(0).piezoId
      // The delete runs before the inserts, so rows added by this call inside the range are kept.
      val result_delete = SQL"DELETE FROM chroniques_brutes WHERE codepiezometre=$id AND typeid=-1 AND datemesure >= ${start.toDate} AND datemesure <= ${end.toDate}".executeUpdate()
      val result_insert = measures.map(measure => {
        // Only measures flagged isNew Some(true) are inserted, and the rest count 0. For example,
        // 5 rows in the range and 3 new measures return (3, 5), as (inserted, deleted).
        if (measure.isNew.contains(true)) insertPiezometerRawMeasure(measure, user)
        else 0
      }).sum

      if (result_delete >= 1) {
        quesoutJournalDao.updateJournal(start, id)
      }

      (result_insert, result_delete)
    }

  override def updateMeasuresLandmarksAndRefAltis(stationId: Int): Int =
    // The transaction makes the exception thrown for a measure without landmark undo every row
    // already updated.
    database.withTransaction { implicit c =>
      updateMeasuresLandmarksAndRefAltisWC(stationId)
    }

  override def updateMeasuresLandmarksAndRefAltisWC(stationId: Int)(implicit c: Connection): Int = {
    // Landmarks and altimetric systems are loaded from every station in one query each, and
    // PiezometryUtils picks the matching pair per measure.
    val measures : Seq[PiezometerChronicRawMeasure] = getPiezometerBruteMeasuresWC(stationId)
    val landmarks: Seq[Landmark] = SQL"SELECT CAST(codepiezometre AS INTEGER), datedebut, datefin, hauteur, origine, commentaires, naturesystemealti, datesystemealti FROM reperes".as(Landmark.parser.*)
    val refAltis: Seq[AltimetrySystem] = SQL"SELECT CAST(codepiezometre AS INTEGER), codenature, datedebut, datefin, altitude, systemealtimetrique, modeobtention, commentaire FROM systemes_altimetriques".as(AltimetrySystem.parser.*)

    measures.map(m =>
      PiezometryUtils.getMeasureLandmarkAndRefAlti(m, landmarks, refAltis) match {
        case None => throw new Exception(s"Measure at ${DateUtil.getPostgreDate(m.date)} as no landmark or altimetric system found.")
        case Some((landmark, ref)) =>
          // Rows whose stored refAlti and landmark already equal the chosen ones are skipped and
          // count 0.
          if(m.refAlti != ref.altitude || m.landmark != landmark.height) {
            // Falls back to initialNGF when NGF is None; if both are None, .get throws and aborts
            // the transaction.
            val newNGF = m.NGF.getOrElse(m.initialNGF.get)
            // cote must be set. For cote 1 the value equals the NGF; otherwise it is landmark
            // height plus altitude minus NGF, rounded to two places, so height 0.5, altitude 100.0
            // and NGF 95.25 give 5.25.
            val newValue = m.cote.get.toInt match {
              case 1 => newNGF
              case _ => MathUtil.roundAt2(landmark.height.get + ref.altitude.get - newNGF)
            }

            // When newNGF equals initialNGF, both corrected columns are cleared and newValue is
            // not stored.
            val correctedValue = if(m.initialNGF.contains(newNGF)) None else Some(newValue)
            val correctedNgf = if(m.initialNGF.contains(newNGF)) None else Some(newNGF)

            // Writes the new reference and landmark with login 'SYSTEM'. Each updated row adds its
            // count to the returned sum.
            SQL"""UPDATE chroniques_brutes SET
                             valeurmesurecorrigee = $correctedValue,
                             valeurngfcorrigee = $correctedNgf,
                             referencealtimetrique = ${ref.altitude.get},
                             repere = ${landmark.height.get},
                             datemaj = ${new DateTime().toDate},
                             loginmaj = 'SYSTEM'
                        WHERE codepiezometre=$stationId AND typeid = -1 AND datemesure = ${m.date.toDate}""".executeUpdate()
          }
          else {
            0
          }
      }).sum
  }

  override def getPiezometerMeasureStats(id: Int): Seq[PiezometerMeasureStatistics] = {
    // Three grouped queries per typeid, giving totals and date span, latest date with statutmesure
    // 2, and latest date with statutmesure 3, are merged by type id.
    database.withTransaction { implicit c =>
      val statsAll =
        SQL"select typeid, count(*), min(datemesure), max(datemesure) from chroniques_brutes where codepiezometre=$id group by typeid"
          .as((SqlParser.int(1) ~ get[Option[Int]](2) ~ get[Option[DateTime]](3) ~ get[Option[DateTime]](4)).*)

      val statsnv2 =
        SQL"select typeid, max(datemesure) from chroniques_brutes where codepiezometre=$id AND statutmesure = 3 group by typeid"
          .as((SqlParser.int(1) ~ get[Option[DateTime]](2)).*)

      val statsnv1 =
        SQL"select typeid, max(datemesure) from chroniques_brutes where codepiezometre=$id AND statutmesure = 2 group by typeid"
          .as((SqlParser.int(1) ~ get[Option[DateTime]](2)).*)

      statsAll.map { stats =>
        // Anorm's ~ nests left, so stats is ((typeid ~ count) ~ min) ~ max; hence _1._1._1 is the
        // type, _1._1._2 the count, _1._2 the first date and _2 the last date.
        val typeId = stats._1._1._1
        // The status dates are None for a type that has no row with that status, since find then
        // returns None.
        new PiezometerMeasureStatistics(
          typeId,
          stats._1._1._2,
          stats._1._2,
          stats._2,
          statsnv1.find(sta => sta._1 == typeId).flatMap(_._2),
          statsnv2.find(sta => sta._1 == typeId).flatMap(_._2)
        )
      }
    }
  }
}
