package fr.belrabex.daeau.agri_mobile.referencial.service

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormServiceDao])
trait ServiceDao {
  def getAllServices: Seq[Service]

  /** With a service, updates the service id; with None, deletes it. */
  def updateService(id: Long, service: Option[Service], user: String): Int
}
