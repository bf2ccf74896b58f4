package fr.belrabex.daeau.agri_mobile.links.declaration.updatedCounter

import org.joda.time.DateTime

/**
 * A meter as a declaration updates it.
 */
case class UpdatedCounter(id: Long, materielType: Option[Long], serialNumber: Option[String], brand: Option[String],
                          readingCoefficient: Option[Double], installationDate: Option[DateTime],
                          revisionDate: Option[DateTime], isShared: Option[Boolean], comment: Option[String])
