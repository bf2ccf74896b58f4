package fr.belrabex.daeau.piezometry.model.situation

import org.joda.time.DateTime

/**
 * The situation of a piezometer at a date: its figures, the date and hour of its last measure, the
 * name and colour of the threshold that measure crosses, and the dates of its recent measures.
 */
case class PiezometerSituation(measures: PiezometerSituationMeasures, maxDate: DateTime, maxHour: DateTime,
                               threshold: Option[String], color: Option[Double], lastMeasuresDates: Seq[DateTime])
