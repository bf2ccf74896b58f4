package fr.belrabex.daeau.piezometry.domain.input

import org.joda.time.DateTime

/**
 * A measure of a pz_<code> table. The row to update or delete is found by initialCreationDate and
 * initialHour.
 */
case class PiezometerMeasureInput(isNew: Option[Boolean], initialCreationDate: Option[DateTime],
                                  initialHour: Option[DateTime], creationDate: DateTime, hour: DateTime,
                                  value: Option[Double], continuity: Option[Int] = None,
                                  obtainingMode: Option[Int] = None, validity: Option[Int] = None,
                                  qualification: Option[Int] = None, nature: Option[Int] = None)
