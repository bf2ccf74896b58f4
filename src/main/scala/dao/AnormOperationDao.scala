/*
 * Anorm data access for the qualitometres_points_operations table, run through the injected Play
 * Database, with each public method opening its own connection or transaction. Reads select
 * operations by station, by key, by date range or by campaign. Creation takes the largest
 * codeoperation of the station plus one as the new id. Batch validation writes producer, lab,
 * status, qualification and support values into the operation, its prelevements rows and the
 * station's analyses table in one transaction. Table or column names built from strings pass
 * through quoteIdentifier before being spliced in raw; every other value is a bound parameter.
 */
package dao

import javax.inject.Inject

import anorm.{SQL, _}
import anorm.SqlParser._
import dao.itf.{OperationDao, SampleDao}
import domain.input.OperationValidationInput
import domain.output.OperationWithSample
import fr.belrabex.daeau.campaign.itf.CampaignParameterDao
import model.{Analysis, Operation, OperationAnalysis, OperationSieau}
import org.joda.time.DateTime
import play.api.db.Database

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

/**
 * updateOperation uses sampleDao to update the matching sample on the same connection, and
 * getAnalysisByOperationAndParameter uses campaignParameterDao to keep only analyses of the
 * campaign's parameters.
 */
class AnormOperationDao  @Inject()(database: Database, sampleDao: SampleDao, campaignParameterDao: CampaignParameterDao)
    extends OperationDao {

  /**
   * singleOpt yields None for no row and fails if the station and operation pair matches more than
   * one row.
   */
  override def find(idOperation: Int, idStation: Double): Option[OperationSieau] = database.withConnection{ implicit c =>
    SQL"""
           select * from qualitometres_points_operations where codequalitometre = $idStation and codeoperation = $idOperation
           """.as(OperationSieau.parser.singleOpt)
  }

  /**
   * Anorm expands the Seq into one bound placeholder per station id inside the IN list; rows are
   * read with Operation.parser rather than OperationSieau.parser.
   */
  override def getAll(stationsId: Seq[Double]): Seq[Operation] = database.withConnection{ implicit c =>
    SQL"""
           select * from qualitometres_points_operations where codequalitometre in ($stationsId)
           """.as(Operation.parser.*)
  }

  /**
   * Returns every operation of one station, in whatever order the database gives.
   */
  override def find(idQualito: Double): Seq[OperationSieau] = database.withConnection{ implicit c =>
    SQL"""
           select * from qualitometres_points_operations where codequalitometre = $idQualito
           """.as(OperationSieau.parser.*)
  }

  /**
   * The duplicate check compares start date, start hour, producer, support and station, so two
   * operations differing only in other fields count as the same.
   */
  override def insert(operation: Operation): Option[Double] = {
    // Returns None without inserting when a matching operation already exists.
    this.findByDate(operation.dateStart, operation.hourStart, operation.producer, operation.support, operation.qualitometer) match{
      case Some(_)    => None
      case _          =>
        database.withConnection{ implicit c =>
          // coalesce makes a station with no operation yield 0, so its first id is 1; with a
          // current max of 7 the new id is 8.
          SQL("select coalesce(max(codeoperation),0) from qualitometres_points_operations where codequalitometre={qualitometre}").
            on('qualitometre -> operation.qualitometer).
            as(RowParser(anorm.Success(_)).single) match {
            // Only a max value that arrives as a Double is used; any other column type falls to
            // None and nothing is inserted.
            case anorm.Row(pk: Double) =>
              val id = pk + 1
              // Optional Joda times become java.util.Date so Anorm can bind them; None is bound as
              // SQL null.
              val hourStart = operation.hourStart.map(date => date.toDate)
              val end = operation.dateEnd.map(date => date.toDate)
              val hourEnd = operation.hourEnd.map(date => date.toDate)
              SQL"""
                insert into qualitometres_points_operations(codequalitometre, codeoperation, datedebut,
                                                            heuredebut, datefin,heurefin, commentaires,
                                                            codepoint, codeproducteur,supportbiologique,
                                                            qualification, statut, localisation)
                 values (${operation.qualitometer},$id,${operation.dateStart.toDate},$hourStart,$end,$hourEnd,
                        ${operation.comment}, ${operation.point}, ${operation.producer}, ${operation.support},
                        ${operation.qualification}, ${operation.status}, ${operation.localization})
              """.execute()
              // The id is returned after execute(), whose Boolean result is ignored.
              Some(id)
            case _ => None
          }
        }
    }
  }

  /**
   * Writes one column of one operation, chosen by name at run time.
   */
  override def update(field: String, value: Any, qualitometer: Double, id: Double) {
    database.withConnection{ implicit c =>
      // Only Int, String, Long, Double and DateTime values are converted; any other type ends in a
      // MatchError before the statement is built.
      val realValue: ParameterValue =
        value match {
          case v: Int       => v
          case v: String    => v
          case v: Long      => v
          case v: Double    => v
          case v: DateTime  => v.toDate
        }
      // The column name is spliced raw with #$ after quoteIdentifier lowercases and quotes it, so
      // it must name an existing lowercase column.
      SQL"""
        update qualitometres_points_operations set #${quoteIdentifier(field)}=$realValue where codequalitometre=$qualitometer and codeoperation=$id
        """.execute()
    }
  }

  override def getOperation(qualitometer: Int, operationId: Double): Option[OperationSieau] = database.withConnection { implicit c =>
    // LIMIT 1 keeps singleOpt from ever seeing a second row.
    SQL"""SELECT * from qualitometres_points_operations WHERE codequalitometre=$qualitometer AND codeoperation = $operationId LIMIT 1"""
      .as(OperationSieau.parser.singleOpt)
  }

  /**
    * This method creates the operation given as parameter, using the max operation ID found in db for its
    * qualitometer plus 1 (1 if none).
    *
    * The user login is logged in the database.
    *
    * @param operation Operation to create
    * @param user The user login that create this new operation
    * @return the operation ID used and the number of inserted rows
    */
  override def createOperation(operation: OperationSieau, user: String): (Double, Int)  = database.withTransaction{ implicit c =>
    // Runs in the same transaction as the insert below, so both commit or roll back together; a
    // station whose max id is 12 gets 13, one with no rows gets 1.
    val newId = SQL"SELECT coalesce(max(codeoperation), 0) + 1 from qualitometres_points_operations WHERE codequalitometre=${operation.qualitometer}".as(scalar[Double].single)

    // datemaj is stamped with the current time and loginmaj with the caller's login; the result is
    // the inserted row count.
    val result = SQL"""INSERT INTO qualitometres_points_operations (codequalitometre,codeoperation,datedebut,heuredebut,datefin,heurefin,longeur,largeurmoyenne,interpretation,
                   qualification,statut,commentaires,modeconservationprincipal,modeconservationsecondaire,superficiemouillee,situationparticuliere,codepoint,codedeterminateur,
                   codeproducteur,codepreleveur,supportbiologique,protocolebiologique,vitesse,ombrag,continu,commentaireresultat,microprelevement,saisonnalite,localisation,
                   contactproducteur,contactpreleveur,contactdeterminateur,methodeanalyse,accreditation,bancarisationautorise,codecampagne,datemaj,loginmaj) values (
                          ${operation.qualitometer},
                          $newId,
                          ${operation.dateStart.map(_.toDate)},
                          ${operation.hourStart.map(_.toDate)},
                          ${operation.dateEnd.map(_.toDate)},
                          ${operation.hourEnd.map(_.toDate)},
                          ${operation.length},
                          ${operation.averageWidth},
                          ${operation.interpretation},
                          ${operation.qualification},
                          ${operation.status},
                          ${operation.comment},
                          ${operation.principalConservationMode},
                          ${operation.secondConservationMode},
                          ${operation.wetArea},
                          ${operation.particularSituation},
                          ${operation.point},
                          ${operation.determiner},
                          ${operation.producer},
                          ${operation.sampler},
                          ${operation.support},
                          ${operation.biologicalProtocol},
                          ${operation.speed},
                          ${operation.shady},
                          ${operation.continue},
                          ${operation.resultComment},
                          ${operation.microSampling},
                          ${operation.seasonality},
                          ${operation.localization},
                          ${operation.producerContact},
                          ${operation.samplerContact},
                          ${operation.determinerContact},
                          ${operation.analysisMethod},
                          ${operation.accreditation},
                          ${operation.bankingAuthorization},
                          ${operation.campaignCode},
                          ${new DateTime().toDate},
                          $user
                          )
          """.executeUpdate()
    (newId, result)
  }

  /**
    * This method update an operation given as parameter. The user login is logged in the database.
    *
    * @param operation Operation to update
    * @param user The user login that update this operation
    * @return
    */
  override def updateOperation(operation: OperationWithSample, user: String): Int = database.withConnection { implicit d =>
    // Both updates share the implicit connection d; the result is the sample update's count plus
    // the operation row count, so 0 means neither matched.
    sampleDao.updateWithOperationWithConnection(operation) +
      SQL"""UPDATE qualitometres_points_operations SET
             datedebut = ${operation.dateStart.map(_.toDate)},
             heuredebut = ${operation.hourStart.map(_.toDate)},
             datefin = ${operation.dateEnd.map(_.toDate)},
             heurefin = ${operation.hourEnd.map(_.toDate)},
             longeur = ${operation.length},
             largeurmoyenne = ${operation.averageWidth},
             interpretation = ${operation.interpretation},
             qualification = ${operation.qualification},
             statut = ${operation.status},
             commentaires = ${operation.comment},
             modeconservationprincipal = ${operation.principalConservationMode},
             modeconservationsecondaire = ${operation.secondConservationMode},
             superficiemouillee = ${operation.wetArea},
             situationparticuliere = ${operation.particularSituation},
             codepoint = ${operation.point},
             codedeterminateur = ${operation.determiner},
             codeproducteur = ${operation.producer},
             codepreleveur = ${operation.sampler},
             supportbiologique = ${operation.support},
             protocolebiologique = ${operation.biologicalProtocol},
             vitesse = ${operation.speed},
             ombrag = ${operation.shady},
             continu = ${operation.continue},
             commentaireresultat = ${operation.resultComment},
             microprelevement = ${operation.microSampling},
             saisonnalite = ${operation.seasonality},
             localisation = ${operation.localization},
             contactproducteur = ${operation.producerContact},
             contactpreleveur = ${operation.samplerContact},
             contactdeterminateur = ${operation.determinerContact},
             methodeanalyse = ${operation.analysisMethod},
             accreditation = ${operation.accreditation},
             bancarisationautorise = ${operation.bankingAuthorization},
             codecampagne = ${operation.campaignCode},
             datemaj = ${new DateTime().toDate},
             loginmaj = $user
           WHERE codequalitometre=${operation.qualitometer} AND codeoperation = ${operation.id}
           """.executeUpdate()
  }

  /**
    * This method aims to delete an operation
    * @param qualitometer Qualitometer ID of the operation
    * @param operationId Operation ID to delete
    * @return 1 or 0 if some rows have been deleted
    */
  override def deleteOperation(qualitometer: Int, operationId: Double): Int = database.withConnection { implicit d =>
    // Removes only the operations row; returns 0 when no row matches the key.
    SQL"DELETE from qualitometres_points_operations WHERE codequalitometre=$qualitometer AND codeoperation = $operationId".executeUpdate()
  }

  override def getCampaignOperation(campaignId: Double, user: String): Seq[OperationAnalysis] =
    database.withConnection{ implicit c =>
      val operations =
        // The comma-joined tables act as an inner join: an operation is returned only when its
        // campaign holds the station as a site and the login exists and is admin, last updated the
        // campaign, or is its contributor, whose code is cast to varchar for the comparison.
        SQL"""select qualitometres_points_operations.*
          from qualitometres_points_operations,
               campagnes_sites,
               campagnes,
               utilisateurs
          where campagnes_sites.codecampagne = campagnes.codecampagne
            and campagnes_sites.codecampagne = qualitometres_points_operations.codecampagne
            and campagnes_sites.codecampagne = $campaignId
            and codesite = codequalitometre
            and login=$user
            and (isadmin='1' or campagnes.loginmaj=$user or campagnes.codeintervenant=utilisateurs.codeintervenant::varchar)""".as(OperationSieau.parser.*)

      // Each operation triggers a separate analysis lookup that opens its own connection, so the
      // query count grows with the number of operations.
      operations.map(operation => OperationAnalysis(operation, getAnalysisByOperationAndParameter(operation)))
    }

  def getAnalysisByOperationAndParameter (operation: OperationSieau): Seq[Analysis] = {
    database.withConnection { implicit c =>
    // single fails when the station has no row in qualitometres, and that failure propagates to
    // the caller.
    val bssCode = SQL"select codebss from qualitometres where codequalitometre = ${operation.qualitometer}".as(scalar[String].single)
    val analysis =
        // Each station has its own analyses table named after its BSS code, so the table name is
        // built and quoted here instead of being bound.
        SQL"""select * from #${quoteIdentifier("analyses_" + bssCode)}
        where numprelevement in (select prelevements.numprelevement from prelevements
        where codequalitometre = ${operation.qualitometer}
        and codeoperation = ${operation.id})""".as(Analysis.parser.*)

      // campaignCode.get requires a campaign code; for each campaign parameter the analyses with
      // that parameter code are kept, so a parameter listed twice repeats its analyses.
      campaignParameterDao.get(operation.campaignCode.get).flatMap { params =>
        analysis.filter(a => params.parameterCode == a.parameter)
      }
      }
  }

  /**
   * is not distinct from treats two nulls as equal, so a None hour, producer or support only
   * matches rows where that column is null.
   */
  override def findByDate(start: DateTime, hour: Option[DateTime], producer: Option[Double], support: Option[Double], qualitometerId: Double): Option[Operation] = {
    database.withConnection{ implicit c =>
      val startHour = hour.map(date => date.toDate)
      SQL("select * from qualitometres_points_operations where codequalitometre={qualitometer} " +
        "and datedebut={start} and heuredebut is not distinct from {hour} and codeproducteur is not distinct from {producer} " +
        "and supportbiologique is not distinct from {support} limit 1").
        on('qualitometer -> qualitometerId, 'start -> start.toDate, 'hour -> startHour, 'producer -> producer, 'support -> support).
        as(Operation.parser.singleOpt)
    }
  }

  override def findByDate(start: Option[DateTime], end: Option[DateTime], qualitometerId: Double): Seq[Operation] = {
    // A missing start falls back to the epoch, which leaves the lower bound open in practice.
    val startDate =
      start match{
        case Some(s) => s.toDate
        case _       => new DateTime(0).toDate
      }

    // Both bounds are inclusive; without an end the upper bound is dropped by running the second
    // query.
    end match{
      case Some(e)  =>
        val endDate = e.toDate
        database.withConnection{ implicit c =>
          SQL"""
                    select * from qualitometres_points_operations where codequalitometre=$qualitometerId and
                    datedebut>=$startDate and datedebut <= $endDate""".as(Operation.parser.*)
        }
      case None     =>
        database.withConnection{ implicit c =>
          SQL"""
                    select * from qualitometres_points_operations where codequalitometre=$qualitometerId and
                    datedebut>=$startDate""".as(Operation.parser.*)
        }
    }
  }
  
  /**
   * The station is found through the first row of its analyses table, then the operation with the
   * latest start date at that station is read.
   */
  override def getLastOperation(bssCode: String): Option[Operation] = {
    database.withConnection{ implicit c =>
      // Try turns any failure, such as a missing analyses table or no matching row for single,
      // into None.
      Try{
        SQL("select * from qualitometres_points_operations where datedebut=" +
          s"(select max(datedebut) from qualitometres_points_operations where codequalitometre=(select codequalitometre from ${quoteIdentifier("analyses_" + bssCode)} limit 1)) " +
          s"and codequalitometre=(select codequalitometre from ${quoteIdentifier("analyses_" + bssCode)} limit 1) limit 1").as(Operation.parser.single)
      }.toOption
    }
  }

  /**
   * All inputs run in one transaction; the result is the sum of every counted row update across
   * all inputs.
   */
  override def applyOperationsValidation(inputs: Seq[OperationValidationInput]): Int = database.withTransaction { implicit c =>
    // Each input builds its own SET clauses and parameter lists, so inputs never share state.
    inputs.map { input =>
      val sample = ListBuffer[String]()
      val operation = ListBuffer[String]()
      val analysis = ListBuffer[String]()
      val sampleParams = ListBuffer[NamedParameter]()
      val operationParams = ListBuffer[NamedParameter]()
      val analysisParams = ListBuffer[NamedParameter]()

      if (input.producer.isDefined) {
        // The same named parameter is added to every table that receives the value, since each
        // statement is bound separately.
        val producer = NamedParameter("producer", input.producer.get)
        sample += "codeproducteurprincipal={producer}"
        sampleParams += producer
        operation += "codeproducteur={producer}"
        operationParams += producer
        analysis += "codeproducteur={producer}"
        analysisParams += producer
      }

      if (input.labo.isDefined) {
        val labo = NamedParameter("labo", input.labo.get)
        sample += "codelaboprincipal={labo}"
        sampleParams += labo
        analysis += "codelabo={labo}"
        analysisParams += labo
      }

      if (input.status.isDefined) {
        val status = NamedParameter("status", input.status.get)
        operation += "statut={status}"
        operationParams += status
        analysis += "statutmesure={status}"
        analysisParams += status
      }

      if (input.qualification.isDefined) {
        val qualification = NamedParameter("qualification", input.qualification.get)
        operation += "qualification={qualification}"
        operationParams += qualification
        analysis += "codequalification={qualification}"
        analysisParams += qualification
      }

      if (input.support.isDefined) {
        // Support is bound as text for the text columns; the operation column casts it back to
        // numeric.
        val support = NamedParameter("support", input.support.get.toString)
        sample += "codesupportprincipal={support}"
        sampleParams += support
        operation += "supportbiologique=cast({support} as numeric)"
        operationParams += support
        analysis += "codesupport={support}"
        analysisParams += support
      }

      // The station and operation key parameters are appended to each statement's own parameters.
      val keyParams = Seq[NamedParameter](
        NamedParameter("qualitometerId", input.qualitometerId),
        NamedParameter("operationId", input.operationId))

      var res = 0
      // An update runs only when at least one field applies to that table, because an empty SET
      // list would be invalid SQL.
      if (operation.nonEmpty)
        res += SQL(s"UPDATE qualitometres_points_operations SET ${operation.mkString(",")} WHERE codequalitometre={qualitometerId} AND codeoperation={operationId}")
          .on(operationParams ++ keyParams: _*).executeUpdate()
      if (sample.nonEmpty)
        res += SQL(s"UPDATE prelevements SET ${sample.mkString(",")} WHERE codequalitometre={qualitometerId} AND codeoperation={operationId}")
          .on(sampleParams ++ keyParams: _*).executeUpdate()

      // the analysis update may fail on its own without cancelling the operation and sample updates
      val save = c.setSavepoint()
      // The analyses update targets the rows of the first prelevements entry found for the
      // operation.
      Try {
        SQL(s"""UPDATE ${quoteIdentifier("analyses_" + input.qualitometerCode)} SET ${analysis.mkString(",")}
                     WHERE numprelevement=(SELECT numprelevement FROM prelevements WHERE codequalitometre={qualitometerId} AND codeoperation={operationId} LIMIT 1)""")
          .on(analysisParams ++ keyParams: _*).executeUpdate()
      } match {
        // On success the savepoint is released and the row count added; on failure the message is
        // printed and only the analysis update is undone, so res keeps the operation and sample
        // counts.
        case Success(value) => c.releaseSavepoint(save); res += value
        case Failure(e) => println("error on analysis"); println(e.getMessage); c.rollback(save);
      }
      // For example, a producer-only input touching 1 operation, 2 samples and 5 analyses
      // contributes 8.
      res
    }.sum
  }

  /**
   * Lowercases only ASCII A to Z, doubles embedded double quotes and wraps the result in double
   * quotes, so X"Y becomes "x""y".
   */
  private def quoteIdentifier(name: String): String =
    "\"" + name.map(ch => if (ch >= 'A' && ch <= 'Z') ch.toLower else ch).replace("\"", "\"\"") + "\""

  /**
   * Uses the caller's implicit connection, so the stamp joins the caller's transaction; returns
   * the number of operation rows stamped.
   */
  override def setUpdateDateAndLogin(qualitometer: Double, operationId: Double, user: String)(implicit c: java.sql.Connection): Int = {
    SQL"""UPDATE qualitometres_points_operations SET datemaj=${new DateTime().toDate}, loginmaj=$user WHERE codequalitometre=$qualitometer AND codeoperation=$operationId""".executeUpdate()
  }
}
