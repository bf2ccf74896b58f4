package fr.belrabex.daeau.job.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.job.anorms.AnormJobDao
import fr.belrabex.daeau.job.model.Job

/**
  * Interface for JobDao
  */
@ImplementedBy(classOf[AnormJobDao])
trait JobDao {

  /**
    * Set job in base
    *
    * @param job - a job to set in base
    * @return job id
    */
  def insert(job: Job): Option[Long]

  /**
    * Delete a job from its id
    *
    * @param id - id of job
    * @return deleted job
    */
  def delete(id: Long, login : String): Int

  /**
   * Overloads of find differ by parameter types and count. The (Long, String) and (Long) forms
   * return at most one job, and (String, String) looks a job up by name. The single (String) form
   * returns every job of that login.
   */
  def find(id: Long, login : String) : Option[Job]

  /**
    * Find job from its id
    *
    * @param id - job id
    * @return found job
    */
  def find(id: Long) : Option[Job]

  /**
   * Get a job of a user by its name
   *
   * @param name - name of searched job
   * @param login - user login
   * @return found job
   */
  def find(name : String, login : String): Option[Job]

  /**
    * Find job from its user login
    *
    * @param login - your login
    * @return list of login job
    */
  def find(login : String): Seq[Job]

  /**
   * The type filter is combined with the login here, unlike getAllByType, which has no login.
   */
  def findByType(jobType:String, login:String):Seq[Job]
  /**
   * find job by id
   *
   * @param id - id of job
   * @return found job
   */
  def findId(id : Long) : Option[Job]

  /**
    * Update a job
    *
    * @param job - a valid job
    */
  def update(job: Job) : Unit

  /**
    * Get all job from base
    *
    * @return all base job
    */
  def getAll(): Seq[Job]

  /**
    * Get all job filter by job type
    *
    * @return filtered job
    */
  def getAllByType(jobType: String) : Seq[Job]

  /**
   * Get all quality job
   * @return list of job
   */
  def getAllQualityJob() : Seq[Job]

  /**
    * Get all job link with station
    *
    * @return list of station job
    */
  def getJobsWithStation(station: String) : Seq[Job]

  /**
   * A chain is a sequence of job ids attached to jobId.
   */
  def getChain(jobId : Long) : Seq[Long]

  def updateChain(jobId : Long, chain : Seq[Long]) : Int

  /**
   * Passing None for jobNextId is how the absence of a next job is expressed.
   */
  def updateJobNext(jobId : Long, jobNextId : Option[Long]) : Int

  def clearChain(jobId : Long) : Int
}
