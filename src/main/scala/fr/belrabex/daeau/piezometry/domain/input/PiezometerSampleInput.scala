package fr.belrabex.daeau.piezometry.domain.input

import org.joda.time.DateTime

/**
 * A sample of a piezometre_prelevement_<code> table. The row to update or delete is found by
 * initialSampleDate and initialSampleHour.
 */
case class PiezometerSampleInput(isNew: Option[Boolean], initialSampleDate: Option[DateTime],
                                 initialSampleHour: Option[DateTime], sampleDate: DateTime, sampleHour: DateTime,
                                 value: Option[Double], usage: Option[Int] = None, sampler: Option[Int] = None)
