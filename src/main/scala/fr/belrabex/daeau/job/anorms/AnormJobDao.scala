/*
 * Reads and writes the jobs table and each job's ordered list of chained jobs in jobs_chaines,
 * through the injected Database. The reads share one column list, spliced in with #$ so it becomes
 * SQL text rather than a bind value, and parse with Job.parser. Lookups that take a login only
 * return that user's jobs. Writes made of several statements run in one transaction, so a failure
 * rolls back the whole step.
 */
package fr.belrabex.daeau.job.anorms

import anorm.SqlParser.{long, scalar}
import anorm._
import fr.belrabex.daeau.job.itf.JobDao
import fr.belrabex.daeau.job.model.Job
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormJobDao @Inject()(implicit database: Database) extends JobDao {

  /**
   * Every column Job.parser reads by name must appear here, since each query below pastes this
   * text verbatim.
   */
  private val columns = "id, nom, typejob, login, parametres, idjobsuivant, datemaj"

  /**
   * job.id and job.updateDate are ignored: the new id is the current maximum plus one (1 on an
   * empty table, 8 after ids up to 7), and datemaj is set to now. Some(id) is returned only when
   * exactly one row was inserted.
   */
  override def insert(job: Job): Option[Long] = database.withTransaction { implicit c =>
    val id = SQL"select coalesce(max(id), 0) + 1 from jobs".as(scalar[Long].single)
    val inserted = SQL"""insert into jobs (id, nom, typejob, login, parametres, idjobsuivant, datemaj)
          values ($id, ${job.name}, ${job.jobType}, ${job.login}, ${job.parameters}, ${job.jobNextId},
                  ${new DateTime().toDate})""".executeUpdate()
    if (inserted == 1) Some(id) else None
  }

  /**
   * Chain links are removed before the job row, in one transaction; the result counts only deleted
   * jobs rows, 0 or 1.
   */
  override def delete(id: Long, login: String): Int = database.withTransaction { implicit c =>
    SQL"delete from jobs_chaines where idjob = $id".executeUpdate()
    SQL"delete from jobs where id = $id and login = $login".executeUpdate()
  }

  override def find(id: Long, login: String): Option[Job] = database.withConnection { implicit c =>
    SQL"select #$columns from jobs where id = $id and login = $login".as(Job.parser.singleOpt)
  }

  /**
   * Delegates to findId, so this lookup has no login filter.
   */
  override def find(id: Long): Option[Job] = findId(id)

  override def find(name: String, login: String): Option[Job] = database.withConnection { implicit c =>
    // Names can repeat for a login; ordering by id with limit 1 returns the lowest id and keeps
    // singleOpt from throwing.
    SQL"select #$columns from jobs where nom = $name and login = $login order by id limit 1".as(Job.parser.singleOpt)
  }

  override def find(login: String): Seq[Job] = database.withConnection { implicit c =>
    SQL"select #$columns from jobs where login = $login order by id".as(Job.parser.*)
  }

  override def findByType(jobType: String, login: String): Seq[Job] = database.withConnection { implicit c =>
    SQL"select #$columns from jobs where typejob = $jobType and login = $login order by id".as(Job.parser.*)
  }

  override def findId(id: Long): Option[Job] = database.withConnection { implicit c =>
    SQL"select #$columns from jobs where id = $id".as(Job.parser.singleOpt)
  }

  /**
   * Overwrites every column from job and sets datemaj to now; a job whose id is None binds null
   * and so matches no row.
   */
  override def update(job: Job): Unit = database.withConnection { implicit c =>
    SQL"""update jobs set nom = ${job.name}, typejob = ${job.jobType}, login = ${job.login},
          parametres = ${job.parameters}, idjobsuivant = ${job.jobNextId}, datemaj = ${new DateTime().toDate}
          where id = ${job.id}""".executeUpdate()
  }

  override def getAll(): Seq[Job] = database.withConnection { implicit c =>
    SQL"select #$columns from jobs order by id".as(Job.parser.*)
  }

  override def getAllByType(jobType: String): Seq[Job] = database.withConnection { implicit c =>
    SQL"select #$columns from jobs where typejob = $jobType order by id".as(Job.parser.*)
  }

  /** The quality jobs are those whose type starts with "quality". */
  override def getAllQualityJob(): Seq[Job] = database.withConnection { implicit c =>
    // lower() makes the prefix match case-insensitive, so both QUALITY_x and qualityX are
    // returned.
    SQL"select #$columns from jobs where lower(typejob) like 'quality%' order by id".as(Job.parser.*)
  }

  /** The jobs whose parameters name the station. */
  override def getJobsWithStation(station: String): Seq[Job] = database.withConnection { implicit c =>
    // A plain substring match on the parameters text: station 12 also selects jobs whose
    // parameters contain 123.
    SQL"select #$columns from jobs where parametres like '%' || $station || '%' order by id".as(Job.parser.*)
  }

  override def getChain(jobId: Long): Seq[Long] = database.withConnection { implicit c =>
    // Ascending ordre returns the chain in the order updateChain wrote it.
    SQL"select idjobchaine from jobs_chaines where idjob = $jobId order by ordre".as(long("idjobchaine").*)
  }

  /** Replaces the chain of the job; returns the number of jobs written. */
  override def updateChain(jobId: Long, chain: Seq[Long]): Int = database.withTransaction { implicit c =>
    SQL"delete from jobs_chaines where idjob = $jobId".executeUpdate()
    // Positions are written from 0 in the given order; a repeated id is stored twice, and an empty
    // chain just clears the job and returns 0.
    chain.zipWithIndex.map { case (chained, order) =>
      SQL"insert into jobs_chaines (idjob, ordre, idjobchaine) values ($jobId, $order, $chained)".executeUpdate()
    }.sum
  }

  override def updateJobNext(jobId: Long, jobNextId: Option[Long]): Int = database.withConnection { implicit c =>
    // Passing None writes null, so the job no longer points to a next job.
    SQL"update jobs set idjobsuivant = $jobNextId where id = $jobId".executeUpdate()
  }

  override def clearChain(jobId: Long): Int = database.withConnection { implicit c =>
    SQL"delete from jobs_chaines where idjob = $jobId".executeUpdate()
  }
}
